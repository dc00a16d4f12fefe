/*
 * Each test starts a StandInServer, points the serverAddress preference at it and runs a real
 * CommunicationThread, whose Handler messages are collected in messages and whose listener
 * callbacks are collected in answers. Assertions poll through await, which also idles the main
 * looper so the thread's posted messages are delivered. The server records the question types it
 * received and the inspections it saved, so the tests check both what the app got back and what it
 * sent. tearDown stops the thread before the server and resets the static password and connection
 * flag.
 */
package pl.norvevia.Communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.PointControlsBuffer.PointControl;
import pl.norvevia.Communication.QuestionBuffer.IAnswerListener;
import pl.norvevia.koios.koiosInspectionsPl.db.DBHelper;
import standin.server.StandInServer;

/**
 * The app's CommunicationThread against the stand-in server on loopback: answers reach the
 * listeners (plain and encrypted), error frames and timeouts are reported, a droppable question is
 * dropped after its tries while an inspection is kept, retried and survives a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationThreadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final StandInServer server = new StandInServer();
    private final List<Integer> messages = new ArrayList<>();
    /**
     * The listener runs off the test thread while the test reads the list, hence the copy-on-write
     * list.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();   // "type error answer"
    private final IAnswerListener listener = (id, type, answer, error) -> answers.add(type + " " + error + " " + answer);
    private CommunicationThread thread;

    @Before
    public void setUp() throws Exception {
        server.start(0, 0);
        Global.dataSource = new DBHelper(context);
        // Written with commit before any thread starts, because the thread reads the address and
        // agency from the default preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverAddress", server.getBaseUrl() + "koios").putString("agencyName", "DEMO").commit();
        // An empty key gives plain frames; the helper also reloads Global.AppSettings so a changed
        // key takes effect.
        setEncryptionKey("");
    }

    @After
    public void tearDown() throws Exception {
        stopThread();
        server.stop();
        Global.Password = null;
        Global.setKoiosConnection(true);
    }

    private void setEncryptionKey(String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("encryptionKey", key).commit();
        Global.AppSettings.prLoadSettings(context, false);
    }

    private void startThread() throws Exception {
        // A new instance is built each time because a Java Thread cannot be started twice, and the
        // old one is stopped first so only one talks to the server.
        stopThread();
        thread = new CommunicationThread(context);
        thread.prSetEventHandler(new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)));
        thread.start();
    }

    private void stopThread() throws Exception {
        if (thread != null) {
            thread.interrupt();
            // Waits at most 10 s; a thread still running after that is left behind.
            thread.join(10000);
        }
    }

    private void await(String what, BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to 20 s, then fails with the description.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Messages posted from the communication thread to the main looper are delivered only
            // when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        fail("Timed out waiting for " + what);
    }

    private int count(int message) {
        int n = 0;
        for (int m : messages) if (m == message) n++;
        return n;
    }

    @Test
    public void answerReachesListenerPlainAndEncrypted() throws Exception {
        startThread();
        thread.AddQuestion(QuestionFactory.CreateQuestionFramePassReminder("jan@demo.example", listener), false);
        await("plain answer", () -> answers.size() == 1);
        // The entry reads type 607, error false, then the server's result XML.
        assertEquals("607 false <Result>True</Result>", answers.get(0));
        assertEquals(Arrays.asList(607), server.getData().questionTypes());

        // The server now refuses plain frames, so an answer proves the frame was encrypted
        server.setEncryptionPassword("tajne");
        // Disconnect, then reloading the key, then CommunicationStart makes the next connection
        // use the new key.
        thread.Disconnect();
        setEncryptionKey("tajne");
        thread.CommunicationStart();
        thread.AddQuestion(QuestionFactory.CreateQuestionFramePassReminder("jan@demo.example", listener), false);
        await("encrypted answer", () -> answers.size() == 2);
        assertEquals("607 false <Result>True</Result>", answers.get(1));
        // The list keeps the first 607 and adds the 520 exchange sent before the encrypted 607.
        assertEquals(Arrays.asList(607, 520, 607), server.getData().questionTypes());
        // Checked as a lower bound, not an exact count.
        assertTrue(count(MessageType.COMMUNICATION_SUCCESSFULL) >= 2);
    }

    @Test
    public void errorFramesAreReportedAndTheQuestionKept() throws Exception {
        // The server now wants encryption while the app still has the empty key, so the plain
        // frame is refused.
        server.setEncryptionPassword("tajne");
        startThread();
        thread.AddQuestion(QuestionFactory.CreateQuestionFramePassReminder("jan@demo.example", listener), false);
        await("check configuration", () -> count(MessageType.COMMUNICATION_ERROR_CHECK_CONFIG) == 1);
        // A refused question stays in the buffer instead of being dropped.
        assertTrue(thread.getQuestionBuffer().IsAnyQuestionToSend());

        // A wrong password: the server cannot decrypt, the app makes a new key exchange once
        setEncryptionKey("inne");
        // startThread builds a new thread, which reads the key just set.
        startThread();
        thread.AddQuestion(QuestionFactory.CreateQuestionFramePassReminder("jan@demo.example", listener), false);
        await("other error", () -> count(MessageType.COMMUNICATION_ERROR_OTHER_ERROR) == 1);
        // After the first phase's 607, the new thread sends 520 and 607, fails to be decrypted,
        // exchanges once more with 520 and 607, and only then reports the error.
        assertEquals(Arrays.asList(607, 520, 607, 520, 607), server.getData().questionTypes());
        assertTrue(thread.getQuestionBuffer().IsAnyQuestionToSend());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void afterTimeoutsReminderIsDroppedInspectionKeptAndRetried() throws Exception {
        // With the server failing, each try ends in a timeout.
        server.setFailing(true);
        startThread();
        thread.AddQuestion(QuestionFactory.CreateQuestionFramePassReminder("jan@demo.example", listener), false);
        thread.AddQuestion(QuestionFactory.CreateQuestionFrameSaveControl(new PointControl(), listener), false);
        // Six timeouts are three tries for each of the two questions.
        await("three timeouts of both", () -> count(MessageType.COMMUNICATION_TIMEOUT) == 6);
        // A short pause lets a late listener call arrive before answers is checked.
        Thread.sleep(200);
        // Only the reminder is reported, with error true and a null answer; the save-control
        // question gets no callback and stays queued.
        assertEquals(Arrays.asList("607 true null"), answers);
        assertEquals(1, thread.QuestionCountInspectionIncident());

        // The inspection now waits a minute, unless the network comes back
        server.setFailing(false);
        // The kept inspection goes out now instead of after its wait.
        thread.ReturnNetworkConnection();
        await("inspection saved", () -> answers.size() == 2);
        // 551 is the save-control type, and the server's answer carries the record ID 1.
        assertTrue(answers.get(1).startsWith("551 false <Result>True</Result><ID>1</ID>"));
        assertEquals(0, thread.QuestionCountInspectionIncident());
        // Once answered, the question leaves the inspection count and moves into the sent buffer.
        assertEquals(1, thread.getQuestionSentBuffer().Count());
    }

    @Test
    public void savedInspectionSurvivesRestart() throws Exception {
        server.setFailing(true);
        startThread();
        // The second argument is true here, and the restart below relies on a new thread finding
        // this question again.
        thread.AddQuestion(QuestionFactory.CreateQuestionFrameSaveControl(new PointControl(), listener), true);
        await("timeout", () -> count(MessageType.COMMUNICATION_TIMEOUT) == 1);
        // Stopped after the first timeout, so the question is still unsent.
        stopThread();

        server.setFailing(false);
        startThread();
        // Asserted right after start, with the old thread gone, so the new thread has already
        // taken the question from the database.
        assertEquals(1, thread.QuestionCountInspectionIncident());
        await("inspection saved", () -> server.getData().inspections().size() == 1
                && thread.getQuestionSentBuffer().Count() == 1 && thread.QuestionCountInspectionIncident() == 0);
        // After sending, the questions table is empty and the sent table holds one row.
        assertTrue(Global.dataSource.QuestionsGetAll().isEmpty());
        assertEquals(1, Global.dataSource.QuestionSentGetAll().size());
    }
}
