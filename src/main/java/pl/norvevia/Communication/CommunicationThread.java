/*
 * Runs the client side of the frame protocol: the run loop takes a due question from
 * QuestionBuffer under qLocker, prSendQuestion drives prExchange and prPost, then answered
 * questions move to QuestionSentBuffer and their listeners are told, while failed tries go through
 * prFailed. The ticket and the chain value are read and written only on the run path; other
 * threads change the session only by setting resetSession through Disconnect or
 * CommunicationStart. Status and errors reach the screens as Handler messages posted to every
 * registered handler. The same loop also polls the logged-in user's messages and prunes the sent
 * buffer once a minute.
 */
package pl.norvevia.Communication;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.NodeList;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.TimeFunctions;
import pl.norvevia.Common.XmlDomParser;
import pl.norvevia.Communication.QuestionBuffer.IAnswerListener;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionBuffer.QuestionBuffer;
import pl.norvevia.Communication.QuestionBuffer.QuestionSentBuffer;
import pl.norvevia.Data.Const;
import pl.norvevia.Data.MessageBuffer;

/**
 * Worker thread that sends the queued questions one at a time as frames over HTTP POST to
 * Settings.ConnectionAddress and hands each answer to its question's listeners. Frames are
 * encrypted when an encryption password is set (key exchange 520 first), and compressed above
 * COMPRESS_MIN_SIZE characters. The queue is guarded by qLocker, the handlers by locker.
 */
public class CommunicationThread extends Thread {

    /**
     * Compared with the data's character count, not its byte count: 151 characters are compressed,
     * 150 go as they are.
     */
    private static final int COMPRESS_MIN_SIZE = 150;
    private static final String THREAD_NAME = "KOIOS_CONTROL_COMMUNICATION";
    /**
     * The three intervals are in seconds, like TimeFunctions.GetUnixNowTime, which the last*
     * fields below are compared with.
     */
    private static final int ERROR_REPORT_INTERVAL = 60;
    private static final int REMOVE_OLD_INTERVAL = 60;
    private static final int MESSAGES_INTERVAL = 60;
    /**
     * Failed key exchanges in a row before the handlers hear of it; success and CommunicationStart
     * set the count back to 0.
     */
    private static final int KEY_EXCHANGE_ERROR_REPORT_AFTER_TRIES = 3;
    private static final int CONNECT_TIMEOUT = 15*1000;
    private static final int READ_TIMEOUT = 30*1000;
    private static final String TAG = "KOIOS_CONTROL_COMM";
    private final ArrayList<Handler> eventHandlers = new ArrayList<Handler>();
    private final ReentrantLock locker;
    private final ReentrantLock qLocker;
    private final QuestionBuffer questionBuffer;
    private final QuestionSentBuffer questionSentBuffer;
    /**
     * Starts at 0, so the first error is reported at once and the first pruning and message poll
     * happen on the first passes of the loop.
     */
    private long lastConnectErrorReport;
    private long lastRemoveOld;
    private long lastGetMessages;
    /**
     * Starts at 0; whenever the logged-in IdEmployee differs, prGetMessages gives that user a new
     * empty MessageBuffer.
     */
    private int messagesEmployee;
    private int keyExchangeTries;

    // Session: the last ticket from the server and the current IV of the encryption chain (null
    // until a key exchange). resetSession makes the thread forget both before the next frame.
    private byte[] ticket = new byte[0];
    private byte[] rijndaelKey = null;
    /**
     * Volatile because Disconnect and CommunicationStart set it from other threads, while only the
     * run path reads and clears it.
     */
    private volatile boolean resetSession = false;

    public CommunicationThread(Context context) {
        super(THREAD_NAME);

        locker = new ReentrantLock();
        qLocker = new ReentrantLock();
        lastConnectErrorReport = 0;
        // Both buffers report through the same message, so the screens recount the questions to
        // send whether the queue or the sent list changed.
        questionBuffer = new QuestionBuffer(new QuestionBuffer.IInformNumberOfIncidentInspection() {
            @Override
            public void Inform() {
                prNotifyHandlers(MessageType.NUMBER_OF_INCIDENTS_INSPECTIONS_TO_SEND, null);
            }
        });
        questionSentBuffer = new QuestionSentBuffer(new QuestionSentBuffer.IInformSentNumberOfIncidentInspection() {
            @Override
            public void Inform() {
                prNotifyHandlers(MessageType.NUMBER_OF_INCIDENTS_INSPECTIONS_TO_SEND, null);
            }
        }, context);
        // Questions stored before a restart are queued again, so sending resumes where it stopped.
        questionBuffer.RecreateFromDB();
        questionSentBuffer.RecreateFromDB();
        // Global.Password has to be set before the first frame, since prSendQuestion decides on
        // encryption from it.
        prSetPassword();
    }

    public void prClearEventHandlers() {
        locker.lock();
        try {
            eventHandlers.clear();
        } finally {
            locker.unlock();
        }
    }

    public void prSetEventHandler(Handler h) {
        locker.lock();
        try {
            eventHandlers.add(h);
        } finally {
            locker.unlock();
        }
    }

    /**
     * sendToTarget queues the message on each handler's own looper, so the handlers run there and
     * not on this thread; locker keeps the list from changing during the loop.
     */
    private void prNotifyHandlers(int what, Object obj) {
        locker.lock();
        try {
            for (Handler h : eventHandlers) {
                h.obtainMessage(what, obj).sendToTarget();
            }
        } finally {
            locker.unlock();
        }
    }

    /**
     * Error messages (0 to 3) go out at most once every ERROR_REPORT_INTERVAL seconds.
     */
    private void prReportError(int what, Object obj) {
        long now = TimeFunctions.GetUnixNowTime();
        // Example: a report at 1000 s blocks every other report, of any type, until 1060 s; the
        // errors in between are dropped, not queued.
        if (lastConnectErrorReport + ERROR_REPORT_INTERVAL <= now) {
            lastConnectErrorReport = now;
            prNotifyHandlers(what, obj);
        }
    }

    public void AddQuestion(Question question, boolean toDB) {
        qLocker.lock();
        try {
            questionBuffer.AddQuestion(question, toDB);
        } finally {
            qLocker.unlock();
        }
    }

    public int QuestionCountInspectionIncident() {
        return questionBuffer.CountIncidentInspection();
    }

    public QuestionBuffer getQuestionBuffer() {
        return questionBuffer;
    }

    public QuestionSentBuffer getQuestionSentBuffer() {
        return questionSentBuffer;
    }

    /**
     * The network is back: every question is due now and the server counts as reachable again.
     */
    public void ReturnNetworkConnection() {
        qLocker.lock();
        try {
            questionBuffer.ReturnConnection();
        } finally {
            qLocker.unlock();
        }
        Global.setKoiosConnection(true);
    }

    /**
     * Forgets the session; the thread keeps running.
     */
    public void Disconnect() {
        resetSession = true;
    }

    /**
     * Starts a new session with the settings as they are now.
     */
    public void CommunicationStart() {
        prSetPassword();
        resetSession = true;
        keyExchangeTries = 0;
        Global.setKoiosConnection(true);
    }

    /**
     * Global.Password is the SHA-256 of the encryption password, null when none is set.
     */
    private void prSetPassword() {
        String key = Global.AppSettings.EncryptionKey;
        byte[] password = null;
        if (key != null && !key.isEmpty()) {
            try {
                password = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.e(TAG, "SHA-256", e);
            }
        }
        Global.Password = password;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                Question question = null;
                qLocker.lock();
                try {
                    // Only the picking happens under qLocker; the exchange runs without it, so
                    // AddQuestion from other threads never waits for the network.
                    if (questionBuffer.IsAnyQuestionToSend())
                        question = questionBuffer.GetNextQuestion();
                } finally {
                    qLocker.unlock();
                }

                if (question != null)
                    prSendQuestion(question);

                prGetMessages();

                // RemoveOld is called without qLocker, once every REMOVE_OLD_INTERVAL seconds.
                if (lastRemoveOld + REMOVE_OLD_INTERVAL <= TimeFunctions.GetUnixNowTime()) {
                    lastRemoveOld = TimeFunctions.GetUnixNowTime();
                    questionSentBuffer.RemoveOld();
                }
                // A 100 ms pause between passes keeps the loop from spinning when nothing is due.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                Log.e(TAG, "run", e);
                try {
                    // After an unexpected exception the loop waits 5 s before the next pass; an
                    // interrupt in either sleep ends the thread.
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    break;
                }
            }
        }
    }

    /**
     * While a user is logged in, asks every MESSAGES_INTERVAL seconds for his new messages; the
     * answer fills Global.messageBuffer and the handlers get MESSAGE_LIST_REFRESHED with the count
     * of new ones. Another user starts from an empty buffer.
     */
    private void prGetMessages() {
        // Nothing is polled while logged out or while either connection flag is down.
        if (!Global.IsLogged || !Global.HasConnection())
            return;
        if (messagesEmployee != Global.User.IdEmployee) {
            messagesEmployee = Global.User.IdEmployee;
            Global.messageBuffer = new MessageBuffer();
            // Resetting to 0 makes the new user's first poll due at once.
            lastGetMessages = 0;
        }
        if (lastGetMessages + MESSAGES_INTERVAL <= TimeFunctions.GetUnixNowTime()) {
            lastGetMessages = TimeFunctions.GetUnixNowTime();
            // toDB is false, so the poll question is not stored and does not survive a restart;
            // the answer is wrapped in one root element so that it parses as XML.
            AddQuestion(QuestionFactory.CreateQuestionFrameGetMessages(new IAnswerListener() {
                @Override
                public void Answer(UUID id, int type, String answer, boolean error) {
                    if (!error)
                        prNotifyHandlers(MessageType.MESSAGE_LIST_REFRESHED,
                                QuestionFactory.AnalyseFrame_GetMessages("<d>" + answer + "</d>"));
                }
            }), false);
        }
    }

    private void prSendQuestion(Question question) {
        questionBuffer.UpdateNextSendTime(question.getId());
        question.setState(Const.QuestionState.SENDING);

        Frame answer = null;
        try {
            // An unknown ticket or a broken encryption chain is mended once by a new key exchange
            for (int attempt = 0; attempt < 2; attempt++) {
                if (resetSession) {
                    resetSession = false;
                    prResetSession();
                }
                boolean encrypt = Global.Password != null;
                // With a password set but no chain value, as after a reset, a key exchange must
                // succeed before any frame can go.
                if (encrypt && rijndaelKey == null && !prKeyExchange()) {
                    prFailed(question, "KeyExchange");
                    return;
                }
                answer = prExchange(question.getQuestionType(), question.getQuestion(), encrypt);
                int errorCode = prErrorCode(answer);
                // Any answer other than these two error codes ends the loop; after a second failed
                // try the last answer falls through to the error branch below.
                if (answer.getQuestionType() != QuestionType.Error
                        || (errorCode != ErrorCode.InvalidTicket && errorCode != ErrorCode.DecryptionOrDecompressionError))
                    break;
                // Example: attempt 0 gets InvalidTicket, the session is cleared, and attempt 1
                // makes a new key exchange (when encrypting) and sends the same question again.
                prResetSession();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exchange", e);
            // The chain may be broken when the answer is lost, so the next frame starts a new session
            prResetSession();
            // Network errors, timeouts and non-200 replies all land here and are reported as a
            // timeout.
            Global.setKoiosConnection(false);
            qLocker.lock();
            try {
                questionBuffer.SetTimeout(question.getId());
            } finally {
                qLocker.unlock();
            }
            prNotifyHandlers(MessageType.COMMUNICATION_TIMEOUT, null);
            prFailed(question, null);
            return;
        }

        // Success needs the answer's type to equal the question's; any other type, even one that
        // is not an error, goes to the error branch.
        if (answer.getQuestionType() == question.getQuestionType()) {
            question.setAnswer(answer.getData());
            question.setError(false);
            // The move from the queue to the sent list happens in one qLocker hold, so the run
            // loop never picks the question again.
            qLocker.lock();
            try {
                questionSentBuffer.AddQuestion(question);
                questionBuffer.RemoveQuestion(question.getId());
            } finally {
                qLocker.unlock();
            }
            // Listeners are told outside qLocker, after the buffers have changed.
            question.InformAboutAnswer();
            Global.setKoiosConnection(true);
            prNotifyHandlers(MessageType.COMMUNICATION_SUCCESSFULL, null);
        } else {
            // For an answer that is not an error frame this is 0, so it is reported as another
            // error with code 0.
            int errorCode = prErrorCode(answer);
            Log.e(TAG, "Error frame " + answer.getQuestionType() + ", code " + errorCode);
            // An unreadable answer or a refused plain frame means the settings do not fit the server
            if (answer.getQuestionType() == QuestionType.XmlError) {
                Global.setKoiosConnection(false);
                prReportError(MessageType.COMMUNICATION_ERROR, null);
            } else if (errorCode == ErrorCode.UnencryptedCommunicationNotAllowed) {
                Global.setKoiosConnection(false);
                prReportError(MessageType.COMMUNICATION_ERROR_CHECK_CONFIG, null);
            } else if (errorCode == ErrorCode.UserNotAuthenticated) {
                prReportError(MessageType.COMMUNICATION_ERROR_CHECK_PASSWORD, null);
            } else {
                prReportError(MessageType.COMMUNICATION_ERROR_OTHER_ERROR, Integer.valueOf(errorCode));
            }
            prFailed(question, "ErrorCode: " + errorCode);
        }
    }

    /**
     * After a failed try: the error is shown in the list of questions to send, and after every
     * third try a kept question (551, 602, 604) waits a minute, while any other is dropped and its
     * listeners are told of the error.
     */
    private void prFailed(Question question, String errorMessage) {
        qLocker.lock();
        try {
            if (errorMessage != null)
                questionBuffer.SetError(question.getId(), errorMessage);
            // Before the third try nothing more happens; the question stays queued and is tried
            // again.
            if (!question.is3TimesToSend())
                return;
            if (question.canRemoveQuestion())
                questionBuffer.RemoveQuestion(question.getId());
            else
                questionBuffer.Delay(question.getId());
        } finally {
            qLocker.unlock();
        }
        // Only dropped questions are answered with an error; setError comes first so listeners see
        // it.
        if (question.canRemoveQuestion()) {
            question.setError(true);
            question.InformAboutAnswer();
        }
    }

    private void prResetSession() {
        ticket = new byte[0];
        rijndaelKey = null;
    }

    /**
     * Asks for a ticket and the first IV of the chain. After KEY_EXCHANGE_ERROR_REPORT_AFTER_TRIES
     * failures the handlers are told to check the configuration.
     */
    private boolean prKeyExchange() throws IOException {
        // The key exchange itself always goes unencrypted, with the agency name and agent id in
        // CDATA so any characters in them pass through the XML.
        Frame answer = prExchange(QuestionType.KeyExchange, "<AgencyName><![CDATA[" + Global.AppSettings.AgencyName
                + "]]></AgencyName><AgentId><![CDATA[" + Global.AppSettings.AgentId + "]]></AgentId>", false);
        if (answer.getQuestionType() == QuestionType.KeyExchange) {
            XmlDomParser parser = new XmlDomParser("");
            if (parser.ReadFromString("<d>" + answer.getData() + "</d>")) {
                NodeList nodes = parser.getXmlDoc().getDocumentElement().getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    // The node name is matched ignoring case; when several IV nodes come, the last
                    // one wins.
                    if (nodes.item(i).getNodeName().equalsIgnoreCase("IV"))
                        rijndaelKey = Base64.decode(nodes.item(i).getTextContent(), Base64.DEFAULT);
                }
            }
        }
        // Sixteen bytes, the AES block size; anything else, or no IV, counts as a failure.
        if (rijndaelKey != null && rijndaelKey.length == 16) {
            keyExchangeTries = 0;
            return true;
        }
        // A failed exchange leaves no half-set session, so the next try starts from an empty
        // ticket.
        prResetSession();
        Global.setKoiosConnection(false);
        // Example: the first two failures stay silent, the third and each later one asks for a
        // configuration check, subject to the report interval.
        if (++keyExchangeTries >= KEY_EXCHANGE_ERROR_REPORT_AFTER_TRIES)
            prReportError(MessageType.COMMUNICATION_ERROR_CHECK_CONFIG, null);
        return false;
    }

    /**
     * Sends one frame and returns the answer frame, decoded. The ticket of the answer, if any,
     * becomes the session's ticket.
     */
    private Frame prExchange(int questionType, String data, boolean encrypt) throws IOException {
        Frame frame = new Frame();
        frame.setQuestionType(questionType);
        frame.setTicket(ticket);
        frame.setData(data);
        frame.setCompressed(data.length() > COMPRESS_MIN_SIZE);
        frame.setEncrypted(encrypt);
        // EncodeData returns the chain value to use next, so the field always holds the value
        // after the last frame in either direction.
        rijndaelKey = frame.EncodeData(rijndaelKey);

        Frame answer = new Frame();
        answer.ParseJSON(prPost(frame.ToJSON()));
        // An answer without a ticket keeps the one held, so only a reset clears it.
        if (answer.getTicket() != null && answer.getTicket().length > 0)
            ticket = answer.getTicket();
        // Without data there is nothing to decode and the chain value stays as it was.
        if (answer.getData() != null)
            rijndaelKey = answer.DecodeData(rijndaelKey);
        return answer;
    }

    /**
     * The ErrorCode of an error frame, 0 when there is none.
     */
    private int prErrorCode(Frame answer) {
        if (answer.getQuestionType() != QuestionType.Error)
            return 0;
        XmlDomParser parser = new XmlDomParser("");
        if (parser.ReadFromString("<d>" + answer.getData() + "</d>")) {
            NodeList nodes = parser.getXmlDoc().getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeName().equalsIgnoreCase("ErrorCode"))
                    return Integer.parseInt(nodes.item(i).getTextContent().trim());
            }
        }
        return 0;
    }

    private String prPost(String body) throws IOException {
        UrlConnectionRequest request = new UrlConnectionRequest();
        request.setURL(Global.AppSettings.ConnectionAddress);
        request.Body = body;
        // A null URL here means the address in the settings could not be used; the IOException is
        // handled like a failed exchange.
        if (request.getURL() == null)
            throw new IOException("Wrong address: " + Global.AppSettings.ConnectionAddress);

        HttpURLConnection connection = (HttpURLConnection) request.getURL().openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream output = connection.getOutputStream();
            output.write(request.Body.getBytes(StandardCharsets.UTF_8));
            output.close();
            // Posted once the body is written, before the reply arrives, so the screens can show
            // activity even when the reply never comes.
            prNotifyHandlers(MessageType.COMMUNICATION_FRAME_SENT, null);

            // Any status other than 200 throws, which prSendQuestion treats like a lost
            // connection.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream; the whole body is collected before it is
            // decoded as UTF-8.
            while ((count = input.read(buffer)) > 0) {
                result.write(buffer, 0, count);
            }
            input.close();
            return new String(result.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Disconnect runs on every path, including the throws above, so no connection is left
            // open.
            connection.disconnect();
        }
    }
}
