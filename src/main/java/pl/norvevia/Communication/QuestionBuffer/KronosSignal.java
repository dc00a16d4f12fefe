/*
 * Builds, stores and serializes one NFC signal that is waiting to be sent, and keeps a retry
 * schedule with it. A new signal takes the current time, the configured hardware number, the last
 * GPS fix and the logged-in employee. A stored signal is rebuilt from the XML that toXML produced.
 * The buffer calls isToSend to pick a due signal and send to count the attempt, then
 * updateNextSendTime, delay or sendNow to reschedule it. message renders the semicolon-separated
 * text that is transmitted.
 */
package pl.norvevia.Communication.QuestionBuffer;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.UUID;

import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.KronosNETCommunication;
import pl.norvevia.Common.TimeFunctions;
import pl.norvevia.Common.XmlDomParser;
import pl.norvevia.koios.koiosInspectionsPl.db.DBKronosSignal;

public class KronosSignal {

    private UUID id;
    /**
     * Due time in the units of TimeFunctions.GetUnixNowTime, which message treats as seconds;
     * isToSend is true once the clock reaches it.
     */
    private long nextSendTime;
    /**
     * Attempt counter that runs from 0 to 3; send advances it, sendNow resets it and delay forces
     * it to 3.
     */
    private int tryToSend;
    private String hardwareNumber;
    private String code;
    private long signalTime;
    private String extension1;
    private String extension2;
    private String extension3;
    private String extension4;
    private String extension5;

    public boolean isToSend() {
        return nextSendTime <= TimeFunctions.GetUnixNowTime();
    }

    /**
     * The retry state is not stored, so a restored signal starts again with zero attempts and is
     * due at once, under its saved id.
     */
    public KronosSignal(DBKronosSignal kronosSignal) {
        id = UUID.fromString(kronosSignal.getSignalId());
        nextSendTime = TimeFunctions.GetUnixNowTime();
        tryToSend = 0;
        fromXML(kronosSignal.getSignal());
    }

    public KronosSignal(String code, int nfcId) {
        // The pattern has no fraction part, so the scaled coordinate is rounded to a whole number;
        // for example, latitude 52.2297 times 100000000 gives 5222970000.
        DecimalFormat fmt = new DecimalFormat("##########");

        id = UUID.randomUUID();
        nextSendTime = TimeFunctions.GetUnixNowTime();
        tryToSend = 0;

        // Time the signal was created.
        this.signalTime = TimeFunctions.GetUnixNowTime();

        // Hardware number configured in KronosNETCommunication.
        this.hardwareNumber = KronosNETCommunication.HardwareNumber;

        // Kronos code used for NFC signals.
        this.code = "KO_NFC";

        // Extension 1 is either the latitude or empty (no known location).
        if (Global.LastGPSLocation != null) {
            this.extension1 = fmt.format(Global.LastGPSLocation.getLatitude() * 100000000);
        } else {
            this.extension1 = "";
        }

        // Extension 2 is either the longitude or empty (no known location).
        if (Global.LastGPSLocation != null) {
            this.extension2 = fmt.format(Global.LastGPSLocation.getLongitude() * 100000000);
        } else {
            this.extension2 = "";
        }

        // Extension 3 is the passed-in code.
        this.extension3 = code;

        // Extension 4 is the id of the logged-in employee.
        this.extension4 = String.valueOf(Global.User.IdEmployee);

        // Extension 5 is the passed-in numeric id.
        this.extension5 = String.valueOf(nfcId);
    }

    /**
     * Marks the attempts as used up and holds the signal back for 5 * 12 = 60 units, which is a
     * minute if the clock is in seconds as message assumes; the next send restarts the counter at
     * 1.
     */
    public void delay() {
        tryToSend = 3;
        nextSendTime = TimeFunctions.GetUnixNowTime() + 5 * 12;
    }

    /**
     * Counts one attempt: 0 to 1 to 2 to 3. After delay has set 3, the next call wraps to 1, so
     * each round after a delay allows three tries before is3TimesToSend is true again.
     */
    public void send() {
        if (tryToSend == 3)
            tryToSend = 1;
        else
            tryToSend++;
    }

    /**
     * Short back-off between attempts: the signal becomes due again 5 units from now.
     */
    public void updateNextSendTime() {
        nextSendTime = TimeFunctions.GetUnixNowTime() + 5;
    }

    public int getTryToSend() {
        return tryToSend;
    }

    /**
     * True after the third counted attempt of a round, and also right after delay.
     */
    public boolean is3TimesToSend() {
        return tryToSend >= 3;
    }

    /**
     * Clears the attempt count and makes the signal due immediately.
     */
    public void sendNow() {
        tryToSend = 0;
        nextSendTime = TimeFunctions.GetUnixNowTime();
    }

    /**
     * Matches each child element by tag name and trims its text. Unknown tags are ignored, and a
     * tag that is absent leaves its field unchanged. Any parse failure, including a non-numeric
     * SignalTime, is swallowed and keeps the fields already set. An empty string skips parsing
     * entirely.
     */
    public boolean fromXML(String xmlString) {
        if (xmlString.length() > 0) {
            XmlDomParser parser = new XmlDomParser("");
            try {
                // toXML writes the fields without a root element
                if (parser.ReadFromString("<d>" + xmlString + "</d>")) {
                    NodeList nodes = parser.getXmlDoc().getDocumentElement().getChildNodes();
                    if (nodes != null) {
                        for (int i = 0; i < nodes.getLength(); i++) {
                            String nodeName = nodes.item(i).getNodeName();
                            // getTextContent returns the bare text of a CDATA section, so the
                            // CDATA markers written by toXML need no stripping here.
                            String value = nodes.item(i).getTextContent().trim();

                            switch (nodeName) {
                                case "HardwareNumber":
                                    hardwareNumber = value;
                                    break;
                                case "Code":
                                    code = value;
                                    break;
                                case "SignalTime":
                                    signalTime = Long.parseLong(value);
                                    break;
                                case "Extension1":
                                    extension1 = value;
                                    break;
                                case "Extension2":
                                    extension2 = value;
                                    break;
                                case "Extension3":
                                    extension3 = value;
                                    break;
                                case "Extension4":
                                    extension4 = value;
                                    break;
                                case "Extension5":
                                    extension5 = value;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Writes the eight fields as sibling elements with CDATA bodies and no enclosing root; for
     * example, code KO_NFC gives <Code><![CDATA[KO_NFC]]></Code>. On an IOException, result is
     * never assigned, so an empty string is returned.
     */
    public String toXML() {
        String result = "";

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startTag("", "HardwareNumber");
            serializer.cdsect(this.hardwareNumber);
            serializer.endTag("", "HardwareNumber");

            serializer.startTag("", "Code");
            serializer.cdsect(this.code);
            serializer.endTag("", "Code");

            serializer.startTag("", "SignalTime");
            serializer.cdsect(Long.toString(this.signalTime));
            serializer.endTag("", "SignalTime");

            serializer.startTag("", "Extension1");
            serializer.cdsect(this.extension1);
            serializer.endTag("", "Extension1");

            serializer.startTag("", "Extension2");
            serializer.cdsect(this.extension2);
            serializer.endTag("", "Extension2");

            serializer.startTag("", "Extension3");
            serializer.cdsect(this.extension3);
            serializer.endTag("", "Extension3");

            serializer.startTag("", "Extension4");
            serializer.cdsect(this.extension4);
            serializer.endTag("", "Extension4");

            serializer.startTag("", "Extension5");
            serializer.cdsect(this.extension5);
            serializer.endTag("", "Extension5");

            // endDocument closes open tags and flushes the serializer into the writer, which is
            // why the string is read only after this call.
            serializer.endDocument();
            result = writer.toString();
            result = result.trim();
            // Escaped angle brackets in the serialized text become literal characters again;
            // replaceAll takes a regex, but these patterns contain no special characters.
            result = result.replaceAll("&lt;", "<");
            result = result.replaceAll("&gt;", ">");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public UUID getId() {
        return id;
    }

    /**
     * KEY=value pairs, each ended by ';'. LEVEL and CANAL_SLOT are always empty, CANAL_TYPE is
     * always "*" and SIGNAL_TYPE is always "EXT", so the text begins
     * TIME_SOURCE=<time>;H_NUMBER=<hardware number>;CODE=KO_NFC;.
     */
    public String message() {

        Calendar calendar = Calendar.getInstance();
        // signalTime is in seconds, so it is scaled to milliseconds before being formatted with
        // the shared UTC format.
        calendar.setTimeInMillis(this.signalTime * 1000);

        return "TIME_SOURCE=" + Global.dateTimeFormatUTC.format(calendar.getTime()) +
                ";" +
                "H_NUMBER=" + this.hardwareNumber +
                ";" +
                "CODE=" + this.code +
                ";" +
                "EXTENSION_1=" + this.extension1 +
                ";" +
                "EXTENSION_2=" + this.extension2 +
                ";" +
                "EXTENSION_3=" + this.extension3 +
                ";" +
                "EXTENSION_4=" + this.extension4 +
                ";" +
                "EXTENSION_5=" + this.extension5 +
                ";" +
                "LEVEL=" +
                ";" +
                "CANAL_TYPE=" + "*" +
                ";" +
                "CANAL_SLOT=" +
                ";" +
                "SIGNAL_TYPE=" + "EXT" +
                ";";
    }
}
