package pl.norvevia.Common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import pl.norvevia.Common.PointControlsBuffer.IncidentData;
import pl.norvevia.Common.PointControlsBuffer.PointControl;
import pl.norvevia.Common.PointControlsBuffer.PointControlsBuffer;
import pl.norvevia.Communication.ApiService;
import pl.norvevia.Communication.CommunicationThread;
import pl.norvevia.Communication.KronosCommunicationThread;
import pl.norvevia.Communication.QuestionBuffer.IAnswerListener;
import pl.norvevia.Communication.QuestionBuffer.KronosSignal;
import pl.norvevia.Data.MessageBuffer;
import pl.norvevia.Data.Settings;
import pl.norvevia.Data.UploadImage;
import pl.norvevia.koios.koiosInspectionsPl.db.DBHelper;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * State shared by the whole application: settings, the logged-in user, the database, the
 * communication threads and the data being edited.
 */
public class Global {
    public static Settings AppSettings = new Settings();
    public static UserClass User = new UserClass();
    public static DBHelper dataSource = null;
    public static CommunicationThread communicationService = null;
    public static KronosCommunicationThread kronosCommunicationThread = null;
    public static ApplicationStyles styles = new ApplicationStyles();
    public static BeaconDataManager BeaconMgr = new BeaconDataManager();
    public static BeaconSettingsClass BeaconSettings = new BeaconSettingsClass();

    public static PointControlsBuffer pointControlsBuffer = new PointControlsBuffer();
    public static ArrayList<Integer> oldPointControlsBuffer = new ArrayList<>();
    public static MessageBuffer messageBuffer = new MessageBuffer();
    public static ArrayList<UploadImage> QuiestionaireImages = new ArrayList<>();

    public static PointControl CurrentInspection = null;
    public static PointControl CurrentMultimediaInspection = null;
    public static IncidentData CurrentIncident = null;
    public static IncidentData ViewIncident = null;
    public static int IdControl = 0;

    // GPS: the last accepted fix, its time in milliseconds and the history shown in Main
    public static Location LastGPSLocation = null;
    public static long LastGPSLocationTime = 0;
    public static ArrayList<String> GPSList = new ArrayList<>();
    public static ArrayList<Integer> GPSPointList = new ArrayList<>();
    public static final String GPSListenerAction = "pl.norvevia.koios.koiosInspectionsPl.GPS_LISTENER";
    /** 0 accepts a fix of any accuracy. */
    public static int GpsAccuracy = 0;
    /** Seconds between fixes; the login reply raises it to at least 15. */
    public static int GpsReadoutInterval = 15;
    public static boolean GoogleMapsRouting = false;
    public static String AgencyGoogleMapsKey = "";

    // Day and night start; only the time of day counts, the date stays 1970-01-01
    public static Calendar StartDnia = fnTimeOfDay(6);
    public static Calendar StartNocy = fnTimeOfDay(22);

    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat dateTimeFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    public static boolean IsLogged = false;
    public static boolean LockButtons = false;
    public static boolean NeedSyncDatabase = false;
    public static boolean CanAutomaticSyncDatabase = false;

    /** Main, which takes the answers to the saved inspections and incidents. */
    public static IAnswerListener mainHandler = null;

    /** AES key of the frames, SHA-256 of the encryption password; null sends plain frames. */
    public static byte[] Password = null;
    /** Key and IV of the configuration shared as a QR code. */
    public static final byte[] CONFIGURATION_KEY = {
            0x3A, 0x51, 0x0C, 0x7E, 0x22, 0x6B, 0x19, 0x48, 0x55, 0x0F, 0x63, 0x2D, 0x71, 0x04, 0x3C, 0x5E};
    public static final byte[] CONFIGURATION_IV = {
            0x12, 0x6F, 0x2A, 0x47, 0x5C, 0x08, 0x33, 0x79, 0x1E, 0x64, 0x0B, 0x56, 0x27, 0x4D, 0x70, 0x3F};

    // Timers, in milliseconds
    public static int TimerInterval = 15000;
    public static int IncidentsRefreshTime = 10000;
    public static int EventsRefreshTime = 60000;

    private static boolean internetConnection = false;
    private static boolean koiosConnection = true;

    private static Calendar fnTimeOfDay(int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(1970, 0, 1, hour, 0, 0);
        return calendar;
    }

    public static boolean HasConnection() {
        return internetConnection && koiosConnection;
    }

    public static boolean fnHasInternetConnection() {
        return internetConnection;
    }

    public static boolean fnHasKoiosConnection() {
        return koiosConnection;
    }

    public static void setInternetConnection(boolean connected) {
        internetConnection = connected;
    }

    public static void setKoiosConnection(boolean connected) {
        koiosConnection = connected;
    }

    /**
     * A tester's device: it runs a debuggable build of the app, as a debug build is. Release builds
     * are not debuggable.
     */
    public static boolean fnIsDebugDevice(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Called for every accepted NFC or QR code, which also counts as the user's activity.
     */
    public static void AddKronosSignalToBuffer(String code, int idPost) {
        UserActivity.readNFCQRCode();
        if (KronosNETCommunication.Enabled && kronosCommunicationThread != null) {
            kronosCommunicationThread.AddKronosSignal(new KronosSignal(code, idPost));
        }
    }

    /**
     * REST client; built again when the apiAddress setting changes. Its callbacks run on the main
     * thread, as the screens that take them expect.
     */
    public static class APIClientDemoDev {
        private static ApiService apiService = null;
        private static String baseUrl = "";

        public static synchronized ApiService getAPIService() {
            if (apiService == null || !baseUrl.equals(AppSettings.ApiAddress)) {
                baseUrl = AppSettings.ApiAddress;
                apiService = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                        .build()
                        .create(ApiService.class);
            }
            return apiService;
        }
    }
}
