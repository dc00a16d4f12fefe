/*
 * Packs a request or reply as an XML envelope q with qt, f, t and d children, and unpacks one from
 * XML or from a JSON object whose data field holds that XML. Bit 0 of flags marks the payload
 * compressed and bit 1 marks it encrypted. EncodeData compresses, then encrypts, then
 * Base64-encodes data in place, and DecodeData undoes those steps in reverse. Both return the key
 * for the next frame, taken from the last 16 bytes of the ciphertext, so frames must be handled in
 * the same order on both ends.
 */
package pl.norvevia.Communication;

import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import pl.norvevia.Common.Compressor;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.RijndaelCryptor;
import pl.norvevia.Common.XmlDomParser;

public class Frame {
    private final static String TAG = "KOIOS_CONTROL_FRAME";
    private final static byte FRAME_COMPRESSION_MASK = 1;
    private final static byte FRAME_ENCRYPTION_MASK = 2;
    /**
     * -999 until set or parsed, so a frame whose XML lacks qt fails the positive check in Parse.
     */
    private int questionType = -999;
    /**
     * Only bits 0 and 1 are read; any other bits from a parsed f value are kept and written back
     * unchanged by ToString.
     */
    private byte flags;
    private byte[] ticket;
    private String data;

    public int getQuestionType() {
        return questionType;
    }

    public void setQuestionType(int questionType) {
        this.questionType = questionType;
    }

    private Boolean getCompressed() {
        return (flags & FRAME_COMPRESSION_MASK) != 0;
    }
    /**
     * Sets or clears just the compression bit; for example, flags 2 with true becomes 3, and 3
     * with false becomes 2.
     */
    void setCompressed(Boolean value) {
        flags = (byte) (value ? flags | FRAME_COMPRESSION_MASK : flags & ~FRAME_COMPRESSION_MASK);
    }
    private Boolean getEncrypted() {
        return (flags & FRAME_ENCRYPTION_MASK) != 0;
    }
    void setEncrypted(Boolean value) {
        flags = (byte) (value ? flags | FRAME_ENCRYPTION_MASK :  flags & ~FRAME_ENCRYPTION_MASK);
    }
    byte[] getTicket() {
        return ticket;
    }
    void setTicket(byte[] value) {
        ticket = value;
    }
    public String getData() {
        return data;
    }
    public void setData(String value) {
        data = value;
    }
    /**
     * Reads children by name, ignoring case, keeps the last value when a name repeats, and ignores
     * unknown children. Returns true only when qt parsed to a positive number, and sets qt to
     * XmlError when the string is not readable XML. A non-numeric qt or f throws
     * NumberFormatException out of this method.
     */
    Boolean Parse(String xmlMessage) {
        Boolean result = false;
        XmlDomParser pd = new XmlDomParser("");
        if (pd.ReadFromString(xmlMessage)) {
            NodeList nl = pd.getXmlDoc().getDocumentElement().getChildNodes();
            if (nl != null) {
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(i).getNodeName().equalsIgnoreCase("qt"))
                        questionType = Integer.parseInt(nl.item(i).getTextContent());
                    else if (nl.item(i).getNodeName().equalsIgnoreCase("f"))
                        flags = Byte.parseByte(nl.item(i).getTextContent());
                    else if (nl.item(i).getNodeName().equalsIgnoreCase("t"))
                        ticket = Base64.decode(nl.item(i).getTextContent(), Base64.DEFAULT);
                    else if (nl.item(i).getNodeName().equalsIgnoreCase("d"))
                        data = nl.item(i).getTextContent();
                }
                if (questionType > 0)
                    result = true;
            }
        } else
            questionType = QuestionType.XmlError;

        return result;
    }

    /**
     * When the JSON is invalid or has no data string, falls back to Parse with an empty string, so
     * the result and qt still follow Parse's rules.
     */
    Boolean ParseJSON(String jsonString) {
        Boolean result = false;

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result = Parse(jsonObject.getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
            result = Parse("");
        }
        return result;
    }

    public String ToJSON() {
        JSONObject jsonBody = new JSONObject();
        try {
            // In org.json, put with a null value removes the key, so the output carries no type
            // entry.
            jsonBody.put("type", null);
            jsonBody.put("koios-agency", Global.AppSettings.AgencyName);
            jsonBody.put("koios-agent-id", Global.AppSettings.AgentId);
            jsonBody.put("data", this.ToString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonBody.toString();
    }

    public String ToString() {
        String kodowanie = "UTF-8";
        XmlSerializer s = Xml.newSerializer();
        StringWriter w = new StringWriter();
        try {
            s.setOutput(w);
            s.startDocument(kodowanie, Boolean.valueOf(true));

            s.startTag("", "q");

            s.startTag("", "qt");//QuestionType
            s.text(String.valueOf(questionType));
            s.endTag("", "qt");

            s.startTag("", "f");//Flags
            s.text(String.valueOf(flags));
            s.endTag("", "f");

            // Base64.DEFAULT adds line breaks to long output; Parse decodes with the same flag,
            // which accepts them.
            s.startTag("", "t");//Ticket
            s.text(Base64.encodeToString(ticket, Base64.DEFAULT));
            s.endTag("", "t");

            s.startTag("", "d");//Data
            s.text(data);
            s.endTag("", "d");

            s.endTag("", "q");
            s.endDocument();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
        String xmlString = w.toString();
        // Undoes escaping so that XML held in data is embedded raw. Any literal "&lt;" text in the
        // data is turned into "<" as well.
        xmlString = xmlString.replaceAll("&lt;", "<");
        xmlString = xmlString.replaceAll("&gt;", ">");

        return xmlString;
    }
    /**
     * getBytes uses the platform default charset, which is UTF-8 on Android and matches the
     * encoding declared in the XML header.
     */
    byte[] ToBytes() {
        String xmlString = ToString();
        return xmlString.getBytes();
    }
    /**
     * Expects data to be Base64 text. With neither flag set, it only decodes Base64 and returns
     * the key unchanged; otherwise it decrypts first and then decompresses, the reverse of
     * EncodeData.
     */
    byte[] DecodeData(byte[] rijndaelKey) {
        if (!getCompressed() && !getEncrypted())
        {
            byte[] dana = Base64.decode(data, Base64.DEFAULT);
            data = new String(dana);
        }
        else
        {
            byte[] danaWe = Base64.decode(data, Base64.DEFAULT);
            byte[] danaWy;

            if (getEncrypted())
            {
                RijndaelCryptor rijn = new RijndaelCryptor(Global.Password, rijndaelKey);
                danaWy = rijn.Decrypt(danaWe);
                // The last 16 bytes of the received ciphertext become the next key: for 48 input
                // bytes, bytes 32 to 47 are returned. Input shorter than 16 bytes makes arraycopy
                // throw.
                byte[] rijndaelKeyNew = new byte[16];
                System.arraycopy(danaWe,danaWe.length-16,rijndaelKeyNew, 0,16);
                rijndaelKey = rijndaelKeyNew;
                danaWe = danaWy;
            }

            if (getCompressed())
            {
                danaWy = Compressor.Decompress(danaWe, 0, danaWe.length);
                danaWe = danaWy;
            }

            data = new String(danaWe);
        }
        return rijndaelKey;
    }

    /**
     * With neither flag set, data is only Base64-encoded and the key comes back unchanged.
     * Compression runs before encryption, so the encrypted bytes are the compressed form.
     */
    byte[] EncodeData(byte[] rijndaelKey) {
        if (!getCompressed() && !getEncrypted())
        {
            data = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
        }
        else
        {
            byte[] danaWe = data.getBytes();
            byte[] danaWy;

            if (getCompressed())
            {
                danaWy = Compressor.Compress(danaWe, 0, danaWe.length);
                danaWe = danaWy;
            }

            if (getEncrypted())
            {
                RijndaelCryptor rijn = new RijndaelCryptor(Global.Password, rijndaelKey);
                danaWy = rijn.Encrypt(danaWe);
                // Takes the key from the tail of the ciphertext just produced, the same bytes
                // DecodeData reads on the receiving end, which keeps both sides' keys in step.
                byte[] rijndaelKeyNew = new byte[16];
                System.arraycopy(danaWy,danaWy.length-16,rijndaelKeyNew, 0,16);
                rijndaelKey = rijndaelKeyNew;
                danaWe = danaWy;
            }

            data = Base64.encodeToString(danaWe, Base64.DEFAULT);
        }
        return rijndaelKey;
    }
}
