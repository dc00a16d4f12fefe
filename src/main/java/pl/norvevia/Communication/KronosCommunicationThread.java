package pl.norvevia.Communication;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import pl.norvevia.Common.KronosNETCommunication;
import pl.norvevia.Common.TimeFunctions;
import pl.norvevia.Communication.QuestionBuffer.KronosSignal;
import pl.norvevia.Communication.QuestionBuffer.KronosSignalBuffer;

/**
 * Worker thread that sends queued signals one at a time over a fresh TCP socket. The queue is
 * guarded by qLocker.
 */
public class KronosCommunicationThread extends Thread {

    private static final int BUFFER_LENGTH = 10*1024*1024;
    private static final int COMPRESS_MIN_SIZE = 150;
    private static final String THREAD_NAME = "KOIOS_CONTROL_COMMUNICATION";
    private static final int ERROR_REPORT_INTERVAL = 60;
    private static final int KEY_EXCHANGE_ERROR_REPORT_AFTER_TRIES = 3;
    private static final int CONNECT_TIMEOUT = 15*1000;
    /**
     * Seconds connectServer waits for a reply.
     */
    private static final int READ_TIMEOUT = 10;
    private static final int SOCKET_TIMEOUT = 50;
    private static final String TAG = "KOIOS_CONTROL_COMM";
    private final ArrayList<Handler> eventHandlers = new ArrayList<Handler>();
    private final boolean terminated;
    private final ReentrantLock locker;
    private final ReentrantLock qLocker;
    private final KronosSignalBuffer kronosSignalBuffer;
    private long lastConnectErrorReport;
    private Context context;

    private boolean mRun = false;
    // used to send messages
    private PrintWriter mBufferOut;

    // used to read messages from the server
    private BufferedReader mBufferIn;

    // received message from the server
    private String mServerMessage;




    public KronosCommunicationThread(Context cntx) {
        super(THREAD_NAME);

        context = cntx;
        terminated = false;
        locker = new ReentrantLock();
        qLocker = new ReentrantLock();
        lastConnectErrorReport = 0;
        kronosSignalBuffer = new KronosSignalBuffer();
        kronosSignalBuffer.RecreateFromDB();

    }

    public void prClearEventHandlers() {
        eventHandlers.clear();
    }

    public void prSetEventHandler(Handler h) {
        eventHandlers.add(h);
    }

    /**
     * Sends the message entered by client to the server
     * @param message text entered by client
     */
    public void sendMessage(final String message){
        if (mBufferOut != null) {
            if (!mBufferOut.checkError()) {
                mBufferOut.println(message);
                mBufferOut.flush();
            }
        }
    }

    /**
     * Close the connection and release the members
     */
    public void stopClient(){

        mRun = false;

        if (mBufferOut != null) {
            mBufferOut.flush();
            mBufferOut.close();
        }

        mBufferIn = null;
        mBufferOut = null;
        mServerMessage = null;
    }

    public void ReturnNetworkConnection() {

        qLocker.lock();
        try {
            kronosSignalBuffer.ReturnConnection();
        } finally {
            qLocker.unlock();
        }
    }

    private boolean IsNotTerminated() {
        locker.lock();
        try {
            return !terminated;
        }
        finally {
            locker.unlock();
        }
    }

    private boolean IsRunnable(){
        return Thread.currentThread().getState() == Thread.State.RUNNABLE;
    }

    public void AddKronosSignal(final KronosSignal signal){

        if (signal == null)
            return;

        if (kronosSignalBuffer == null)
            return;

        qLocker.lock();
        try {
            kronosSignalBuffer.Add(signal, true);
        }
        finally {
            qLocker.unlock();
        }
    }


    public void connectServer(KronosSignal signal) {

        // The next send time is moved on before any attempt, so failures and an empty address
        // still delay retries.
        kronosSignalBuffer.UpdateNextSendTime(signal.getId());

        if (KronosNETCommunication.ServerAddress.isEmpty())
            return;
        mRun = true;

        try {
            InetAddress serverAddr = InetAddress.getByName(KronosNETCommunication.ServerAddress);

            Log.e("TCP Client", "C: Connecting...");

            //create a socket to make the connection with the server
            Socket socket = new Socket(serverAddr, KronosNETCommunication.ServerPort);
            socket.setSoTimeout(READ_TIMEOUT * 1000);

            try {

                //send the message to the server
                mBufferOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

                //receive the message which the server sends back
                mBufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                sendMessage(signal.message());

                long before = TimeFunctions.GetUnixNowTime();

                //in this while the client listens for the messages sent by the server
                while (mRun) {
                    mServerMessage = mBufferIn.readLine();
                    if (mServerMessage != null) {
                        // Only an "OK" reply removes the signal; any other reply leaves it queued
                        // for resending.
                        if (mServerMessage.equalsIgnoreCase("OK"))
                            kronosSignalBuffer.Remove(signal.getId());
                        mRun = false;
                        delaySignal(signal);
                    }

                    Thread.sleep(100);
                    long after = TimeFunctions.GetUnixNowTime();
                    // Gives up about 10 seconds after sending, in GetUnixNowTime units. A silent
                    // server ends readLine through the socket's read timeout.
                    if (mRun && after >= READ_TIMEOUT + before) {
                        mRun = false;
                        delaySignal(signal);
                    }
                }
            } catch (SocketTimeoutException e) {
                delaySignal(signal);
            } catch (Exception e) {
                Log.e("TCP", "S: Error", e);
            } finally {
                //the socket must be closed. It is not possible to reconnect to this socket
                // after it is closed, which means a new socket instance has to be created.
                socket.close();
            }

        } catch (Exception e) {
            Log.e("TCP", "C: Error", e);
        }
    }

    /**
     * Pushes the signal back only when is3TimesToSend holds.
     */
    private void delaySignal(KronosSignal signal) {
        if (signal.is3TimesToSend()){
            qLocker.lock();
            try {
                kronosSignalBuffer.Delay(signal.getId());
            }
            finally {
                qLocker.unlock();
            }
        }
    }

    @Override
    public void run() {
        super.run();
        boolean[] isAnySignalInQueue = new boolean[] {true};
        KronosSignal[] signal = new KronosSignal[] {null};

        // Loops until termination. terminated is final and always false, so only the thread state
        // check or an interrupt can end the loop.
        while (IsRunnable() && IsNotTerminated()) {
            try {
                signal[0] = null;
                qLocker.lock();
                try {
                    isAnySignalInQueue[0] = kronosSignalBuffer.IsAnySignalToSend();
                }
                finally {
                    qLocker.unlock();
                }

                if (isAnySignalInQueue[0]) {
                    qLocker.lock();
                    try {
                        signal[0] = kronosSignalBuffer.GetNext();
                    }
                    finally {
                        qLocker.unlock();
                    }
                }

                if (signal[0] != null){
                    connectServer(signal[0]);
                    signal[0] = null;
                }
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof InterruptedException) return;
                try {
                    // Backs off after any error so that failures do not spin the loop.
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    Log.e(TAG, "SocketException", e1);
                }
            }
        }
    }
}
