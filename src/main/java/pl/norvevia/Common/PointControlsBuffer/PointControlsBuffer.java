/*
 * Keeps an in-memory list of planned point controls, one entry per control id, guarded by a
 * reentrant lock. Controls arrive either from XML Control nodes or from an inspection schedule.
 * Each loader skips controls whose id appears in a saved temp-data row, marks as new those whose
 * ids were absent from the Global.oldPointControlsBuffer snapshot, and upserts the rest.
 * GetPointControlsButtonList then turns controls dated inside a given window into function
 * buttons.
 */
package pl.norvevia.Common.PointControlsBuffer;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.norvevia.Common.ButtonType;
import pl.norvevia.Common.FunctionButton;
import pl.norvevia.Common.FunctionButtonList;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.XmlDomParser;
import pl.norvevia.Communication.MessageType;
import pl.norvevia.Data.InspectionSchedule;
import pl.norvevia.Data.InspectionsSchedule;
import pl.norvevia.koios.koiosInspectionsPl.R;

public class PointControlsBuffer {

    /**
     * Reentrant so AddPointControl can call GetPointControl while already holding it; a
     * non-reentrant lock would deadlock there.
     */
    private final ReentrantLock locker = new ReentrantLock();

    /**
     * Holds at most one control per id, since the only add path, AddPointControl, updates an
     * existing entry instead of appending.
     */
    private final ArrayList<PointControl> pointControlsList;

    public PointControlsBuffer() {
        pointControlsList = new ArrayList<PointControl>();
    }

    /**
     * Reads the size without taking the lock, so the count can be stale while another thread loads
     * or clears.
     */
    public int getCount() {
        return pointControlsList.size();
    }

    public void Clear() {
        locker.lock();
        try {
            for (int i = pointControlsList.size() - 1; i >= 0; i--) {
                pointControlsList.remove(i);
            }
        } finally {
            locker.unlock();
        }
    }

    /**
     * Returns null only when index is at or past the end; a negative index still reaches get and
     * throws IndexOutOfBoundsException.
     */
    public PointControl GetPointControlAt(int index) {
        locker.lock();
        try {
            if (pointControlsList.size() > index) {
                return pointControlsList.get(index);
            } else {
                return null;
            }
        } finally {
            locker.unlock();
        }
    }

    public PointControl GetPointControl(int idPointControl) {
        locker.lock();
        try {
            for (int i = 0; i < pointControlsList.size(); i++) {
                if (pointControlsList.get(i).getIdPointControl() == idPointControl) {
                    return pointControlsList.get(i);
                }
            }
            return null;
        } finally {
            locker.unlock();
        }
    }

    /**
     * Removes only the first match and stops, which is enough because AddPointControl keeps ids
     * unique; an unknown id leaves the list unchanged.
     */
    public void prRemoveControl(int idPointControl) {
        locker.lock();
        try {
            for (int i = 0; i < pointControlsList.size(); i++) {
                if (pointControlsList.get(i).getIdPointControl() == idPointControl) {
                    pointControlsList.remove(i);
                    break;
                }
            }
        } finally {
            locker.unlock();
        }
    }

    /**
     * Upsert by id: an unknown id appends newControl, and a known id is merged into the stored
     * instance via Update, so references callers already hold stay valid.
     */
    public void AddPointControl(PointControl newControl) {
        locker.lock();
        try {
            PointControl pct = GetPointControl(newControl.getIdPointControl());
            if (pct == null) {
                pointControlsList.add(newControl);
            } else {
                pct.Update(newControl);
            }
        } finally {
            locker.unlock();
        }
    }

    public FunctionButtonList GetPointControlsButtonList(Calendar dayBegin, Calendar dayEnd) {
        locker.lock();
        try {
            FunctionButtonList fbl = new FunctionButtonList();

            // set changes only year, month and day, so cal holds the current time of day on 1 Jan
            // 1970; isDaily is true when that moment lies strictly between Global.StartDnia and
            // Global.StartNocy.
            Calendar cal = Calendar.getInstance();
            cal.set(1970, 0, 1);
            boolean isDaily = cal.after(Global.StartDnia) && cal.before(Global.StartNocy);
            for (int i = 0; i < pointControlsList.size(); i++) {
                PointControl pc = pointControlsList.get(i);
                boolean dateMatch = false;
                cal = Calendar.getInstance();
                // Control dates are read as UTC; if parsing fails, the exception is printed and
                // cal keeps the current time, so the control is treated as dated now.
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date dt = sdf.parse(pc.getControlDate());
                    if (dt != null) {
                        cal.setTime(dt);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Both bounds are exclusive, so a control dated exactly at dayBegin or dayEnd gets
                // no button; controls still held in temp data are skipped too.
                dateMatch = cal.after(dayBegin) && cal.before(dayEnd);
                if (dateMatch && !isTempData(pc))
                {
                    String nameBr = pc.getLabel();

                    dateMatch = false;
                    if (isDaily && pc.getDaily())
                        dateMatch = true;
                    else
                        if (!isDaily && pc.getNightly())
                            dateMatch = true;

                    FunctionButton fbt1 = new FunctionButton(Integer.toString(pc.getIdPointControl()), Integer.toString(pc.getIdPointControl()), nameBr, true, R.color.button_green_color, pc.getColor());
                    fbt1.Type = ButtonType.INSPECTIONS_PLANNED;
                    // hasLeftBtn is set when either coordinate string is non-empty, unless both
                    // are exactly "0.0": lat "52.1" with lon "" gives true, "0.0" with "0.0" gives
                    // false, and "0" with "0" gives true because the check compares text.
                    boolean any = (!pc.getObjectLat().equals("") || !pc.getObjectLon().equals(""));
                    if (any && (pc.getObjectLat().equals("0.0") && pc.getObjectLon().equals("0.0")))
                        any = false;
                    fbt1.hasLeftBtn = any;
                    fbt1.IntMessageType = MessageType.BUTTON_PLANNED_CONTROL_CLICKED;
                    fbl.add(fbt1);
                }
            }

            return fbl;
        } finally {
            locker.unlock();
        }
    }

    /**
     * Runs a fresh temp-data query on every call and parses each row's dane column as XML, looking
     * for a top-level IdControl child equal to the control's id. A row that fails to parse is
     * printed and skipped, and the scan stops at the first match. It takes no lock itself.
     */
    public boolean isTempData(PointControl pc) {
        boolean any = false;
        Cursor cur = Global.dataSource.get_temp_data();
        if (cur.moveToFirst()) {
            while (!cur.isAfterLast()) {
                int idColumnIndex = cur.getColumnIndex("dane");
                String danetmp= cur.getString(idColumnIndex);
                if (danetmp.length() > 0)
                {
                    XmlDomParser pd = new XmlDomParser("");
                    try{
                        if (pd.ReadFromString(danetmp))
                        {
                            NodeList nl = pd.getXmlDoc().getDocumentElement().getChildNodes();
                            if (nl != null)
                            {
                                for (int i = 0; i < nl.getLength(); i++)
                                {
                                    if (nl.item(i).getNodeName().equalsIgnoreCase("IdControl"))
                                    {
                                        int idControlTmp = Integer.parseInt(nl.item(i).getTextContent());
                                        if (idControlTmp == pc.getIdPointControl())
                                        {
                                            any = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                // Breaking before moveToNext stops the walk once a match is found; otherwise the
                // cursor advances until it is past the last row.
                if (any)
                    break;
                else
                    cur.moveToNext();
            }
        }
        if (!cur.isClosed())
            cur.close();

        return any;
    }

    /**
     * Compares ids with the snapshot already in Global.oldPointControlsBuffer without rebuilding
     * it. A control counts as new only when it is absent there and its getIdKalendarza() is
     * positive; the return value is that count.
     */
    public int prLoadControlsFromXml(Node nodes){
        int newSchemesCount = 0;
        NodeList nodeList = nodes.getChildNodes();
        if (nodeList != null) {
            for (int iNodes = 0; iNodes < nodeList.getLength(); iNodes++) {
                if (nodeList.item(iNodes).getNodeName().equalsIgnoreCase("Control")) {
                    Node nSchema = nodeList.item(iNodes);

                    PointControl pc = new PointControl();
                    pc.prLoadPlannedFromNode(nSchema);
                    if (!isTempData(pc))
                    {
                        if (Global.oldPointControlsBuffer.indexOf(pc.getIdPointControl()) < 0)
                        {
                            if (pc.getIdKalendarza() > 0)
                            {
                                pc.isNew = true;
                                pc.isConfirmed = false;
                                newSchemesCount++;
                            }
                        }
                        AddPointControl(pc);
                    }
                }
            }
        }
        return newSchemesCount;
    }

    /**
     * Returns 0 and changes nothing when is or its list is null. Otherwise it snapshots the
     * current ids first, so each comparison is against the buffer as it stood before this load.
     * Example: buffer ids 5 and 7 with schedule ids 5, 9, 9 give a count of 2 and a buffer holding
     * 5, 7 and 9.
     */
    public int loadControls(InspectionsSchedule is) {
        int newSchemesCount = 0;
        if ((is != null) && (is.inspectionScheduleList != null)) {
            Global.oldPointControlsBuffer.clear();
            locker.lock();
            try {
                for (PointControl pc : pointControlsList) {
                    Global.oldPointControlsBuffer.add(pc.getIdPointControl());
                }
            } finally {
                locker.unlock();
            }
            for (InspectionSchedule inspectionSchedule : is.inspectionScheduleList) {
                PointControl pc = new PointControl();
                pc.loadPlanned(inspectionSchedule);
                if (!isTempData(pc)) {
                    if (Global.oldPointControlsBuffer.indexOf(pc.getIdPointControl()) < 0) {
                        pc.isNew = true;
                        pc.isConfirmed = false;
                        newSchemesCount++;
                    }
                    AddPointControl(pc);
                }

            }
        }

        return newSchemesCount;
    }

}
