/*
 * Holds one inspection at a post: the scheme it follows, the post and facility data, the device
 * position, the answer fields and the photos. It moves that data between local database rows,
 * incoming XML and outgoing XML. A control is filled from a schedule (prLoadPlannedFromNode or
 * loadPlanned), from a server reply (prLoadFromXml), or from saved XML (loadFromXML,
 * fnLoadTempData), and its fields then come from prLoadScheme or from the parsed answers.
 * Patrol-mode helpers fill answers from a scanned code and photo counts, while updateLocation and
 * prUpdateGPS copy the shared Global.LastGPSLocation into the control. addDataToXml writes
 * everything back out stamped with the current time, and images parsed by loadFromXML reach the
 * answer fields, where addDataToXml reads them, only through copyUploadImagesToField.
 */
package pl.norvevia.Common.PointControlsBuffer;

import android.database.Cursor;
import android.location.Location;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.QuestionTypes;
import pl.norvevia.Common.PatrolMode;
import pl.norvevia.Common.XmlDomParser;
import pl.norvevia.Data.InspectionSchedule;
import pl.norvevia.Data.UploadImage;

public class PointControl {
    public boolean isNew = false;
    public boolean isConfirmed = false;

    /**
     * Id of this control, read from an IdControl or idControl element or from a schedule entry; it
     * stays 0 until one of those sets it.
     */
    private int IdPointControl = 0;
    private String dataInsert;
    private int idKalendarza = 0;
    /**
     * Scheme id. prLoadScheme(PointControl) may replace it with the id of the row it finds by
     * identification number, so it can differ from the planned value.
     */
    private int idSzablonu = 0;
    private int idPosterunku = 0;
    private String Name = "";
    private String PostName = "";
    private int PostPointType = 0;
    private String AccountName = "";
    private String AccountCode = "";

    private String AccountRemarks = "";
    /**
     * Local control date as text. getLabel parses it with the pattern yyyy-MM-dd'T'HH:mm:ss, so
     * other shapes are left out of the label. The UTC copy below has only a private setter and is
     * filled by the loaders.
     */
    private String ControlDate = "";
    private String ControlDateUTC = "";
    private boolean Daily = true;
    private boolean Nightly = true;
    private boolean ChangedDate = false;
    /**
     * Public, and getPointControlFields returns this same instance, so callers that edit the
     * returned list change the live answers.
     */
    public PointControlFieldList Fields = new PointControlFieldList();

    /**
     * Device position recorded for the inspection. 0.0/0.0 is what prUpdateGPS writes when there
     * is no approved fix and what Update writes on a reset.
     */
    private double Latitude = 0.0;
    private double Longitude = 0.0;
    /**
     * Object coordinates kept as text. An empty string means unknown, and updateLocation then
     * skips its distance comparison.
     */
    private String ObjectLatitude = "";
    private String ObjectLongitude = "";
    /**
     * Cached result of CheckIfUncorrect; it is only current right after getUncorrect has run.
     */
    private boolean Uncorrect = false;

    private String Color = "";

    private String UlicaNumer = "";
    private String Miasto = "";

    /**
     * Empty until the first addDataToXml call, which generates one and stores it here so that
     * later serializations of the same control reuse it.
     */
    public String internalId = "";
    public String InspectionStartTime = "";
    public String InspectionStartTimeUTC = "";

    /**
     * Control-level images filled by loadFromXML. addDataToXml reads each field's own image list
     * instead, so these reach the output only after copyUploadImagesToField has distributed them.
     */
    public ArrayList<UploadImage> uploadImages = new ArrayList<>();
    /**
     * Set by fnLoadTempData to the id of the temp-data row it loaded.
     */
    public int TempDataId = 0;

    /**
     * -1 means not set yet; addDataToXml replaces it with Global.User.IdEmployee on first
     * serialization and keeps that value afterwards.
     */
    public int idEmployee = -1;

    /**
     * -1 means no identification number, and prLoadScheme(PointControl) then looks the scheme up
     * by IdScheme instead.
     */
    private int identification_number = -1;

    public PointControl() {
        // Captures the current approved fix at once, so a control that never goes through
        // updateLocation still carries a position, or 0,0 when there is none.
        prUpdateGPS();
    }

    public String getObjectLon() {
        return ObjectLongitude;
    }

    public String getObjectLat() {
        return ObjectLatitude;
    }

    public void setObjectLon(String objectLon) {
        this.ObjectLongitude = objectLon;
    }

    public void setObjectLat(String objectLat) {
        this.ObjectLatitude = objectLat;
    }

    public int getIdKalendarza() {
        return idKalendarza;
    }

    public void setIdKalendarza(int idKalendarza) {
        this.idKalendarza = idKalendarza;
    }

    public void setDataInsert(String dataInsert) {
        this.dataInsert = dataInsert;
    }

    public String getDataInsert() {
        return this.dataInsert;
    }

    public String getColor() {
        return Color;
    }

    public void setColor(String color) {
        Color = color;
    }

    public void fnInitByPoint(int IdPoint) {
        // The post id is stored before the query, so it is kept even when the database has no row
        // for it.
        this.setIdPost(IdPoint);
        Cursor cursor = Global.dataSource.get_posterunek(IdPoint);
        // Only the first row is read. With no row, the account, post name and object coordinates
        // keep whatever values they had before.
        if (cursor.moveToFirst()) {
            this.setAccountCode(cursor.getString(cursor.getColumnIndex("kod")));
            this.setAccountName(cursor.getString(cursor.getColumnIndex("obiekt")));
            this.setAccountRemarks(cursor.getString(cursor.getColumnIndex("uwagi")));
            this.setPostName(cursor.getString(cursor.getColumnIndex("nazwa")));
            this.setObjectLat(cursor.getString(cursor.getColumnIndex("latitude")));
            this.setObjectLon(cursor.getString(cursor.getColumnIndex("longitude")));
        }
        // The cursor is closed whether or not a row was found.
        if (!cursor.isClosed())
            cursor.close();
    }

    public void setIdPointControl(int IdPointControl) { this.IdPointControl = IdPointControl; }

    public int getIdPointControl() {
        return IdPointControl;
    }

    public void setIdScheme(int IdScheme) {
        this.idSzablonu = IdScheme;
    }

    public int getIdScheme() {
        return idSzablonu;
    }

    public void setIdentificationNumber(int identification_number) { this.identification_number = identification_number; }

    public int getIdentificationNumber() {
        return identification_number;
    }

    public int getIdPost() {
        return idPosterunku;
    }

    public String getMiasto() {
        return this.Miasto;
    }

    public String getUlicaNumer() {
        return this.UlicaNumer;
    }

    public String getAddress() {
        // With both parts empty this yields a single space, which getLabel trims away and so
        // leaves out.
        return this.getMiasto() + " " + this.getUlicaNumer();
    }

    public void setMiasto(String value) {
        Miasto = value;
    }

    public void setUlicaNumer(String value) {
        UlicaNumer = value;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setIdPost(int IdPost) {
        this.idPosterunku = IdPost;
    }

    public String getPostName() {
        return PostName;
    }

    public void setPostName(String name) {
        PostName = name;
    }

    public int getPostPointType() {
        return PostPointType;
    }

    public void setPostPointType(int pointType) {
        PostPointType = pointType;
    }

    public String getAccountCode() {
        return AccountCode;
    }

    public String getAccountName() {
        return AccountName;
    }

    public void setAccountCode(String accountCode) {
        AccountCode = accountCode;
    }

    public void setAccountName(String accountName) {
        AccountName = accountName;
    }

    public String getAccountRemarks() {
        return AccountRemarks;
    }

    public void setAccountRemarks(String accountRemarks) {
        AccountRemarks = accountRemarks;
    }

    public String getControlDate() {
        return ControlDate;
    }

    public void setControlDate(String date) {
        ControlDate = date;
    }

    public String getControlDateUTC() { return ControlDateUTC; }

    private void setControlDateUTC(String date) {
        ControlDateUTC = date;
    }

    public boolean getDaily() {
        return Daily;
    }

    public void setDaily(boolean daily) {
        Daily = daily;
    }

    public boolean getNightly() {
        return Nightly;
    }

    public void setNightly(boolean nightly) {
        Nightly = nightly;
    }

    public boolean getChangedDate() {
        return ChangedDate;
    }

    public void setChangedDate(boolean changed) {
        ChangedDate = changed;
    }

    public PointControlFieldList getPointControlFields() {
        return Fields;
    }

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double Latitude) {
        this.Latitude = Latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double Longitude) {
        this.Longitude = Longitude;
    }

    public boolean getUncorrect(){
        // The flag is recomputed on every call, so it always reflects the fields' current state
        // rather than a value from an earlier load.
        CheckIfUncorrect();
        return Uncorrect;
    }

    public boolean nameOrIdIsOk(String nameOrId) {
        // Matches typed text against the scheme name or a number, ignoring case. Example: Name
        // "Fence", IdScheme 17 and no identification number (-1) accept "fence" or "17". With
        // identification number 5012 they accept "fence" or "5012", and "17" is rejected.
        boolean flag = false;
        // Looked up in the database on each call rather than read from the identification_number
        // field.
        int identificationNumber = Global.dataSource.get_scheme_identification_number(getIdScheme());
        if (identificationNumber != -1) {
            if(Name.equalsIgnoreCase(nameOrId)
               ||
               String.valueOf(identificationNumber).equalsIgnoreCase(nameOrId)) {
                flag = true;
            }
        }
        else if(Name.equalsIgnoreCase(nameOrId)
                ||
                String.valueOf(getIdScheme()).equalsIgnoreCase(nameOrId)) {
            flag = true;
        }

        return flag;
    }


    public void updateLocation(boolean inspectionInProgress) {
        // Without any last fix there is nothing to compare or copy, so the stored position is left
        // untouched.
        if (Global.LastGPSLocation != null) {
            if (inspectionInProgress) {
                // During an inspection the position is always refreshed to the latest fix.
                // prUpdateGPS may still write 0,0 if that fix fails
                // CommonFunctions.fnLocationApproved.
                this.prUpdateGPS();
            }
            else {
                // The distance comparison needs both object coordinates. When either is empty, the
                // stored position is left as it is.
                boolean validLocation = !this.ObjectLatitude.isEmpty()
                        &&
                        !this.ObjectLongitude.isEmpty();
                if (validLocation) {
                    Location targetLocation = new Location("");
                    // The coordinate text must be numeric here, since Double.parseDouble throws
                    // NumberFormatException otherwise.
                    targetLocation.setLatitude(Double.parseDouble(this.ObjectLatitude));
                    targetLocation.setLongitude(Double.parseDouble(this.ObjectLongitude));
                    Location inspectionLocation = new Location("");

                    inspectionLocation.setLatitude(this.getLatitude());
                    inspectionLocation.setLongitude(this.getLongitude());
                    // Location.distanceTo gives metres. A stored 0,0 position is usually far from
                    // the object, so almost any real fix wins the comparison below.
                    float targetUserDistance = targetLocation.distanceTo(inspectionLocation);
                    float targetGPSDistance = targetLocation.distanceTo(Global.LastGPSLocation);
                    // Keeps whichever position is nearer the object. Example: the stored position
                    // is 120 m away and the latest fix 30 m away, so the fix replaces it; at 20 m
                    // against 30 m the stored one stays.
                    if (targetUserDistance > targetGPSDistance) {
                        this.prUpdateGPS();
                    }
                }
            }
        }
    }

    /**
     * Copies only the name and schedule values from another control. Ids, account data, fields and
     * images are kept, and the position and error flag are reset.
     */
    public void Update(PointControl _new) {
        this.Name = _new.Name;

        this.ControlDate = _new.ControlDate;
        this.Daily = _new.Daily;
        this.Nightly = _new.Nightly;
        this.ChangedDate = _new.ChangedDate;

        // A reset position of 0,0 matches what prUpdateGPS writes when there is no approved fix.
        this.Latitude = 0;
        this.Longitude = 0;
        this.Uncorrect = false;
    }

    private void CheckIfUncorrect() {
        // True when any field is flagged. An empty field list leaves it false; the loop does not
        // stop early, but the result is the same.
        Uncorrect = false;
        for (int i = 0; i < Fields.size(); i++) {
            if (Fields.get(i).getUncorrect() == true)
                Uncorrect = true;
        }
    }

    public String GetControlAccountPostName() {
        // Example: account "Mall", code "M1" and post "Gate" give "Mall [M1] - Gate". A post name
        // equal to the account name, ignoring case, is omitted, and an empty account with post
        // "Gate" gives just "Gate".
        String AccountPostName = this.getAccountName();
        if(!this.getAccountCode().isEmpty())
            AccountPostName = AccountPostName + " [" + this.getAccountCode() + "]";
        if (!this.getPostName().isEmpty() && !this.getAccountName().equalsIgnoreCase(this.getPostName())) {
            if (AccountPostName.length() > 0)
                AccountPostName = AccountPostName + " - ";
            AccountPostName = AccountPostName + this.getPostName();
        }
        return AccountPostName;
    }

    public int prLoadFromNode(Node nodePointControl) {
        // Returns -1 by default, 0 once a Result element reads True (ignoring case), or the number
        // in ErrorCode.
        int retValue = -1;

        NodeList childList = nodePointControl.getChildNodes();

        if (childList != null) {

            for (int i = 0; i < childList.getLength(); i++) {

                Node nodeTemp = childList.item(i);
                String nodeName = nodeTemp.getNodeName();
                if (nodeName.equalsIgnoreCase("Result")) {
                    if (nodeTemp.getTextContent().equalsIgnoreCase("True")) {
                        retValue = 0;
                    }
                } else if (nodeName.equalsIgnoreCase("ErrorCode")) {
                    // Returns at once: later siblings are not read, while values set by earlier
                    // siblings stay applied. Non-numeric text throws NumberFormatException, which
                    // prLoadFromXml catches.
                    return Integer.parseInt(nodeTemp.getTextContent());
                } else if (nodeName.equalsIgnoreCase("IdControl")) {
                    setIdPointControl(Integer.parseInt(nodeTemp.getTextContent()));
                } else if (nodeName.equalsIgnoreCase("IdScheme")) {
                    this.setIdScheme(Integer.parseInt(nodeTemp.getTextContent()));
                } else if (nodeName.equalsIgnoreCase("IdPost")) {
                    setIdPost(Integer.parseInt(nodeTemp.getTextContent()));
                } else if (nodeName.equalsIgnoreCase("SchemeName")) {
                    setName(nodeTemp.getTextContent());
                } else if (nodeName.equalsIgnoreCase("ControlData")) {
                    // Only these four child elements are read; any other child of ControlData is
                    // ignored.
                    NodeList childData = nodeTemp.getChildNodes();
                    if (childData != null) {
                        for (int d = 0; d < childData.getLength(); d++) {
                            String dataNodeName = childData.item(d).getNodeName();
                            if (dataNodeName.equalsIgnoreCase("AccountName")) {
                                setAccountName(childData.item(d).getTextContent());
                            } else if (dataNodeName.equalsIgnoreCase("AccountCode")) {
                                setAccountCode(childData.item(d).getTextContent());
                            } else if (dataNodeName.equalsIgnoreCase("AccountRemarks")) {
                                setAccountRemarks(childData.item(d).getTextContent());
                            } else if (dataNodeName.equalsIgnoreCase("PostName")) {
                                setPostName(childData.item(d).getTextContent());
                            }
                        }
                    }
                } else if (nodeName.equalsIgnoreCase("ControlFieldsList")) {
                    // Replaces the whole field list with the fields described under this element.
                    prLoadFieldsXml(nodeTemp);
                }
            }
        }

        return retValue;
    }

    public void addNumberOfPhotos() {
        // Applies only to a control made of exactly a QR-code field followed by a Photo field,
        // with PatrolMode.HideScanField on and no QR answer yet. The QR answer then becomes the
        // photo count, for example "3" for three photos in the second field.
        if(Fields.size() == 2) {
            if (Fields.get(0).getQuestionType() == QuestionTypes.QRCode && Fields.get(1).getQuestionType() == QuestionTypes.Photo) {
                if (PatrolMode.HideScanField && Fields.get(0).getAnswer().isEmpty()) {
                    Fields.get(0).setAnswer(String.valueOf(Fields.get(1).uploadImages.size()));
                }
            }
        }
    }

    public void prLoadFieldsXml(Node nodeFields) {
        // The list is cleared first, so loading again replaces the fields rather than adding to
        // them.
        Fields.clear();
        NodeList childList = nodeFields.getChildNodes();
        if (childList != null) {
            Fields.prLoadNode(childList);
        }
    }

    public int prLoadFromXml(String xmlData) {
        // Stays -1 when the text does not parse, has no root element, or any exception is thrown
        // while reading it; the exception is swallowed.
        int retValue = -1;

        XmlDomParser xmlDomPointControl = new XmlDomParser("");
        try {
            if (xmlDomPointControl.ReadFromString(xmlData)) {

                Document xmlDoc = xmlDomPointControl.getXmlDoc();
                Element rootNode = xmlDoc.getDocumentElement();

                if (rootNode != null) {
                    retValue = prLoadFromNode(rootNode);
                }
            }
        } catch (Exception e) {}
        return retValue;
    }

    public void prUpdateGPS() {
        // Defaults to 0,0, which is written whenever there is no fix or
        // CommonFunctions.fnLocationApproved rejects it, so a stale position is never kept.
        double latitude = 0;
        double longitude = 0;
        if (Global.LastGPSLocation != null) {
            if (CommonFunctions.fnLocationApproved(Global.LastGPSLocation)) {
                latitude = Global.LastGPSLocation.getLatitude();
                longitude = Global.LastGPSLocation.getLongitude();
            }
        }
        setLatitude(latitude);
        setLongitude(longitude);
    }

    public void prLoadScheme(int idSchemat) {
        // Only the name column is read from the scheme row. When no row exists, the name keeps its
        // old value, but the fields are still loaded for this id.
        this.setIdScheme(idSchemat);
        Cursor cursor = Global.dataSource.get_kontrola_szablon(idSchemat);

        if (cursor.moveToFirst())
        {
            this.setName(cursor.getString(cursor.getColumnIndex("nazwa")));
        }
        if (!cursor.isClosed())
            cursor.close();
        Fields.prLoadSchemeFields(idSchemat);

    }

    /**
     * Resolves the scheme of a planned control, by identification number when it has one and by
     * IdScheme otherwise, then loads that scheme's fields.
     */
    public void prLoadScheme(PointControl planned) {
        int idKontrola = 0;
        Cursor cursor;

        // Fallback used when no row is found, so the planned IdScheme is kept in that case.
        idKontrola = planned.getIdScheme();
        if (planned.getIdentificationNumber() != -1) {
            cursor = Global.dataSource.get_kontrola_szablon_identification_number(planned.getIdentificationNumber());
        }
        else {
            cursor = Global.dataSource.get_kontrola_szablon(planned.getIdScheme());
        }

        if (cursor.moveToFirst())
        {
            this.setName(cursor.getString(cursor.getColumnIndex("nazwa")));
            // The row's own id wins. Example: planned IdScheme 17 with identification number 5012
            // whose row has id 23 gives IdScheme 23 and the fields of scheme 23.
            idKontrola = cursor.getInt(cursor.getColumnIndex("id"));
        }
        if (!cursor.isClosed())
            cursor.close();
        this.setIdScheme(idKontrola);
        Fields.prLoadSchemeFields(idKontrola);
    }

    public void copyUploadImagesToField() {
        // Every field's image list is emptied first, so repeated calls do not duplicate images.
        for (PointControlField pointControlField : Fields) {
            pointControlField.uploadImages.clear();
        }

        // Each image goes to every field whose template field id matches, ignoring case. An image
        // that matches no field ends up in none, and one that matches several is added to each.
        for(UploadImage uploadImage : uploadImages) {
            for (PointControlField pointControlField : Fields) {
                if (uploadImage.IdControlSchemeField.equalsIgnoreCase(pointControlField.getIdTemplateFieldId())) {
                    pointControlField.uploadImages.add(uploadImage);
                }
            }
        }
    }

    public boolean loadFromXML(String text) {
        // Empty text returns false without parsing.
        if (text.length() > 0) {
            // The saved text is a run of sibling elements with no single root, as addDataToXml
            // writes it, so it is wrapped in <d> to make it parse as one document.
            String xmlData = "<d>" + text + "</d>";
            XmlDomParser xmlDomPointControl = new XmlDomParser("");
            try {

                if (xmlDomPointControl.ReadFromString(xmlData)) {
                    Document xmlDoc = xmlDomPointControl.getXmlDoc();
                    Element rootNode = xmlDoc.getDocumentElement();
                    NodeList childList = rootNode.getChildNodes();

                    if (childList != null) {

                        for (int i = 0; i < childList.getLength(); i++) {
                            String nodeName = childList.item(i).getNodeName();
                            if (nodeName.equalsIgnoreCase("InternalId")) {
                                internalId = childList.item(i).getTextContent();
                            } else if (nodeName.equalsIgnoreCase("IdControl")) {
                                setIdPointControl(Integer.parseInt(childList.item(i).getTextContent()));
                            } else if (nodeName.equalsIgnoreCase("IdScheme")) {
                                idSzablonu = Integer.parseInt(childList.item(i).getTextContent());
                            } else if (nodeName.equalsIgnoreCase("IdEmployee")) {
                                idEmployee = Integer.parseInt(childList.item(i).getTextContent());
                            } else if (nodeName.equalsIgnoreCase("IdPost")) {
                                // Setting the post also triggers fnInitByPoint, which queries the
                                // database and overwrites the account data and object coordinates
                                // from the post row.
                                int IdPost = Integer.parseInt(childList.item(i).getTextContent());
                                idPosterunku = IdPost;
                                fnInitByPoint(IdPost);
                            } else if (nodeName.equalsIgnoreCase("ControlDate")) {
                                setControlDate(childList.item(i).getTextContent());
                            } else if (nodeName.equalsIgnoreCase("ControlDateUTC")) {
                                setControlDateUTC(childList.item(i).getTextContent());
                            } else if (nodeName.equalsIgnoreCase("startKontroli")) {
                                InspectionStartTime = childList.item(i).getTextContent();
                            } else if (nodeName.equalsIgnoreCase("startKontroliUTC")) {
                                InspectionStartTimeUTC = childList.item(i).getTextContent();
                            } else if (nodeName.equalsIgnoreCase("ControlLatitude")) {
                                // These two elements fill the inspection's device position, not
                                // the object coordinates.
                                setLatitude(Double.parseDouble(childList.item(i).getTextContent()));
                            } else if (nodeName.equalsIgnoreCase("ControlLongitude")) {
                                setLongitude(Double.parseDouble(childList.item(i).getTextContent()));
                            } else if (nodeName.equalsIgnoreCase("Answers")) {
                                NodeList childAnswers = childList.item(i).getChildNodes();
                                // Answers replaces the field list. Each child node becomes one
                                // field, in document order, and unknown child elements are
                                // ignored.
                                Fields.clear();
                                if (childAnswers != null) {
                                    for (int f = 0; f < childAnswers.getLength(); f++) {
                                        Node nodeField = childAnswers.item(f);
                                        PointControlField pointControlField = new PointControlField();

                                        for (int nf = 0; nf < nodeField.getChildNodes().getLength(); nf++) {
                                            Node nodeNF = nodeField.getChildNodes().item(nf);
                                            String nodeNFName = nodeNF.getNodeName();
                                            if (nodeNFName.equalsIgnoreCase("IdControlField")) {
                                                pointControlField.setIdControlField(nodeNF.getTextContent());
                                            }
                                            else if (nodeNFName.equalsIgnoreCase("IdControlSchemeField")) {
                                                pointControlField.setIdTemplateFieldId(nodeNF.getTextContent());
                                            }
                                            else if (nodeNFName.equalsIgnoreCase("QuestionAnswer")) {
                                                pointControlField.setAnswer(nodeNF.getTextContent());
                                            }
                                            else if (nodeNFName.equalsIgnoreCase("czasOdpowiedzi")) {
                                                pointControlField.setTime(nodeNF.getTextContent());
                                            }
                                            else if (nodeNFName.equalsIgnoreCase("czasOdpowiedziUTC")) {
                                                pointControlField.setTimeUTC(nodeNF.getTextContent());
                                            }
                                            else if (nodeNFName.equalsIgnoreCase("NotApplicable")) {
                                                // The text is trimmed first, and only "true" in any
                                                // letter case gives true; anything else gives false.
                                                pointControlField.setNotApplicableValue(Boolean.parseBoolean(nodeNF.getTextContent().trim()));
                                            }
                                            else if (nodeNFName.equalsIgnoreCase("QuestionType")) {
                                                pointControlField.setQuestionType(Integer.parseInt(nodeNF.getTextContent()));
                                            }
                                        }
                                        Fields.add(pointControlField);
                                    }
                                }
                            } else if (nodeName.equalsIgnoreCase("Images")) {

                                NodeList childAnswers = childList.item(i).getChildNodes();
                                // Images fill the control-level list, not the fields;
                                // copyUploadImagesToField moves them onto matching fields.
                                uploadImages.clear();
                                if (childAnswers != null) {
                                    for (int f = 0; f < childAnswers.getLength(); f++) {
                                        Node nodeField = childAnswers.item(f);
                                        UploadImage uploadImage = new UploadImage();

                                        for (int nf = 0; nf < nodeField.getChildNodes().getLength(); nf++) {
                                            Node nodeNF = nodeField.getChildNodes().item(nf);
                                            String nodeNFName = nodeNF.getNodeName();
                                            if (nodeNFName.equalsIgnoreCase("IdControlField")) {
                                                uploadImage.IdControlField = nodeNF.getTextContent();
                                            }
                                            else if (nodeNFName.equalsIgnoreCase("IdControlSchemeField")) {
                                                uploadImage.IdControlSchemeField = nodeNF.getTextContent();
                                            }
                                            else if (nodeNFName.equalsIgnoreCase("ImageData")) {
                                                uploadImage.image = nodeNF.getTextContent();
                                            }
                                            else if (nodeNFName.equalsIgnoreCase("PhotoName")) {
                                                // The photo name is stored as the image key, which
                                                // uploadImagesIsRead checks for emptiness.
                                                uploadImage.key = nodeNF.getTextContent();
                                            } else if (nodeNFName.equalsIgnoreCase("ImageOrientation")) {
                                                uploadImage.imageOrientation = nodeNF.getTextContent();
                                            }
                                        }
                                        uploadImages.add(uploadImage);

                                    }
                                }
                            }
                        }
                    }

                    // Returns true once the text parsed, even if no known element was found. Any
                    // exception, such as non-numeric id text, leads to false, with the values
                    // assigned before the failure kept.
                    return true;
                }

            } catch (Exception e) {

            }
        }
        return false;
    }

    public void addDataToXml(XmlSerializer serializer, boolean image) {
        Calendar date = Calendar.getInstance();
        // Both timestamps are the moment of serialization, and they, not the stored ControlDate,
        // are what the ControlDate elements carry.
        String sDate = Global.dateTimeFormat.format(date.getTime());
        String sDateUTC = Global.dateTimeFormatUTC.format(date.getTime());

        boolean isDaily = false;
        Calendar cal = Calendar.getInstance();
        // Sets the date to 1 January 1970 while keeping the current time of day, then tests it
        // strictly against Global.StartDnia and Global.StartNocy. A time exactly equal to either
        // bound gives false.
        cal.set(1970, 0, 1);
        if (cal.after(Global.StartDnia) && cal.before(Global.StartNocy)) {
            isDaily = true;
        }
        else {
            isDaily = false;
        }
        try {
            serializer.startTag("", "InternalId");
            // An id is generated only when none exists and is stored, so every later serialization
            // of this object writes the same InternalId.
            if (internalId.isEmpty()) {
                internalId = CommonFunctions.fnInternalId();
            }
            serializer.cdsect(internalId);
            serializer.endTag("", "InternalId");

            serializer.startTag("", "IdControl");
            serializer.cdsect(Integer.toString(getIdPointControl()));
            serializer.endTag("", "IdControl");

            serializer.startTag("", "IdScheme");
            serializer.cdsect(Integer.toString(getIdScheme()));
            serializer.endTag("", "IdScheme");

            serializer.startTag("", "IdEmployee");
            // The current user's id is written back into the object, so later serializations keep
            // it even if Global.User changes.
            if (idEmployee == -1) {
                idEmployee = Global.User.IdEmployee;
            }
            serializer.cdsect(Integer.toString(idEmployee));
            serializer.endTag("", "IdEmployee");

            serializer.startTag("", "IdPost");
            serializer.cdsect(Integer.toString(getIdPost()));
            serializer.endTag("", "IdPost");

            serializer.startTag("", "IsDaily");
            serializer.text(Boolean.toString(isDaily));
            serializer.endTag("", "IsDaily");

            serializer.startTag("", "ControlDate");
            serializer.cdsect(sDate);
            serializer.endTag("", "ControlDate");

            serializer.startTag("", "ControlDateUTC");
            serializer.cdsect(sDateUTC);
            serializer.endTag("", "ControlDateUTC");

            serializer.startTag("", "startKontroli");
            serializer.cdsect(InspectionStartTime);
            serializer.endTag("", "startKontroli");

            serializer.startTag("", "startKontroliUTC");
            serializer.cdsect(InspectionStartTimeUTC);
            serializer.endTag("", "startKontroliUTC");

            serializer.startTag("", "ControlLatitude");
            serializer.cdsect(Double.toString(getLatitude()));
            serializer.endTag("", "ControlLatitude");

            serializer.startTag("", "ControlLongitude");
            serializer.cdsect(Double.toString(getLongitude()));
            serializer.endTag("", "ControlLongitude");

            serializer.startTag("", "ControlUncorrect");
            // getUncorrect recomputes the flag from the fields before it is written.
            serializer.cdsect(getUncorrect() ? "true" : "false");
            serializer.endTag("", "ControlUncorrect");

            serializer.startTag("", "Answers");
            PointControlFieldList fields = getPointControlFields();
            for (int f = 0; f < fields.size(); f++) {
                serializer.startTag("", "Answer");
                PointControlField pointControlField = fields.get(f);

                serializer.startTag("", "QuestionAnswer");
                // Photo and Signature answers are written empty because their content goes into
                // the Images section below.
                if (fields.get(f).getQuestionType() == QuestionTypes.Photo || fields.get(f).getQuestionType() == QuestionTypes.Signature) {
                    serializer.cdsect("");
                } else {
                    // A field marked not applicable also gets an empty answer; a null answer is
                    // written as an empty string.
                    if (!pointControlField.getNotApplicableValue()) {
                        serializer.cdsect(pointControlField.getAnswer() != null ? pointControlField.getAnswer() : "");
                    }
                    else {
                        serializer.cdsect("");
                    }
                }
                serializer.endTag("", "QuestionAnswer");

                serializer.startTag("", "Seq");
                // Seq is the field's 1-based position in the list. fnLoadTempData uses it to match
                // each image back to the field at that position.
                serializer.cdsect(String.valueOf(f+1));
                serializer.endTag("", "Seq");

                serializer.startTag("", "IdControlField");
                serializer.cdsect(pointControlField.getIdControlField());
                serializer.endTag("", "IdControlField");

                serializer.startTag("", "IdControlSchemeField");
                serializer.cdsect(pointControlField.getIdTemplateFieldId());
                serializer.endTag("", "IdControlSchemeField");

                serializer.startTag("", "QuestionUncorrect");
                serializer.cdsect(pointControlField.getUncorrect() ? "true" : "false");
                serializer.endTag("", "QuestionUncorrect");

                serializer.startTag("", "QuestionType");
                serializer.cdsect(String.valueOf(fields.get(f).getQuestionType()));
                serializer.endTag("", "QuestionType");

                // The answer time element is written only when the field has a time set.
                if (!pointControlField.getTime().isEmpty()) {
                    serializer.startTag("", "czasOdpowiedzi");
                    serializer.cdsect(pointControlField.getTime());
                    serializer.endTag("", "czasOdpowiedzi");
                }

                serializer.startTag("", "NotApplicable");
                serializer.cdsect(String.valueOf(pointControlField.getNotApplicableValue()));
                serializer.endTag("", "NotApplicable");

                serializer.endTag("", "Answer");
            }
            serializer.endTag("", "Answers");

            serializer.startTag("", "Images");
            // Images come from each field's own list, not from the control-level list. Fields
            // marked not applicable and fields that are neither Photo nor Signature contribute
            // none.
            for (int f = 0; f < fields.size(); f++) {
                if(!fields.get(f).getNotApplicableValue()) {
                    if (fields.get(f).getQuestionType() == QuestionTypes.Photo || fields.get(f).getQuestionType() == QuestionTypes.Signature) {
                        for (int p = 0; p < fields.get(f).uploadImages.size(); p++) {
                            UploadImage uploadImage = fields.get(f).uploadImages.get(p);

                            // Images with empty data are skipped, so a field can have photos
                            // listed but none written.
                            if (!uploadImage.image.isEmpty()) {
                                serializer.startTag("", "Image");

                                serializer.startTag("", "IdControlField");
                                serializer.cdsect(uploadImage.IdControlField);
                                serializer.endTag("", "IdControlField");

                                serializer.startTag("", "Seq");
                                // The same 1-based Seq as the field's answer, tying each image to
                                // its field position.
                                serializer.cdsect(String.valueOf(f + 1));
                                serializer.endTag("", "Seq");

                                serializer.startTag("", "IdControlSchemeField");
                                serializer.cdsect(uploadImage.IdControlSchemeField);
                                serializer.endTag("", "IdControlSchemeField");

                                serializer.startTag("", "ImageData");
                                serializer.cdsect(uploadImage.image);
                                serializer.endTag("", "ImageData");
                                serializer.startTag("", "ImageOrientation");
                                // The orientation element always carries "1", whatever the image's
                                // own orientation value is.
                                serializer.cdsect("1");
                                serializer.endTag("", "ImageOrientation");

                                serializer.endTag("", "Image");
                            }
                        }
                    }
                }
            }
            serializer.endTag("", "Images");

            // Serializer errors are printed and swallowed, so the writer may hold partial output.
            serializer.endDocument();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getTempXml() {
        String retValue = "";
        // A fresh serializer and writer are used per call, so each string holds only this
        // control's data.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            addDataToXml(serializer, true);
            retValue = writer.toString();
            // The wrapper gives the sibling elements a single root element.
            retValue = "<d>" + retValue + "</d>";
            retValue = retValue.trim();
            // The escaped angle brackets are turned back into raw ones after serialization. Any
            // text that literally contained &lt; or &gt; comes out as markup characters.
            retValue = retValue.replaceAll("&lt;", "<");
            retValue = retValue.replaceAll("&gt;", ">");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Same output as getTempXml but without the <d> wrapper, so the string holds several top-level
     * elements; loadFromXML adds the wrapper itself when reading such text.
     */
    public String getXml() {
        String retValue = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            addDataToXml(serializer, true);
            retValue = writer.toString();
            retValue = retValue.trim();
            // Same unescaping of angle brackets as in getTempXml.
            retValue = retValue.replaceAll("&lt;", "<");
            retValue = retValue.replaceAll("&gt;", ">");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Serializes like getXml, passing false as the image flag to addDataToXml.
     */
    public String getXmlWithPhotoName() {
        String retValue = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            addDataToXml(serializer, false);
            retValue = writer.toString();
            retValue = retValue.trim();
            retValue = retValue.replaceAll("&lt;", "<");
            retValue = retValue.replaceAll("&gt;", ">");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retValue;
    }

    public String getLabel() {
        // Builds the same account, code and post prefix as GetControlAccountPostName, then appends
        // the scheme name, the address and the control date, each on its own line and each only
        // when non-blank.
        String label = this.getAccountName();
        if(!this.getAccountCode().isEmpty())
            label = label + " [" + this.getAccountCode() + "]";
        if (!this.getPostName().isEmpty() && !this.getAccountName().equalsIgnoreCase(this.getPostName())) {
            if (label.length() > 0)
                label = label + " - ";
            label = label + this.getPostName();
        }
        if (getName().trim().length() > 0) {
            String schemeName = System.getProperty("line.separator") + getName();
            label = label + schemeName;
        }
        if (getAddress().trim().length() > 0) {
            String address = System.getProperty("line.separator") + getAddress();
            label = label + address;
        }
        Date dateTime = new Date();
        try {
            // Parses and formats with the same pattern and the UTC zone, so the time is not
            // shifted. Any text after the seconds is dropped, and a date that does not parse is
            // left out of the label.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateTime = sdf.parse(this.getControlDate());
            if (dateTime != null) {

                String controlDate = System.getProperty("line.separator") + sdf.format(dateTime);
                label = label + controlDate;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return label;
    }

    public void fnLoadTempData(int id) {
        // The id is stored before the query, so it is kept even when the row is missing or the XML
        // fails to parse.
        TempDataId = id;
        Cursor cursor = Global.dataSource.get_temp_data(Integer.toString(id));

        if (cursor.moveToFirst())
        {
            String xmlData = cursor.getString(cursor.getColumnIndex("dane"));
            // Only the first row's dane column is read, and empty data skips parsing entirely.
            if (xmlData.length() > 0) {
                XmlDomParser xmlDomTempData = new XmlDomParser("");
                try {

                    if (xmlDomTempData.ReadFromString(xmlData)) {
                        Document xmlDoc = xmlDomTempData.getXmlDoc();
                        Element rootNode = xmlDoc.getDocumentElement();
                        NodeList childList = rootNode.getChildNodes();

                        if (childList != null) {

                            for (int i = 0; i < childList.getLength(); i++) {
                                String nodeName = childList.item(i).getNodeName();
                                if (nodeName.equalsIgnoreCase("startKontroli")) {
                                    InspectionStartTime = childList.item(i).getTextContent();
                                } else if (nodeName.equalsIgnoreCase("startKontroliUTC")) {
                                    InspectionStartTimeUTC = childList.item(i).getTextContent();
                                } else if (nodeName.equalsIgnoreCase("IdScheme")) {
                                    idSzablonu = Integer.parseInt(childList.item(i).getTextContent());
                                } else if (nodeName.equalsIgnoreCase("IdControl")) {
                                    setIdPointControl(Integer.parseInt(childList.item(i).getTextContent()));
                                } else if (nodeName.equalsIgnoreCase("IdPost")) {
                                    int IdPost = Integer.parseInt(childList.item(i).getTextContent());
                                    idPosterunku = IdPost;
                                    fnInitByPoint(IdPost);
                                } else if (nodeName.equalsIgnoreCase("ControlLatitude")) {
                                    setLatitude(Double.parseDouble(childList.item(i).getTextContent()));
                                } else if (nodeName.equalsIgnoreCase("ControlLongitude")) {
                                    setLongitude(Double.parseDouble(childList.item(i).getTextContent()));
                                } else if (nodeName.equalsIgnoreCase("Answers")) {
                                    NodeList childAnswers = childList.item(i).getChildNodes();
                                    if (childAnswers != null) {
                                        // Answers are not cleared first; each answer is passed to
                                        // Fields.fnAddField with its template field id.
                                        for (int f = 0; f < childAnswers.getLength(); f++) {

                                            Node nodeField = childAnswers.item(f);

                                            String answer = "";
                                            String answerOrientation = "";

                                            int IdTemplateField = 0;
                                            for (int nf = 0; nf < nodeField.getChildNodes().getLength(); nf++) {
                                                Node nodeNF = nodeField.getChildNodes().item(nf);
                                                String nodeNFName = nodeNF.getNodeName();
                                                if (nodeNFName.equalsIgnoreCase("IdControlField")) {
                                                    int idControlField = 0;
                                                    if (!nodeNF.getTextContent().equals(""))
                                                        idControlField = Integer.parseInt(nodeNF.getTextContent());
                                                }
                                                else if (nodeNFName.equalsIgnoreCase("IdControlSchemeField")) {
                                                    if (!nodeNF.getTextContent().equals("")) {
                                                        IdTemplateField = Integer.parseInt(nodeNF.getTextContent());
                                                    }
                                                }
                                                else if (nodeNFName.equalsIgnoreCase("QuestionAnswer")) {
                                                    answer = nodeNF.getTextContent().trim();
                                                }
                                                else if (nodeNFName.equalsIgnoreCase("ImagesOrientation")) {
                                                    answerOrientation = nodeNF.getTextContent().trim();
                                                }
                                            }
                                            // Answers with a missing or non-positive template
                                            // field id are skipped, and a null result from
                                            // fnAddField leaves the answer unused.
                                            if (IdTemplateField > 0) {
                                                PointControlField pointControlField = Fields.fnAddField(IdTemplateField);
                                                if (pointControlField != null) {
                                                    pointControlField.setAnswer(answer, answerOrientation);
                                                }
                                            }
                                        }
                                    }
                                } else if (nodeName.equalsIgnoreCase("Images")) {
                                    NodeList childAnswers = childList.item(i).getChildNodes();
                                    if (childAnswers != null) {
                                        for (int f = 0; f < childAnswers.getLength(); f++) {

                                            Node nodeField = childAnswers.item(f);

                                            String imageData = "";
                                            String imageOrietation = "";

                                            int IdControlField = 0;
                                            int IdTemplateField = 0;
                                            int Seq = 0;

                                            for (int nf = 0; nf < nodeField.getChildNodes().getLength(); nf++) {
                                                Node nodeNF = nodeField.getChildNodes().item(nf);
                                                String nodeNFName = nodeNF.getNodeName();
                                                if (nodeNFName.equalsIgnoreCase("IdControlField")) {
                                                    if (!nodeNF.getTextContent().equals(""))
                                                        IdControlField = Integer.parseInt(nodeNF.getTextContent());
                                                } else if (nodeNFName.equalsIgnoreCase("IdControlSchemeField")) {
                                                    if (!nodeNF.getTextContent().equals("")) {
                                                        IdTemplateField = Integer.parseInt(nodeNF.getTextContent());
                                                    }
                                                } else if (nodeNFName.equalsIgnoreCase("Seq")) {
                                                    // A missing Seq stays 0, so Seq - 1 is -1 and
                                                    // matches no position; such an image is dropped.
                                                    if (!nodeNF.getTextContent().equals(""))
                                                        Seq = Integer.parseInt(nodeNF.getTextContent());
                                                } else if (nodeNFName.equalsIgnoreCase("ImageData")) {
                                                    imageData = nodeNF.getTextContent().trim();
                                                } else if (nodeNFName.equalsIgnoreCase("ImageOrientation")) {
                                                    imageOrietation = nodeNF.getTextContent().trim();
                                                }
                                            }

                                            PointControlField pointControlField = null;

                                            // IdControlField is tried first and IdTemplateField
                                            // only when it is absent. Both require the field at
                                            // position Seq - 1. Example: IdControlField 41 with
                                            // Seq 3 matches only Fields index 2, and only if that
                                            // field's control id is "41".
                                            if (IdControlField > 0) {
                                                for (int p = 0; p < Fields.size(); p++) {
                                                    if (Fields.get(p).getIdControlField().equals(Integer.toString(IdControlField)) && (Seq - 1 == p)) {
                                                        pointControlField = Fields.get(p);
                                                        break;
                                                    }
                                                }
                                            }
                                            else if (IdTemplateField > 0) {
                                                for (int p = 0; p < Fields.size(); p++) {
                                                    if (Fields.get(p).getIdTemplateFieldId().equals(Integer.toString(IdTemplateField)) && (Seq - 1 == p)) {
                                                        pointControlField = Fields.get(p);
                                                        break;
                                                    }
                                                }
                                            }

                                            // An image with no matching field is dropped without
                                            // notice.
                                            if (pointControlField != null) {
                                                pointControlField.addImageToList(imageData, imageOrietation);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {

                }
            }
        }
        // The cursor is closed whether or not a row was found or parsing succeeded.
        if (!cursor.isClosed())
            cursor.close();
    }

    public void makePatrolModeInspection(String qrCode) {
        // Acts only when the first field is a QR-code field. It stores the code as both the QR
        // value and the answer, stamps the current time and forces a location refresh.
        if(Fields.size() > 0) {
            PointControlField pointControlField = Fields.get(0);
            if (pointControlField.getQuestionType() == QuestionTypes.QRCode) {
                pointControlField.QrCodeValue = qrCode;
                pointControlField.setAnswer(qrCode);
                pointControlField.setTime();
                updateLocation(true);
            }
        }
    }

    public void makePatrolModeInspection(String qrCode, long fieldTimeOne, long fieldTimeTwo, long timeTotalNumberOfPhotos) {
        // Fills a fixed layout by position: index 0 must be QR code, and indexes 1 and 2 must be
        // Value fields. Fields of other types or at later positions are left untouched.
        for(int i = 0; i < Fields.size(); i++) {
            PointControlField pointControlField = Fields.get(i);
            if(i == 0 && pointControlField.getQuestionType() == QuestionTypes.QRCode) {
                pointControlField.QrCodeValue = qrCode;
                pointControlField.setAnswer(qrCode);
                pointControlField.setTime(fieldTimeOne);
                updateLocation(true);
            }
            else if(i == 1 && pointControlField.getQuestionType() == QuestionTypes.Value) {
                // Field 1 records whether a second time exists. Example: fieldTimeTwo 0 gives
                // answer "0" stamped now; any other value gives "1" stamped with fieldTimeTwo.
                if(fieldTimeTwo == 0) {
                    pointControlField.setAnswer("0");
                    pointControlField.setTime();
                }
                else {
                    pointControlField.setAnswer("1");
                    pointControlField.setTime(fieldTimeTwo);
                }
            }
            else if(i == 2 && pointControlField.getQuestionType() == QuestionTypes.Value) {
                // Field 2 is filled only with a positive count, taking fieldTimeTwo as its time,
                // or fieldTimeOne when fieldTimeTwo is 0. A count of 0 leaves the field
                // unanswered.
                if(timeTotalNumberOfPhotos > 0) {
                    pointControlField.setAnswer(String.valueOf(timeTotalNumberOfPhotos));
                    if(fieldTimeTwo == 0) {
                        pointControlField.setTime(fieldTimeOne);
                    }
                    else {
                        pointControlField.setTime(fieldTimeTwo);
                    }
                }
            }
        }
    }

    public boolean uploadImagesIsRead() {
        // True only when every control-level image has a non-empty key. An empty list gives true.
        boolean isRead = true;
        for (UploadImage uploadImage : uploadImages) {
            if(uploadImage.key.isEmpty()){
                isRead = false;
                break;
            }
        }
        return isRead;
    }

    public void prLoadPlannedFromNode(Node nodePointControl) {
        // Element names are matched ignoring case, and absent elements leave the previous values
        // in place.
        NodeList childList = nodePointControl.getChildNodes();

        for (int i = 0; i < childList.getLength(); i++){
            Node nodeTemp = childList.item(i);
            String nodeName = nodeTemp.getNodeName();
            if (nodeName.equalsIgnoreCase("idControl")) {
                setIdPointControl(Integer.parseInt(nodeTemp.getTextContent()));
            } else if (nodeName.equalsIgnoreCase("IdScheme")) {
                this.setIdScheme(Integer.parseInt(nodeTemp.getTextContent()));
            } else if (nodeName.equalsIgnoreCase("postId")) {
                setIdPost(Integer.parseInt(nodeTemp.getTextContent()));
            } else if (nodeName.equalsIgnoreCase("name")) {
                setName(nodeTemp.getTextContent());
            } else if (nodeName.equalsIgnoreCase("postName")) {
                setPostName(nodeTemp.getTextContent());
            } else if (nodeName.equalsIgnoreCase("postPointType")) {
                setPostPointType(Integer.parseInt(nodeTemp.getTextContent()));
            } else if (nodeName.equalsIgnoreCase("accountName")) {
                setAccountName(nodeTemp.getTextContent());
            } else if (nodeName.equalsIgnoreCase("accountCode")) {
                setAccountCode(nodeTemp.getTextContent());
            } else if (nodeName.equalsIgnoreCase("accountRemarks")) {
                setAccountRemarks(nodeTemp.getTextContent());
            } else if (nodeName.equalsIgnoreCase("controlDate")) {
                setControlDate(nodeTemp.getTextContent());
            } else if (nodeName.equalsIgnoreCase("controlDateUTC")) {
                setControlDateUTC(nodeTemp.getTextContent());
            } else if (nodeName.equalsIgnoreCase("daily")) {
                setDaily(Boolean.parseBoolean(nodeTemp.getTextContent()));
            } else if (nodeName.equalsIgnoreCase("nightly")) {
                setNightly(Boolean.parseBoolean(nodeTemp.getTextContent()));
            } else if (nodeName.equalsIgnoreCase("changedDate")) {
                setChangedDate(Boolean.parseBoolean(nodeTemp.getTextContent()));
            } else if (nodeName.equalsIgnoreCase("color")) {
                setColor(nodeTemp.getTextContent());
            } else if (nodeName.equalsIgnoreCase("idKalendarza")) {
                setIdKalendarza(Integer.parseInt(nodeTemp.getTextContent()));
            } else if (nodeName.equalsIgnoreCase("dataInsert")) {
                setDataInsert(nodeTemp.getTextContent());
            } else if (nodeName.equalsIgnoreCase("miasto")) {
                setMiasto(nodeTemp.getTextContent());
            } else if (nodeName.equalsIgnoreCase("ulicaNumer")) {
                setUlicaNumer(nodeTemp.getTextContent());
            } else if (nodeName.equalsIgnoreCase("longitude")) {
                // Schedule coordinates are stored as object coordinates, which updateLocation
                // compares against; the inspection position is not touched.
                setObjectLon(nodeTemp.getTextContent());
            } else if (nodeName.equalsIgnoreCase("latitude")) {
                setObjectLat(nodeTemp.getTextContent());
            }
        }
    }

    public void patrolModeAddImage(String photo) {
        // Applies only to a two-field control whose second field is Photo.
        if(Fields.size() == 2) {
            if (Fields.get(1).getQuestionType() == QuestionTypes.Photo) {
                PointControlField pointControlFieldPhotos = Fields.get(1);
                if (pointControlFieldPhotos != null) {
                    // Only when the image was actually added does the field get a new time.
                    boolean isAdd = pointControlFieldPhotos.imageAddToList(photo);
                    if(isAdd) {
                        pointControlFieldPhotos.setTime();
                        // The location is refreshed only on the first photo, so later photos keep
                        // the position taken then.
                        if(pointControlFieldPhotos.uploadImages.size() == 1) {
                            updateLocation(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies a schedule entry; its coordinates are the object's, as in prLoadPlannedFromNode.
     */
    public void loadPlanned(InspectionSchedule inspectionSchedule) {
        this.setIdPointControl(inspectionSchedule.inspection_id);
        this.setIdScheme(inspectionSchedule.template_id);
        this.setName(inspectionSchedule.name);
        this.setIdPost(inspectionSchedule.point_id);
        this.setPostName(inspectionSchedule.point_name);
        this.setPostPointType(inspectionSchedule.point_type);
        this.setAccountName(inspectionSchedule.facility_name);
        this.setAccountCode(inspectionSchedule.facility_code);
        this.setAccountRemarks(inspectionSchedule.facility_remarks);
        this.setControlDate(inspectionSchedule.date_control);
        this.setControlDateUTC(inspectionSchedule.control_date_utc);
        this.setDaily(inspectionSchedule.daily);
        this.setNightly(inspectionSchedule.nightly);
        this.setChangedDate(inspectionSchedule.is_changed_term);
        this.setColor(inspectionSchedule.color);
        this.setIdKalendarza(inspectionSchedule.calendar_id);
        this.setDataInsert(inspectionSchedule.date_inserted);
        this.setMiasto(inspectionSchedule.city);
        this.setUlicaNumer(inspectionSchedule.street_number);
        // The numeric coordinates become text, so a 0.0 becomes "0.0", which is non-empty and is
        // treated by updateLocation as a known object position.
        this.setObjectLon(String.valueOf(inspectionSchedule.longitude));
        this.setObjectLat(String.valueOf(inspectionSchedule.latitude));
        // Kept for prLoadScheme(PointControl), which looks the scheme up by this number unless it
        // is -1.
        this.setIdentificationNumber(inspectionSchedule.identification_number);
    }
}
