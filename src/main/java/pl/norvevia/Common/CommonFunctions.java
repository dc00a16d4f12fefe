package pl.norvevia.Common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

import pl.norvevia.koios.koiosInspectionsPl.R;

public class CommonFunctions {

    // Keys of the shared configuration (KoiosPreferenceFragment.shareConfiguration) by type
    private static final String[] CONFIG_ACCOUNT_KEYS = {"serverAddress", "apiAddress", "agencyName", "agencyKey",
            "remUserCode", "remUserLogin", "remUserPassword"};
    // btdevmode and btdevalarmmode come as numbers and are kept as text, as Settings reads them
    private static final String[] CONFIG_TEXT_KEYS = {"btdevname", "btdevmac", "btdevmode", "btdevalarmmode",
            "list_default_schemesList", "readTypeList"};
    private static final String[] CONFIG_FLAG_KEYS = {"BeaconOnMain", "ShowUnknownBeacons", "btdevenabled",
            "beacon_enter_beep", "beacon_leave_beep", "beacon_enter_vibrate", "beacon_leave_vibrate",
            "check_connection_avail", "show_points_nearby", "hide_button_save", "send_blank_template_immediately",
            "sound_on_save", "vibrate_on_save", "automatic_sync_database", "allow_pictures_from_gallery",
            "save_pictures_in_gallery", "show_map", "show_incident_description", "small_buttons",
            "hide_accounts_with_location"};

    /**
     * Seconds since the epoch.
     */
    public static long getTime() {
        return TimeFunctions.GetUnixNowTime();
    }

    /**
     * Upper-case hex, two digits a byte, e.g. an NFC tag id {0x04, 0xA1} gives "04A1".
     */
    public static String Bin2Hex(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (byte b : data) {
            result.append(String.format(Locale.US, "%02X", b));
        }
        return result.toString();
    }

    /**
     * Lower-case hex of the SHA-256 of the UTF-8 text, as the haslo column of pracownicy holds it.
     */
    public static String fnGetSha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Bin2Hex(digest.digest(text.getBytes(StandardCharsets.UTF_8))).toLowerCase(Locale.US);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The device is identified by the id the application created at installation.
     */
    public static String GetDeviceId(Context context) {
        return Global.AppSettings.AgentId;
    }

    public static String fnInternalId() {
        return UUID.randomUUID().toString();
    }

    public static void xmlAdd(XmlSerializer serializer, String tag, String value) throws IOException {
        serializer.startTag("", tag);
        serializer.cdsect(value != null ? value : "");
        serializer.endTag("", tag);
    }

    /**
     * The logged-in employee must be assigned to the post (obiekty_inspektorzy); for an inspection
     * the post must also have one of the employee's templates.
     */
    public static boolean isPermissionToPost(int idPost, boolean forIncident, boolean forInspection) {
        boolean result = Global.dataSource.getAll_inspektorzy_allowed(idPost, Global.User.IdEmployee);
        if (result && forInspection) {
            result = Global.dataSource.getInspectionsCountForInspector(idPost) > 0;
        }
        return result;
    }

    /**
     * A fix may be stamped on an inspection or incident unless it comes from a mock provider or is
     * less accurate than Global.GpsAccuracy (0 = any accuracy).
     */
    public static boolean fnLocationApproved(Location location) {
        return location != null && !location.isFromMockProvider()
                && (Global.GpsAccuracy == 0 || location.getAccuracy() < Global.GpsAccuracy);
    }

    /**
     * Drops the nearby posts that are already listed through a beacon in sight.
     */
    public static void filterGPSPoint() {
        for (BeaconDataItem beacon : new ArrayList<>(Global.BeaconMgr.beaconList)) {
            Global.GPSPointList.remove(Integer.valueOf(Global.dataSource.get_id_posterunku_beacon(beacon.Id)));
        }
    }

    /**
     * Reads a configuration made by KoiosPreferenceFragment.shareConfiguration (Base64 of the
     * encrypted, compressed JSON) into the preferences. A configuration from the server leaves the
     * connection and the remembered account as they are.
     */
    public static boolean loadConfig(String code, Context context, boolean fromServer) {
        try {
            byte[] encrypted = Base64.decode(code, Base64.DEFAULT);
            byte[] compressed = new RijndaelCryptor(Global.CONFIGURATION_KEY, Global.CONFIGURATION_IV).Decrypt(encrypted);
            byte[] plain = Compressor.Decompress(compressed, 0, compressed.length);
            JSONObject json = new JSONObject(new String(plain, StandardCharsets.UTF_8));

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (!fromServer) {
                for (String key : CONFIG_ACCOUNT_KEYS) {
                    if (json.has(key)) editor.putString(key, json.getString(key));
                }
                if (json.has("encryptionPassword")) editor.putString("encryptionKey", json.getString("encryptionPassword"));
                if (json.has("rememberMe")) editor.putBoolean("rememberMe", json.getBoolean("rememberMe"));
                editor.remove("ipAddress");
                // The caller wipes the local database, so the next login downloads it again
                editor.putLong("SyncDate", 0L);
            }
            for (String key : CONFIG_TEXT_KEYS) {
                if (json.has(key)) editor.putString(key, json.getString(key));
            }
            for (String key : CONFIG_FLAG_KEYS) {
                if (json.has(key)) editor.putBoolean(key, json.getBoolean(key));
            }
            if (json.has("GPSDistance")) editor.putInt("GPSDistance", json.getInt("GPSDistance"));

            UserActivity.jsonToSharePreferencesEditor(json, editor);
            KronosNETCommunication.jsonToSharePreferencesEditor(json, editor);
            PatrolMode.jsonToSharePreferencesEditor(json, editor);
            WebSiteOptions.jsonToSharePreferencesEditor(json, editor);
            AutomaticLoginSettings.jsonToSharePreferencesEditor(json, editor);
            return editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts a notification under the given id on the given channel; sound and vibration follow
     * the sound_on_save and vibrate_on_save settings. Tapping it opens Main.
     */
    public static void notifyMake(Context context, int notifyId, String title, String text, String channelId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean sound = Global.AppSettings.SoundOnSave;
        boolean vibration = Global.AppSettings.VibrateOnSave;
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.newinspection);

        Intent intent = new Intent().setClassName(context, "pl.norvevia.koios.koiosInspectionsPl.Main");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setLights(Color.RED, 1000, 1000);
        if (vibration) {
            builder.setVibrate(new long[]{0, 400, 250, 400});
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "koios_channel", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(vibration);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            channel.setSound(sound ? soundUri : null, attributes);
            notificationManager.createNotificationChannel(channel);
        } else if (sound) {
            try {
                RingtoneManager.getRingtone(context, soundUri).play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        notificationManager.notify(notifyId, builder.build());
    }

    /**
     * A file in the application's picture folder (shared through GenericFileProvider), or null
     * when the folder cannot be made.
     */
    public static File createImageFile(Context context, String fileName) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        return new File(dir, fileName);
    }

    /**
     * Black on light backgrounds, white on dark ones.
     */
    public static int textColor(int backgroundColor) {
        int luminance = (299 * Color.red(backgroundColor) + 587 * Color.green(backgroundColor)
                + 114 * Color.blue(backgroundColor)) / 1000;
        return luminance > 186 ? Color.BLACK : Color.WHITE;
    }

    public static void PlayNotificationSound() {
        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        toneG.startTone(ToneGenerator.TONE_PROP_BEEP2, 500);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                toneG.release();
            }
        }, 500);
    }
}
