/*
 * Builds outgoing Question objects, each pairing a QuestionType with a payload string and an
 * optional answer listener, and reads answer XML back into booleans, counts or sync results. Most
 * payloads come from fnPayload, built from alternating tag and value strings, and many take the
 * logged-in employee and the agency settings from Global at build time. Most answer readers go
 * through fnResultTrue, which rejects any answer carrying an ErrorCode child. The message and
 * sync-date readers then parse the same string again to take out details and update Global state.
 */
package pl.norvevia.Communication;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.PointControlsBuffer.IncidentData;
import pl.norvevia.Common.PointControlsBuffer.PointControl;
import pl.norvevia.Common.SyncResult;
import pl.norvevia.Common.XmlDomParser;
import pl.norvevia.Communication.QuestionBuffer.IAnswerListener;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Data.Message;

/**
 * Builds the questions sent to the server and reads the answers. A question's payload is a flat
 * run of elements with the values in CDATA; the answers are read wrapped in a d root.
 */
public class QuestionFactory {
    private static final String TAG = "KOIOS_CONTROL_FACTORY";
    /**
     * Sent as RowsPerPart in every AndroDbSync request, next to the caller's Part number.
     */
    private static final int ROWS_PER_PART = 100;

    /**
     * Elements in the given order from pairs of tag and value.
     */
    private static String fnPayload(String... tagsAndValues) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // Arguments are read in pairs, so the count must be even; an odd count throws
            // ArrayIndexOutOfBoundsException on the last tag. E.g. ("A","1","B","2") gives element
            // A, then element B.
            for (int i = 0; i < tagsAndValues.length; i += 2) {
                CommonFunctions.xmlAdd(serializer, tagsAndValues[i], tagsAndValues[i + 1]);
            }
            // No startDocument is written, so the result is just the sibling elements, with no
            // declaration.
            serializer.endDocument();
        } catch (IOException e) {
            // On failure, whatever reached the writer is returned, possibly an empty string.
            Log.e(TAG, "IOException", e);
        }
        return writer.toString();
    }

    private static String fnEmployee() {
        // The id is taken when the question is built, not when it is sent.
        return String.valueOf(Global.User.IdEmployee);
    }

    public static Question CreateQuestionFrameRegister(String code, String login, String password, IAnswerListener listener) {
        return new Question(QuestionType.LoginWithoutKeyExchange, fnPayload(
                "Login", login, "Password", password, "Code", code,
                "AgencyName", Global.AppSettings.AgencyName, "AgencyKey", Global.AppSettings.AgencyKey,
                "AgentId", Global.AppSettings.AgentId, "IMEI", CommonFunctions.GetDeviceId(null)), listener);
    }

    public static Question CreateQuestionFramePassReminder(String email, IAnswerListener listener) {
        return new Question(QuestionType.ANDRO_PASS_REMINDER, fnPayload(
                "Email", email, "AgencyName", Global.AppSettings.AgencyName), listener);
    }

    public static Question CreateQuestionDbSync(IAnswerListener listener, String zone, int part) {
        // part picks the slice of zone that is asked for, while RowsPerPart is always
        // ROWS_PER_PART.
        return new Question(QuestionType.AndroDbSync, fnPayload(
                "Zone", zone, "Part", String.valueOf(part), "RowsPerPart", String.valueOf(ROWS_PER_PART),
                "IdEmployee", fnEmployee()), listener);
    }

    public static Question CreateQuestionFrameGetLastSyncDate(IAnswerListener listener) {
        return new Question(QuestionType.AndroGetLastSyncDate, fnPayload(
                "IdEmployee", fnEmployee(), "SyncDate", String.valueOf(Global.AppSettings.SyncDate)), listener);
    }

    public static Question CreateQuestionFrameSystemLog(int kind, String text) {
        // Log questions get no listener, and the timestamp is taken when the question is built.
        return new Question(QuestionType.ANDRO_SYSTEM_LOG, fnPayload(
                "IdEmployee", fnEmployee(), "Kod", String.valueOf(kind),
                "Data", Global.dateTimeFormat.format(new Date()), "Szczegoly", text), null);
    }

    public static Question CreateQuestionFrameSaveIncident(IncidentData incident, IAnswerListener listener) {
        // Incident and control saves send the object's own XML rather than a fnPayload run.
        return new Question(QuestionType.ANDRO_INCIDENT_SAVE, incident.getXml(false), listener);
    }

    public static Question CreateQuestionFrameSaveControl(PointControl control, IAnswerListener listener) {
        return new Question(QuestionType.AddControlResult, control.getXml(), listener);
    }

    public static Question CreateQuestionFrameSetMessageReaded(int idMessage, Date readTime, IAnswerListener listener) {
        return new Question(QuestionType.SetMessageReaded, fnPayload(
                "idMessage", String.valueOf(idMessage), "readedTime", Global.dateTimeFormat.format(readTime),
                "IdEmployee", fnEmployee()), listener);
    }

    /**
     * Asks for the user's messages newer than the newest one held.
     */
    public static Question CreateQuestionFrameGetMessages(IAnswerListener listener) {
        return new Question(QuestionType.GetMessages, fnPayload(
                "IdEmployee", fnEmployee(), "LastId", String.valueOf(Global.messageBuffer.GetMaxId())), listener);
    }

    public static Question CreateQuestionFrameEventList(IAnswerListener listener, int idPosterunku) {
        return new Question(QuestionType.ANDRO_EVENTS_LIST, fnPayload(
                "idPosterunku", String.valueOf(idPosterunku)), listener);
    }

    public static Question CreateQuestionFrameIncidentList(IAnswerListener listener) {
        return new Question(QuestionType.ANDRO_INCIDENT_LIST, fnPayload(
                "IdEmployee", fnEmployee(), "idPosterunku", String.valueOf(Global.User.idPosterunku)), listener);
    }

    public static Question CreateQuestionFrameUpdateIncident(IncidentData incident, IAnswerListener listener) {
        // Double.toString always writes a dot as the decimal separator, whatever the locale, e.g.
        // 52.25.
        return new Question(QuestionType.ANDRO_UPDATE_INCIDENT, fnPayload(
                "Incident_Id", String.valueOf(incident.Incident_Id), "Incident_Number", incident.Incident_Number,
                "Incident_idStatusu", String.valueOf(incident.Incident_idStatusu),
                "Incident_komentarz", incident.Incident_komentarz, "IdEmployee", fnEmployee(),
                "ControlLatitude", Double.toString(incident.getLatitude()),
                "ControlLongitude", Double.toString(incident.getLongitude())), listener);
    }

    public static Question CreateQuestionFrameControlSchemeDetails(int idControl, IAnswerListener listener) {
        return new Question(QuestionType.SchemeDetails, fnPayload(
                "IdControl", String.valueOf(idControl), "IdEmployee", fnEmployee()), listener);
    }

    /**
     * True when the answer holds Result True and no ErrorCode.
     */
    private static boolean fnResultTrue(String xml) {
        // Only the root's direct children are scanned. An ErrorCode child returns false at once,
        // wherever it stands; otherwise the last Result child decides, ignoring case. E.g.
        // <d><Result>true</Result></d> gives true, and null or unparsable xml gives false.
        boolean result = false;
        XmlDomParser parser = new XmlDomParser("");
        if (xml != null && parser.ReadFromString(xml)) {
            NodeList nodes = parser.getXmlDoc().getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                String name = nodes.item(i).getNodeName();
                if (name.equalsIgnoreCase("ErrorCode")) return false;
                if (name.equalsIgnoreCase("Result")) result = nodes.item(i).getTextContent().equalsIgnoreCase("True");
            }
        }
        return result;
    }

    public static boolean AnalyseFrame_Register(String xml, Context context) {
        // The outcome rests entirely on Global.User parsing the answer.
        return Global.User.prLoadUserXml(xml, context);
    }

    public static boolean AnalyseFrame_PassReminder(String xml) {
        return fnResultTrue(xml);
    }

    /**
     * The sync answer is a whole document; it is loaded into the database as it comes.
     */
    public static SyncResult AnalyseFrame_AndroDbSyncXML(String answer) {
        // A null answer is loaded as an empty string.
        return Global.dataSource.parseSyncXml(answer != null ? answer : "");
    }

    public static boolean AnalyseFrame_AddControlResult(String xml) {
        return fnResultTrue(xml);
    }

    public static boolean AnalyseFrame_IncidentSave(String xml) {
        return fnResultTrue(xml);
    }

    /**
     * Adds the messages of the answer to Global.messageBuffer (an empty readedTime leaves the message
     * unconfirmed) and returns how many of them were new.
     */
    public static int AnalyseFrame_GetMessages(String xml) {
        // The result is how much Count grew across the merge, so an update that adds no entry
        // counts as zero.
        int count = Global.messageBuffer.Count();
        XmlDomParser parser = new XmlDomParser("");
        if (fnResultTrue(xml) && parser.ReadFromString(xml)) {
            // Unlike fnResultTrue, this finds Message elements at any depth.
            NodeList messages = parser.getXmlDoc().getElementsByTagName("Message");
            for (int i = 0; i < messages.getLength(); i++) {
                Element message = (Element) messages.item(i);
                try {
                    // A missing id, contents or readedTime gives a null item, and like a
                    // non-numeric id or an unreadable date it ends in the catch.
                    String readed = message.getElementsByTagName("readedTime").item(0).getTextContent().trim();
                    Global.messageBuffer.AddOrUpdate(new Message(
                            Integer.parseInt(message.getElementsByTagName("id").item(0).getTextContent().trim()),
                            message.getElementsByTagName("contents").item(0).getTextContent(),
                            readed.isEmpty() ? null : Global.dateTimeFormat.parse(readed)));
                } catch (Exception e) {
                    // a message that cannot be read is skipped
                    Log.e(TAG, "Message", e);
                }
            }
        }
        return Global.messageBuffer.Count() - count;
    }

    /**
     * Stores the server's SyncDate as RemoteSyncDate; true when it is newer than the local one.
     */
    public static boolean AnalyseFrame_IsDBToUpdate(String xml) {
        XmlDomParser parser = new XmlDomParser("");
        if (fnResultTrue(xml) && parser.ReadFromString(xml)) {
            NodeList nodes = parser.getXmlDoc().getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeName().equalsIgnoreCase("SyncDate")) {
                    try {
                        // The first SyncDate child decides, and it is stored even when not newer;
                        // e.g. remote 200 against local 150 returns true. A non-numeric value
                        // throws before the assignment, so RemoteSyncDate stays unchanged.
                        Global.AppSettings.RemoteSyncDate = Long.parseLong(nodes.item(i).getTextContent().trim());
                        return Global.AppSettings.RemoteSyncDate > Global.AppSettings.SyncDate;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
            }
        }
        // Reached when there is an ErrorCode, a Result that is not true, unparsable xml or no
        // SyncDate child.
        return false;
    }
}
