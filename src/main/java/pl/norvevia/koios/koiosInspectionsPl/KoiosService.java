/*
 * Runs in the background for the whole session, tracking GPS position, scanning for beacons,
 * polling the server and logging the user out after inactivity. onCreate starts a foreground
 * notification, a wake lock, three timers, a GPS listener and two receivers. The main timer checks
 * connectivity, asks for the last sync date and fetches the inspection schedule. The beacon timer
 * creates the BeaconListener when first needed and turns finished beacon visits into saved
 * inspections. Replies come back through Answer, Retrofit callbacks and broadcasts, and most
 * shared state lives in Global, which the rest of the app reads too.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.altbeacon.beacon.BeaconConsumer;

import pl.norvevia.Common.BeaconListener;
import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.GpsListener;
import pl.norvevia.Common.PatrolMode;
import pl.norvevia.Common.PatrolModeBeaconDataItem;
import pl.norvevia.Common.PointControlsBuffer.PointControl;
import pl.norvevia.Common.ReceiverConst;
import pl.norvevia.Common.SystemLogEvents;
import pl.norvevia.Common.TimeFunctions;
import pl.norvevia.Common.UserActivity;
import pl.norvevia.Communication.QuestionBuffer.IAnswerListener;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionFactory;
import pl.norvevia.Communication.QuestionType;
import pl.norvevia.Data.Const;
import pl.norvevia.Data.InspectionsSchedule;
import pl.norvevia.Data.PointType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KoiosService extends Service implements BeaconConsumer, IAnswerListener {
    /**
     * Notification ID passed to startForeground in onCreate; notifyMake posts its own
     * notifications under the IDs its callers pass.
     */
    private static final int ID_SERVICE = 101;

    private final int CONTROL_REFRESH_INTERVAL = 15;
    /**
     * Minimum gap in seconds between last-sync-date requests, compared with
     * TimeFunctions.GetUnixNowTime; after a request at 1000 the next may go at 1300 or later.
     */
    private final int GET_SYNC_DATE_REFRESH_INTERVAL = 300;

    /**
     * Static, so each onCreate replaces the previous instances; onDestroy cancels through these
     * references.
     */
    private static Timer FTimer;
    private static Timer TimerBeacon;
    private static Timer TimerUserActivity;

    /**
     * Partial wake lock taken in onCreate and held until releaseWakeLock, so the timers keep
     * running with the screen off.
     */
    private PowerManager.WakeLock m_wakeLock;
    /**
     * Created and acquired on the first onStartCommand, and released in onDestroy.
     */
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Updated by networkStateReceiver; prCheckWifiOnline uses its own local variable of the same
     * name rather than this field.
     */
    private boolean isOnline;

    /**
     * Stays null until the beacon timer creates it with BeaconOnMain set, so every use checks for
     * null first.
     */
    private BeaconListener mBTListener;
    /**
     * Set to this in onCreate so the timer's anonymous classes can hand the service to the
     * BeaconListener as its consumer and context.
     */
    private BeaconConsumer beaconConsumer;
    private Context context;

    /**
     * Last notification built by notifyMake together with its ID; they are given to the
     * BeaconListener, and are null and 0 until notifyMake first runs.
     */
    private Notification notificationForeground;
    private int notifyIDForeground;
    int iGps = 0;

    private CustomResources customResources;

    /**
     * The reply may arrive off the main thread, so handling is posted to the main looper. Only
     * frame 665 is handled: the raw reply is wrapped in <d> tags before it is parsed, and every
     * other frame ID is ignored.
     */
    @Override
    public void Answer(UUID questionID, int frameID, String reply, boolean isError) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                switch (frameID) {
                    case QuestionType.AndroGetLastSyncDate:
                        AnalyseFrame_GetLastSyncDate("<d>" + reply + "</d>");
                        break;
                }
            }
        });
    }

    /**
     * Acts only when the parsed frame says the database needs updating. In manual mode it asks the
     * user through a notification; in automatic mode it sets Global.NeedSyncDatabase and
     * broadcasts DB_SYNC so another component starts the sync.
     */
    private void AnalyseFrame_GetLastSyncDate(String frame) {
        if (QuestionFactory.AnalyseFrame_IsDBToUpdate(frame)) {
            if (!Global.AppSettings.AutomaticSyncDatabase) {
                notifyDbSync();
            } else {
                Global.NeedSyncDatabase = true;
                Intent intent = new Intent("DB_SYNC");
                getApplicationContext().sendBroadcast(intent);
            }
        }
    }

    /**
     * A count of zero or less removes the launcher badge instead of showing 0.
     */
    private void prUpdateBadge(int count) {
        if (count > 0)
            ShortcutBadger.applyCount(this, count);
        else
            ShortcutBadger.removeCount(this);
    }


    /**
     * Runs once the beacon service connects after bind(beaconConsumer). Ranging starts only after
     * the listener is bound, which is why both steps live in this callback.
     */
    @Override
    public void onBeaconServiceConnect() {
        if (mBTListener != null)
            mBTListener.bind(this);

        if (mBTListener != null) {
            mBTListener.prStartBeaconRanging(null);
        }
    }

    /**
     * Lets local clients that bind to the service get this service instance directly.
     */
    class KronosServiceBinder extends Binder {
        KoiosService getService() {
            return KoiosService.this;
        }
    }

    private final IBinder mBinder = new KronosServiceBinder();
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    private GpsListener mGgsListener;

    /**
     * Accepts a fix only when the accuracy filter is 0 or the fix beats Global.GpsAccuracy. Unless
     * isForce is set, a fix is dropped when twice its distance from the last stored one is below
     * its accuracy: a 4 m move with 10 m accuracy gives 8 < 10 and is dropped, while a 6 m move
     * gives 12 and is kept. Forced calls skip this distance check, so a last known location always
     * replaces the stored one.
     */
    private void prUpdateLocation(Location location, boolean isForce) {
        if (location != null) {
            if ((Global.GpsAccuracy == 0) || (location.getAccuracy() < Global.GpsAccuracy)) {
                boolean update = true;
                if (Global.LastGPSLocation != null && isForce == false) {
                    float distance = (Global.LastGPSLocation.distanceTo(location)) * 2;
                    if (distance < location.getAccuracy() && distance < location.getAccuracy()) {
                        update = false;
                    }
                }

                Log.v("PROVIDER_KOIOS", "updatePosition: " + update);
                if (update) {
                    // The distance is measured before the stored location is overwritten, so it
                    // shows how far the position moved since the previous accepted fix.
                    float distance = (Global.LastGPSLocation != null)
                            ? Global.LastGPSLocation.distanceTo(location) : 0.f;

                    Global.LastGPSLocation = location;
                    Global.LastGPSLocationTime = System.currentTimeMillis();
                    // GPSList is newest-first; removing index 10 after each insert keeps at most
                    // ten entries.
                    Global.GPSList.add(0, "D: "+ distance + " A: " + Global.LastGPSLocation.getAccuracy() + " - " +
                            TimeFunctions.convertDateTime(Global.LastGPSLocationTime));

                    if (Global.GPSList.size() > 10) Global.GPSList.remove(10);

                    // Tells listening screens that Global.LastGPSLocation has changed.
                    Intent intent = new Intent(ReceiverConst.GPS_REFRESH);
                    sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Unix seconds of the last requests; starting at 0 lets the first eligible timer tick send
     * both requests at once.
     */
    private long lastGetSyncDate = 0;
    private long lastGetInspections = 0;

    //Admin - sprawdza czy są nowe aktualizacje dla użytkownika
    private void getLastSyncDate() {
        //synchronizacja
        if (Global.User.userLogged && Global.IsLogged) {
            // The request goes out only when the user is logged in, there is a connection and
            // SyncDate is positive.
            if (Global.HasConnection()) {
                if (Global.AppSettings.SyncDate > 0) {
                    if (lastGetSyncDate + GET_SYNC_DATE_REFRESH_INTERVAL <= TimeFunctions.GetUnixNowTime()) {
                        Question question = QuestionFactory.CreateQuestionFrameGetLastSyncDate(this);
                        AddQuestionToBuffer(question, false);
                        // The timestamp is set when the question is queued, not when it is
                        // answered, so a lost reply waits out the full interval before a retry.
                        lastGetSyncDate = TimeFunctions.GetUnixNowTime();
                    }
                }
            }
        }
    }

    /**
     * Runs only when CheckConnecionUnavailable is on. Wi-Fi is checked first, then mobile, and the
     * alarm tone plays when neither is connected; because the main timer calls this every tick,
     * the tone repeats each TimerInterval while the device stays offline.
     */
    private void prCheckWifiOnline() {
        if (Global.AppSettings.CheckConnecionUnavailable) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                boolean isOnline = false;

                if (mWifi != null && mWifi.isConnected()) {
                    isOnline = true;
                }
                if (!isOnline) {
                    if (mobile != null && mobile.isConnected()) {
                        isOnline = true;
                    }
                }
                if (!isOnline) {
                    prBeepNoConnection();
                }
            }
        }
    }


    private void prBeepNoConnection() {
        // A new ToneGenerator at volume 100 on the alarm stream is made for each beep; the tone
        // lasts 1500 ms, and the generator is released when it ends.
        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        toneG.startTone(86, 1500);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                toneG.release();
            }
        }, 1500);
    }

    //================================ BUTTON ============================================
    private WindowManager mWindowManager;
    /**
     * The overlay view and its layout params are changed in place by the touch listener while
     * dragging.
     */
    private View mAlertBtnView;
    private WindowManager.LayoutParams params;

    /**
     * Adds a draggable floating button over other apps. The window type depends on the API level,
     * and onCreate calls this only when canDrawOverlays is set. FLAG_NOT_FOCUSABLE keeps key input
     * with whatever app is in front.
     */
    private void fnInitAlertBtn() {
        mAlertBtnView = LayoutInflater.from(this).inflate(R.layout.layout_alert_btn, null);

        //Specify the view position
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            //noinspection deprecation
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        //Initially view will be added to top-left corner
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        // With TOP|START gravity, x and y are offsets from the top-left corner, so the button
        // starts at the left edge 100 px down.
        params.y = 100;

        //Add the view to the window
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (mWindowManager != null) {
            mWindowManager.addView(mAlertBtnView, params);
        }

        //Drag and move floating view using user's touch action.
        final CircleImageView chatHeadImage = (CircleImageView) mAlertBtnView.findViewById(R.id.alert_btn);
        // lastAction tells a tap from a drag. Only a MOVE that really shifts the button sets it to
        // MOVE, so an UP that follows a still DOWN counts as a tap.
        chatHeadImage.setOnTouchListener(new View.OnTouchListener() {
            private int lastAction;
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Saves the button position and raw finger position as the base for later
                        // MOVE deltas, and shows the pressed image.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        lastAction = event.getAction();
                        chatHeadImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_btn_off));
                        return true;
                    case MotionEvent.ACTION_UP:
                        // On a tap, a user with incident access gets a new incident even if
                        // inspection access is also granted; a user with neither access gets no
                        // action. Without a login, only a toast appears.
                        if (lastAction == MotionEvent.ACTION_DOWN) {
                            if (Global.User.userLogged) {
                                if (Global.User.AccessInc) {
                                    prNewIncident();
                                } else if (Global.User.AccessInsp) {
                                    prNewInspection();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.alert_btn_log_in_msg), Toast.LENGTH_SHORT).show();
                            }

                        }
                        lastAction = event.getAction();

                        chatHeadImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_btn));
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        //Calculate the X and Y coordinates of the view.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        //Update the layout with new X & Y coordinates
                        mWindowManager.updateViewLayout(mAlertBtnView, params);

                        // Zero-offset MOVE events, such as small jitter, leave lastAction as DOWN,
                        // so the tap still fires on release.
                        if (params.x != initialX || params.y != initialY) {
                            lastAction = event.getAction();
                        }
                        return true;
                }
                return false;
            }
        });
    }

    private void prNewIncident() {
        // The broadcast is handled elsewhere in the app; the service itself only announces the
        // tap.
        Intent intent = new Intent("NEW_INCIDENT");
        sendBroadcast(intent);
    }

    private void prNewInspection() {
        Intent intent = new Intent("NEW_INSPECTION");
        sendBroadcast(intent);
    }

    //================================ BUTTON ============================================

    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock() {
        // Any lock already held is released first, so repeated calls never stack locks. The new
        // one is acquired with no timeout and is freed only by releaseWakeLock.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        releaseWakeLock();
        if (powerManager != null) {
            m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "koiosMobile:wake_lock");
            m_wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        // The reference is cleared only when the lock was held; a lock that is not held keeps its
        // reference.
        if (m_wakeLock != null && m_wakeLock.isHeld()) {
            m_wakeLock.release();
            m_wakeLock = null;
        }
    }

    /**
     * A null question, or a communication service that is not set up yet, is silently dropped.
     */
    private void AddQuestionToBuffer(Question q, boolean isSaving) {
        if (q != null) {
            if (Global.communicationService != null) {
                Global.communicationService.AddQuestion(q, isSaving);
            }
        }
    }

    /**
     * Tone and vibration are enabled separately by settings. The waveform alternates off and on
     * durations in ms, starting with an off period, and -1 means play once. The entry pattern is
     * longer than the leave pattern so the two events feel different.
     */
    private void prBeepBeaconEnter() {
        if (Global.AppSettings.BeepBeaconEnter) {
            final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            toneG.startTone(41, 1500);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    toneG.release();
                }
            }, 1500);
        }
        if (Global.AppSettings.VibrateBeaconEnter) {
            long[] pattern = {60, 120, 180, 240, 300, 360};
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= 26) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                } else {
                    vibrator.vibrate(pattern, -1);
                }
            }
        }

    }

    private void prBeepBeaconLeave() {
        if (Global.AppSettings.BeepBeaconLeave) {
            final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            toneG.startTone(98, 1500);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    toneG.release();
                }
            }, 1500);
        }
        // The leave pattern has three entries, against six for entry, so it ends after one short
        // buzz.
        if (Global.AppSettings.VibrateBeaconLeave) {
            long[] pattern = {60, 120, 180};
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= 26) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                } else {
                    vibrator.vibrate(pattern, -1);
                }
            }
        }
    }

    /**
     * Used only on API 26 and later. The importance is changed to IMPORTANCE_NONE before the
     * channel is registered, so that is the importance the system records for the foreground
     * channel.
     */
    @TargetApi(26)
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "koios_mobile_channelid";
        String channelName = "KOIOS Mobile Service";
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        customResources = CustomResources.getInstance(this);

        // On API 26 and later, the service is promoted to foreground with a low-priority ongoing
        // notification; on older versions it runs without startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? createNotificationChannel(notificationManager) : "";
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
                Notification notification =
                        notificationBuilder.setOngoing(true)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(getString(R.string.background_notification))
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setPriority(NotificationCompat.PRIORITY_MIN)
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .build();
                startForeground(ID_SERVICE, notification);
            }
        }

        // Set before the timers start, because the beacon timer task reads these fields on its
        // first run.
        context = this;
        beaconConsumer = this;
        // Takes the first network state here; after that, networkStateReceiver keeps it current.
        isOnline = checkNetworkConnection();

        if (Global.AppSettings.ShowAlarmBtn && Global.AppSettings.canDrawOverlays)
            fnInitAlertBtn();

        //Zapobiega rozłączeniu się WiFi gdy jest wygaszony ekran
        Settings.System.putInt(getContentResolver(),
                Settings.System.WIFI_SLEEP_POLICY,
                Settings.System.WIFI_SLEEP_POLICY_NEVER);

        // Order matters: the wake lock is held before the timers are scheduled, so the first ticks
        // already run with the CPU kept awake.
        acquireWakeLock();
        FTimer = new Timer();
        // The main task starts at once and repeats every Global.TimerInterval ms.
        FTimer.scheduleAtFixedRate(new TimeTask(), 0, Global.TimerInterval);

        TimerBeacon = new Timer();
        // The beacon task runs every second, which also paces the retries to create the
        // BeaconListener.
        TimerBeacon.scheduleAtFixedRate(new TimerTaskBeacon(), 0, 1000);

        TimerUserActivity = new Timer();
        // The inactivity check waits 5 s, then runs every 5 s.
        TimerUserActivity.scheduleAtFixedRate(new TimerTaskUserActivity(), 5000, 5000);

        // This receiver starts or stops GPS updates when the provider is switched on or off.
        IntentFilter intentFilter = new IntentFilter(Global.GPSListenerAction);
        registerReceiver(broadcastReceiver, intentFilter);

        mGgsListener = new GpsListener(this, new GpsListener.GpsListenerCallbackInterface() {
            @Override
            public void onUpdateLocation(Location location) {
                prUpdateLocation(location, false);
            }
        });
        mGgsListener.startLocationUpdates();
        // Forcing the last known fix fills Global.LastGPSLocation right away, without waiting for
        // a new fix.
        prUpdateLocation(mGgsListener.getLastKnownLocation(), true);

        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Looks the ID up first among employees, giving "surname first name", then among posts, giving
     * the post name. If both fail it returns the ID itself; each cursor is closed before the next
     * lookup.
     */
    private String getPosterunekPracownikNazwa(String id) {
        String nazwa = "";
        Cursor c = Global.dataSource.get_pracownicy_digitalId(id);
        if (c.moveToFirst()) {
            nazwa = c.getString(c.getColumnIndex("nazwisko")) + " " + c.getString(c.getColumnIndex("imie"));
        }
        if (!c.isClosed()) c.close();
        if (nazwa.isEmpty()) {
            c = Global.dataSource.get_posterunek_digitalId(id);
            if (c.moveToFirst()) {
                nazwa = c.getString(c.getColumnIndex("nazwa"));
            }
            if (!c.isClosed()) c.close();
        }
        if (nazwa.isEmpty()) nazwa = id;
        return nazwa;
    }

    /**
     * For typeId 99 the digital ID is parsed as the numeric point ID, which throws on non-numeric
     * text; other types look up the post. If no post is found, the post of the employee with that
     * digital ID is used. The result is -1 when nothing is found, when the ID is the user's own
     * post, or when the user lacks inspection access; for example, a lookup giving 12 for a user
     * whose post is 12 returns -1.
     */
    public int getPointId(int typeId, String digitalId) {
        int id = typeId == PointType.ID
                ? Integer.parseInt(digitalId)
                : Global.dataSource.get_posterunek_id_by_digitalid(digitalId);
        if (id <= 0) {
            Cursor cursor = Global.dataSource.get_pracownicy_digitalId(digitalId);
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("idPosterunku"));
            }

            if (!cursor.isClosed()) cursor.close();
        }
        return id > 0 && id != Global.User.idPosterunku && Global.User.AccessInsp ? id : -1;
    }

    /**
     * Builds an inspection for one finished beacon visit in the shared Global.CurrentInspection
     * slot, falling back to the user's own post when getPointId gives -1. The inspection is saved
     * and logged only when a patrol scheme is selected, that is when KindScheme is not -1.
     */
    private void makeInspectionFromBeacon(String digitalId, long ShowTime, long LeaveTime, long Battery) {
        String nazwa = getPosterunekPracownikNazwa(digitalId);
        int idControlPoint = getPointId(1, digitalId);
        idControlPoint = idControlPoint != -1 ? idControlPoint : Global.User.idPosterunku;

        Global.CurrentInspection = new PointControl();
        Global.CurrentInspection.fnInitByPoint(idControlPoint);
        if (PatrolMode.KindScheme != -1) {
            Global.CurrentInspection.prLoadScheme(PatrolMode.KindScheme);
            Calendar now = Calendar.getInstance();
            Global.CurrentInspection.InspectionStartTime = Global.dateTimeFormat.format(now.getTime());
            Global.CurrentInspection.InspectionStartTimeUTC = Global.dateTimeFormatUTC.format(now.getTime());

            String sLog = getString(R.string.log_point) + Global.CurrentInspection.getAccountName() + "<br>" +
                    customResources.logInspection + Global.CurrentInspection.getName();
            // The same log text is written with kind 501 before the save and with kind 504 after
            // it is queued.
            prSystemLog(SystemLogEvents.MOBILE_INSPECTION_NEW, sLog);

            Global.CurrentInspection.makePatrolModeInspection(nazwa, ShowTime, LeaveTime, Battery);

            // Queued with isSaving set, so the control is saved through the communication service
            // rather than sent only once.
            UserActivity.sendingInspection(Global.CurrentInspection);
            Question question = QuestionFactory.CreateQuestionFrameSaveControl(Global.CurrentInspection, Global.mainHandler);
            Global.communicationService.AddQuestion(question, true);

            prSystemLog(SystemLogEvents.MOBILE_INSPECTION_SAVE, sLog);

            // The slot is cleared so the next beacon visit, or another screen, starts from a fresh
            // inspection.
            Global.CurrentInspection = null;
        }
    }

    /**
     * Counts a network that is still connecting as online, so a connection being set up already
     * counts.
     */
    private boolean checkNetworkConnection() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;

        if (connManager != null) {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                isConnected = true;
            }
        }
        return isConnected;
    }

    /**
     * Releases the wake lock first, then cancels timers, stops GPS, removes the overlay and
     * unregisters the GPS and network receivers before calling super.
     */
    @Override
    public void onDestroy() {
        releaseWakeLock();
        if (FTimer != null) FTimer.cancel();
        if (TimerBeacon != null) TimerBeacon.cancel();
        if (TimerUserActivity != null) TimerUserActivity.cancel();
        if (wifiLock != null) wifiLock.release();

        if (mGgsListener != null) {
            mGgsListener.stopLocationUpdates();
        }

        // The overlay exists only when fnInitAlertBtn ran, so it is removed only in that case.
        if (mAlertBtnView != null) {
            mWindowManager.removeView(mAlertBtnView);
        }

        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(networkStateReceiver);

        super.onDestroy();
    }


    /**
     * The first start command creates and acquires a full Wi-Fi lock; later ones keep it.
     * START_NOT_STICKY means the system does not recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null && wifiLock == null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "WatchPresenterLock");
            if (wifiLock != null)
                wifiLock.acquire();
        }
        return START_NOT_STICKY;
    }

    /**
     * An ID of 0 gets a time-based ID, so each such call makes a separate notification; any other
     * ID replaces the earlier one with that ID. The channel ID is "KOIOS_" plus the passed ID, so
     * each caller ID has its own channel. On API 26 and later, lights, vibration and sound are set
     * on the channel; older versions play the sound directly. The result is stored and given to
     * the BeaconListener.
     */
    private void notifyMake(String title, String msg, int notifyID, boolean sound, boolean vibration) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notifyIDForeground = notifyID;
        // Casting milliseconds to int keeps only the low 32 bits, which still differ from call to
        // call.
        if (notifyID == 0) notifyIDForeground = (int) System.currentTimeMillis();
        String noti_channel_ID = "KOIOS_" + notifyID;

        PendingIntent resultPendingIntent = null;

        NotificationCompat.Builder builder_noti = new NotificationCompat.Builder(this, noti_channel_ID)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.icon);

        // Tapping the notification opens Main.
        resultPendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, Main.class),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder_noti.setContentIntent(resultPendingIntent);

        // Android uses a channel's sound and vibration settings only when the channel is first
        // created, so later calls with the same ID keep the first settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android O Oreo 26
            String CHANNEL_ID = noti_channel_ID;
            String CHANNEL_NAME = "koios_channel";
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            builder_noti.setLights(Color.RED, 1000, 1000);
            if (vibration) {
                notificationChannel.enableVibration(true);
                long[] pattern = {0, 400, 250, 400};
                builder_noti.setVibrate(pattern);
            }
            if (sound) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                Uri soundUri = Uri.parse("android.resource://"
                        + getApplicationContext().getPackageName() + "/" + R.raw.newinspection);
                notificationChannel.setSound(soundUri, attributes);
            }
            builder_noti.setChannelId(CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            builder_noti.setLights(Color.RED, 1000, 1000);
            if (vibration) {
                long[] pattern = {0, 400, 250, 400};
                builder_noti.setVibrate(pattern);
            }
            if (sound) {
                try {
                    Uri soundUri = Uri.parse("android.resource://"
                            + getPackageName() + "/" + R.raw.newinspection);
                    RingtoneManager.getRingtone(getApplicationContext(), soundUri).play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        notificationForeground = builder_noti.build();

        if (notificationManager != null) {
            notificationManager.notify(notifyIDForeground, notificationForeground);
        }

        if (mBTListener != null)
            mBTListener.setNotification(notificationForeground, notifyIDForeground);
    }

    private void notifyDbSync() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses a fixed ID, so a repeated prompt replaces the earlier one instead of stacking.
        int id = Const.NotificationDbSync;
        String noti_channel_ID = "KOIOS_" + id;

        // "No" goes to NotificationReceiver as a broadcast and "Yes" opens DbSyncActivity; both
        // carry the notification ID so the receiver can dismiss it.
        Intent no = new Intent(this, NotificationReceiver.class);
        no.putExtra("Id", id);
        PendingIntent pNo = PendingIntent.getBroadcast(this, 0, no, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent y = new Intent(this, DbSyncActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a DbSyncActivity already on top instead of stacking a
        // second one.
        y.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        y.putExtra("Id", id);
        PendingIntent pYes = PendingIntent.getActivity(this, 0, y, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder_noti = new NotificationCompat.Builder(this, noti_channel_ID)
                .setContentTitle(getResources().getString(R.string.database_update))
                .setContentText(getResources().getString(R.string.questionDbSync))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.icon)
                .addAction(0, getResources().getString(R.string.yes), pYes)
                .addAction(0, getResources().getString(R.string.no), pNo);

        PendingIntent resultPendingIntent = null;
        resultPendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, Main.class),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder_noti.setContentIntent(resultPendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android O Oreo 26
            String CHANNEL_ID = noti_channel_ID;
            String CHANNEL_NAME = "koios_channel";
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            Uri soundUri = Uri.parse("android.resource://"
                    + getApplicationContext().getPackageName() + "/" + R.raw.newinspection);
            notificationChannel.setSound(soundUri, attributes);

            builder_noti.setChannelId(CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            try {
                Uri soundUri = Uri.parse("android.resource://"
                        + getPackageName() + "/" + R.raw.newinspection);
                RingtoneManager.getRingtone(getApplicationContext(), soundUri).play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        builder_noti.setLights(Color.RED, 1000, 1000);
        long[] pattern = {0, 400, 250, 400};
        builder_noti.setVibrate(pattern);

        if (notificationManager != null)
            notificationManager.notify(id, builder_noti.build());
    }

    /**
     * When the connection returns, both communication components are told so they can resume; a
     * lost connection is only logged.
     */
    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            isOnline = checkNetworkConnection();
            if (isOnline) {
                if (Global.communicationService != null)
                    Global.communicationService.ReturnNetworkConnection();
                if (Global.kronosCommunicationThread != null)
                    Global.kronosCommunicationThread.ReturnNetworkConnection();
            }
            Log.v("Koios_Network", "Connection: " + isOnline);
        }
    };


    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(Global.GPSListenerAction)) {
                // A missing extra counts as enabled, so the intent restarts updates and forces a
                // fresh last-known fix.
                boolean provider = intent.getBooleanExtra("Enabled", true);
                if (provider) {
                    mGgsListener.startLocationUpdates();
                    prUpdateLocation(mGgsListener.getLastKnownLocation(), true);
                } else {
                    mGgsListener.stopLocationUpdates();
                }
            }
        }
    };

    //Admin - timer główny
    private class TimeTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer's own thread, not the main thread; each step rate-limits itself,
            // so most ticks do only the connectivity check.
            prCheckWifiOnline();
            getLastSyncDate();
            prSendControlsQuestion();
        }
    }

    //Admin - timer włącza skaner beaconów
    private class TimerTaskBeacon extends TimerTask {
        @Override
        public void run() {
            // When BeaconOnMain is off the listener stays null, and this check runs again every
            // second.
            if (mBTListener == null) {
                if (Global.AppSettings.BeaconOnMain) {
                    mBTListener = new BeaconListener(context, new BeaconListener.BeaconListenerCallbackInterface() {
                        @Override
                        public void onBeaconEnter(String beaconID) {
                            prBeepBeaconEnter();
                        }

                        @Override
                        public void onBeaconLeave(String beaconID) {
                            prBeepBeaconLeave();
                        }
                    }, notificationForeground, notifyIDForeground);
                    if (mBTListener != null)
                        mBTListener.bind(beaconConsumer);
                }
            }
            final ArrayList<PatrolModeBeaconDataItem> fInspections = new ArrayList<>();
            // checkBeacons fills the list with visits that are ready to record, and each one
            // becomes a saved inspection.
            PatrolMode.checkBeacons(fInspections);
            for (PatrolModeBeaconDataItem inspection : fInspections) {
                makeInspectionFromBeacon(inspection.Id, inspection.ShowTime, inspection.LeaveTime, inspection.Battery);
            }
        }
    }


    //Security - automatyczne wylogowanie użytkownika (sekundnik)
    private class TimerTaskUserActivity extends TimerTask {
        @Override
        public void run() {
            // Updates the inactivity state first, so TimeToLogout reads the latest value.
            UserActivity.isTimeoutUserActivity(getApplicationContext());
            if (UserActivity.TimeToLogout()) {
                //Security - wylogowanie pracownika
                prLogOut();

                //Jeśli tryb obchodowy jest włączony wyłącz go
                PatrolMode.setStarted(false, null, false);
                // Clears the saved patrol flag so a restart does not bring patrol mode back.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PatrolModeStarted", false);
                editor.apply();
                editor.commit();


                // Asks the rest of the app to close its screens after the forced logout.
                Intent intent = new Intent("KOIOS_EXIT");
                getApplicationContext().sendBroadcast(intent);
            }
        }
    }


    //API - Wysyła żądanie do serwera aby uzyskać listę nowych zadań
    private void prSendControlsQuestion() {
        //Jeśli zadania są inicjowane przezz serwer
        if (Global.User.userLogged && Global.AppSettings.ScheduledTasksRefreshRate > 0) {
            // Requests go out only while logged in and connected, and never when the refresh rate
            // is 0 or less.
            if (Global.IsLogged && Global.HasConnection()) {
                // The refresh rate is in minutes; for example, 5 gives at least 300 s between
                // requests.
                if (lastGetInspections + (Global.AppSettings.ScheduledTasksRefreshRate * 60) <= TimeFunctions.GetUnixNowTime()) {
                    lastGetInspections = TimeFunctions.GetUnixNowTime();

                    Calendar calendar = Calendar.getInstance();

                    // The window runs from 00:00:00 of yesterday to 23:59:59 of tomorrow: the
                    // calendar first moves to yesterday's midnight, then is set to 23:59:59 and
                    // moved forward two days.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.add(Calendar.DATE, -1);
                    String DateMin = Global.dateTimeFormat.format(calendar.getTime());

                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    calendar.add(Calendar.DATE, 2);
                    String DateMax = Global.dateTimeFormat.format(calendar.getTime());

                    try {
                        Call<InspectionsSchedule> apiResponseCall = Global.APIClientDemoDev.getAPIService().schedulingInspections(
                                Global.AppSettings.AgencyName,
                                Global.User.IdEmployee,
                                DateMin,
                                DateMax
                        );
                        // The call runs asynchronously; Retrofit on Android delivers these
                        // callbacks on the main thread.
                        apiResponseCall.enqueue(new Callback<InspectionsSchedule>() {
                                    @Override
                                    public void onResponse(Call<InspectionsSchedule> call, Response<InspectionsSchedule> response) {
                                        // loadControls returns the number of new controls, while
                                        // the badge shows the total held in the buffer.
                                        int count = Global.pointControlsBuffer.loadControls(response.body());
                                        prUpdateBadge(Global.pointControlsBuffer.getCount());
                                        Intent intent = new Intent("CONTROL_LIST_REFRESHED");

                                        Context context = getBaseContext();
                                        if (context != null) {
                                            context.sendBroadcast(intent);
                                        }

                                        if (count > 0) {
                                            prBeepNewInspections();
                                            String title = customResources.newInspection;
                                            String body = customResources.newInspectionMsg + " " + count;
                                            // Fixed ID 99 makes each new-schedule alert replace
                                            // the previous one on its own channel.
                                            notifyMake(title, body, 99, true, true);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<InspectionsSchedule> call, Throwable t) {
                                        // A failure is only logged; lastGetInspections was already
                                        // updated, so the next try waits a full interval.
                                        Log.i("KOIOS", "Failure");
                                    }
                                }
                        );
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    private void prBeepNewInspections() {
    }

    /**
     * Every log entry is written to the local database and also queued to the server with isSaving
     * set.
     */
    private void prSystemLog(int kind, String text) {
        Global.dataSource.systemLogInsert(kind, text);
        Question q = QuestionFactory.CreateQuestionFrameSystemLog(kind, text);
        Global.communicationService.AddQuestion(q, true);
    }

    /**
     * Clears the session, the buffered controls and the remembered credentials, then saves the
     * settings so the cleared login survives a restart. It finishes by logging the device ID with
     * kind 600.
     */
    private void prLogOut() {
        Global.User.userLogged = false;
        Global.User.IdEmployee = 0;
        Global.User.EmployeeTemplates = "";
        Global.pointControlsBuffer.Clear();
        Global.CurrentInspection = null;

        Global.AppSettings.remUserCode = "";
        Global.AppSettings.remUserLogin = "";
        Global.AppSettings.remUserPassword = "";
        Global.AppSettings.prSaveSettings(getApplicationContext());

        UserActivity.Clear();

        prSystemLog(SystemLogEvents.MOBILE_LOGOUT, "IMEI: " + CommonFunctions.GetDeviceId(null));
    }
}
