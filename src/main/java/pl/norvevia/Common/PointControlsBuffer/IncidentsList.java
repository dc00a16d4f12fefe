/*
 * Keeps the incident records parsed from an XML string and turns them into sorted display buttons.
 * prLoadIncidentsXml clears the list, then passes every "Incidents" child of the document root to
 * prLoadIncidentsFromXml. That method builds an IncidentData from each "Incident" node and hands
 * it to AddIncident, which merges records by point-control id. Clear, AddIncident, the lookups,
 * removal and GetButtonList all take one ReentrantLock; getCount reads the size without it.
 * GetButtonList builds a multi-line label for each record and orders the buttons by the digits in
 * their incident number, highest first.
 */
package pl.norvevia.Common.PointControlsBuffer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.IncidentButton;
import pl.norvevia.Common.XmlDomParser;
import pl.norvevia.koios.koiosInspectionsPl.R;

public class IncidentsList {

    /**
     * Held around every read and change of incidentsList except the size read in getCount.
     */
    private final ReentrantLock locker = new ReentrantLock();
    private final ArrayList<IncidentData> incidentsList = new ArrayList<>();

    public int getCount()
    {
        return incidentsList.size();
    }

    private void Clear()
    {
        locker.lock();
        try {
            // Removing from the tail means no elements shift, and the list ends up empty.
            for (int j = incidentsList.size()-1; j >= 0; j--) {
                incidentsList.remove(j);
            }
        }
        finally{
            locker.unlock();
        }
    }


   /**
    * Returns true once the string parses and the root's child list exists. Null or empty input, a
    * failed parse or any exception gives false.
    */
   public boolean prLoadIncidentsXml(String incidentsXml)
    {
        boolean res = false;
        // The list is cleared before the input is checked, so a null, empty or unparsable string
        // leaves it empty.
        Clear();
        if (incidentsXml != null && incidentsXml.length() > 0) {
            XmlDomParser xmlParser = new XmlDomParser("");
            try {
                if (xmlParser.ReadFromString(incidentsXml)) {
                    NodeList list = xmlParser.getXmlDoc().getDocumentElement().getChildNodes();
                    if (list != null) {
                        for (int j = 0; j < list.getLength(); j++) {
                            if (list.item(j).getNodeName().equalsIgnoreCase("Incidents")) {
                                prLoadIncidentsFromXml(list.item(j));
                            }
                        }
                        // This is true even when no "Incidents" element was present, which leaves
                        // the list empty.
                        res = true;
                    }
                }
            } catch (Exception ex) {
                // An exception partway through still leaves the incidents added before it in the
                // list.
                res = false;
            }
        }
        return res;
    }


    /**
     * Looks up by Incident_Number, not by control id; returns the first match or null.
     */
    public IncidentData GetIncident(String incidentNumber)
    {
        IncidentData res =null;
        locker.lock();
        try {
            for (int j = 0; j < incidentsList.size(); j++) {
                // The stored number is compared with equals, so a null incidentNumber matches
                // nothing.
                if (incidentsList.get(j).Incident_Number.equals(
                        incidentNumber)) {
                    res = incidentsList.get(j);
                    break;
                }
            }
        }
        finally{
            locker.unlock();
        }
        return res;
    }

    /**
     * Removes only the first record with this control id. AddIncident keeps control ids unique, so
     * at most one can exist.
     */
    public void prRemoveControl(String idPointControl)
    {
        locker.lock();
        try {
            for (int j = 0; j < incidentsList.size(); j++) {
                if (incidentsList.get(j).getIdPointControl().equals(
                        idPointControl)) {
                    incidentsList.remove(j);
                    break;
                }
            }
        }
        finally{
            locker.unlock();
        }
    }


// Add incident to buffer
   private void AddIncident(IncidentData anIncidentData) {
        // An unseen control id is appended, while a known one is updated in place through Update.
        // This keeps each control id at most once in the list.
        locker.lock();
        try {
            // GetIncident looks up by number, so the control ids are compared here.
            IncidentData existIncident = null;
            for (int j = 0; j < incidentsList.size(); j++) {
                if (incidentsList.get(j).getIdPointControl().equals(anIncidentData.getIdPointControl())) {
                    existIncident = incidentsList.get(j);
                    break;
                }
            }
            if (existIncident == null ) {
                incidentsList.add( anIncidentData );
            } else {
                existIncident.Update(anIncidentData);
            }
        } finally{
            locker.unlock();
        }
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getCount()-1, and finally still
     * releases the lock.
     */
    public IncidentData GetIncidentIndex(int index)
    {
        locker.lock();
        try
        {return incidentsList.get(index);
        } finally{
            locker.unlock();
        }
    }

    /**
     * The whole build and sort runs under the lock, so records can't change while their labels are
     * made.
     */
    public ArrayList<IncidentButton> GetButtonList()
    {
        ArrayList<IncidentButton> intList = new ArrayList<>();
        locker.lock();
        try {
            for (int j = 0; j < incidentsList.size(); j++) {
                final IncidentData incident = incidentsList.get(j);
                Calendar cal = Calendar.getInstance();
                String dateStr = "";
                try {

                    // The control date is read as UTC text without a zone suffix. An empty string
                    // skips parsing, and a ParseException is only printed, so in both cases the
                    // label has no date.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()); // czas serwera UTC
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    String t1 = incident.getControlDate();
                    if (!t1.equals("")) {
                        Date td = simpleDateFormat.parse(t1);
                        if (td != null) {
                            cal.setTime(td);
                            // Global.dateFormat decides how the date is shown and in which zone.
                            dateStr = Global.dateFormat.format(td);
                        }

                    }
                } catch (ParseException e) {
                    e.printStackTrace();

                }

                // Account and post share one line, joined by " - "; kind, status and date each
                // start a new line. An empty part is skipped with its separator, e.g. account "A",
                // no post and kind "K" give "A", newline, "K".
                String text = incident.getAccountName();
                if (!incident.getPostName().equals(""))
                {
                    if (!text.equals(""))
                        text += " - ";
                    text += incident.getPostName();
                }

                if (!incident.Incident_Rodzaj.equals(""))
                {
                    if (!text.equals(""))
                        text += System.getProperty("line.separator");
                    text += incident.Incident_Rodzaj;
                }

                if (!incident.Incident_Status.equals(""))
                {
                    if (!text.equals(""))
                        text += System.getProperty("line.separator");
                    text += incident.Incident_Status;
                }

                if (!dateStr.equals(""))
                {
                    if (!text.equals("")) text += System.getProperty("line.separator");
                    text += dateStr;
                }

                String colorText = incident.ColorStr;
                IncidentButton listbutton = new IncidentButton(incident.getIdPointControl(),
                   text, true, R.color.button_inc_color,colorText);
                // Number is kept on the button only so the sort below can read it.
                listbutton.Number = incident.Incident_Number;
                intList.add(listbutton);
            }

// sortowanie wg numeru incydentu
            Collections.sort(intList, new Comparator<IncidentButton>() {
                int extractInt(String s) {
                    // Every non-digit is removed and the remaining digits are joined, so "A1-B2"
                    // gives 12, and a string with no digits gives 0. More digits than an int can
                    // hold make parseInt throw NumberFormatException.
                    String num = s.replaceAll("\\D", "");
                    return num.isEmpty() ? 0 : Integer.parseInt(num);
                }
                public int compare(IncidentButton b1, IncidentButton b2) {
                    // b2 minus b1 sorts in descending order, so number 42 comes before number 7.
                    return  extractInt(b2.Number) - extractInt(b1.Number);

                }
            });


        }
        finally{
            locker.unlock();
        }
        return intList;
    }

    /**
     * Only direct children named "Incident", in any letter case, are read. AddIncident takes the
     * lock again for each record, so the load as a whole is not one locked step.
     */
    private void prLoadIncidentsFromXml(Node xmlNode)
    {
        NodeList nList = xmlNode.getChildNodes();
        if (nList != null)
        {for (int j=0; j<nList.getLength(); j++)
                {
                    if (nList.item(j).getNodeName().equalsIgnoreCase(
                            "Incident"))
                                {
                                       IncidentData listItem = new IncidentData( );
                                       listItem.prLoadIncidentNode(nList.item(j));
                                       AddIncident(listItem);
                                }
               }
         }
    }


}
