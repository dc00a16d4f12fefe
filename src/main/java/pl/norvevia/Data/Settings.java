/*
 * Holds the app's configuration as public fields, which are loaded from the default
 * SharedPreferences of a Context and, in part, saved back to them. prLoadSettings fills the fields
 * from stored keys and creates and persists an AgentID on first use. It then lets UserActivity,
 * KronosNETCommunication, PatrolMode, AutomaticLoginSettings and WebSiteOptions read their own
 * keys from the same preferences. If any read throws, the catch block restores fixed defaults for
 * most fields and for some static fields of those classes. prSaveSettings writes only the
 * remembered-login fields, and updateConnectionAddress swaps the legacy address key for the new
 * one.
 */
package pl.norvevia.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

import pl.norvevia.Common.AutomaticLoginSettings;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.KronosNETCommunication;
import pl.norvevia.Common.PatrolMode;
import pl.norvevia.Common.ReadTypeList;
import pl.norvevia.Common.UserActivity;
import pl.norvevia.Common.WebSiteOptions;

public class Settings {

    public String AgentId = null;
    /**
     * This is static, so it is shared by every Settings instance: getGpsDistance reads it without
     * an instance, and setGpsDistance on any instance changes it for all of them.
     */
    private static int GpsDistanceVal = 500;
    public String EncryptionKey;
    public String ConnectionAddress = "";

    public String AgencyName = "";
    public String AgencyKey = "";
    /**
     * prLoadSettings falls back to this same BASEURL constant when the "apiAddress" key is absent.
     */
    public String ApiAddress = pl.norvevia.Communication.Const.BASEURL;

    //список беконов на главном меню
    public boolean BeaconOnMain = true;
    //список NFC на главном меню
    public boolean NfcOnMain = true;
    public boolean canDrawOverlays = false;

    public boolean ShowAlarmBtn = false;

    //показывать неизвестные bacon-ы
    public boolean ShowUnknownBeacons = false;

    public boolean HideButtonSave = false;

    public boolean SendBlankTemplateImmediately = false;

    // if false then Do not show 'Dodaj z galerii' option
    public boolean AllowPicturesFromGallery = true;

    public boolean SavePicturesInGallery = true;

    //if true then show maps
    public boolean ShowMap = true;

    //if true then show incident description
    public boolean ShowIncidentDescription = true;

    public boolean SmallButtons = false;

    //если интернета нет не показавыть аккаунты с координатами
    public boolean HideAccountsWithLocation = false;

    public boolean rememberMe = false;
    public String remUserCode = "";
    public String remUserLogin = "";
    public String remUserPassword = "";

    public int IncidentsRefreshRate = 1;
    public int ScheduledTasksRefreshRate = 1;
    public int TestSignalInterval = 0;
    /**
     * Neither prLoadSettings nor prSaveSettings touches RemoteSyncDate; only SyncDate is reloaded
     * from preferences.
     */
    public Long RemoteSyncDate = 0L;
    public Long SyncDate = 0L;

    public boolean SoundOnSave = true;
    public boolean VibrateOnSave = true;
    public boolean AutomaticSyncDatabase = false; // Automatic sync database timer

    public boolean CheckConnecionUnavailable = false;

    public boolean BeepBeaconEnter = false;
    public boolean BeepBeaconLeave = false;
    public boolean VibrateBeaconEnter = false;
    public boolean VibrateBeaconLeave = false;

    /**
     * This is reloaded from "list_default_schemesList", with the same "incidents" value as the
     * fallback.
     */
    public String BeaconDefaultSchemesLists_Type = "incidents";

    public boolean ReadType_NFC = true;
    public boolean ReadType_QR = true;

    /**
     * Both modes are stored as strings under "btdevmode" and "btdevalarmmode" and parsed on load,
     * so a non-numeric value throws NumberFormatException and sends the whole load into the catch
     * block.
     */
    public int BLE_SosMode = 0;
    public int BLE_SosAlarmMode = 0;
    public boolean BLE_Enabled = false;
    public String BLE_DeviceName = "";
    public String BLE_DeviceMac = "";

    public boolean ShowPointsNearby = true;

    /**
     * The result widens the base radius by the last fix's accuracy, which Android's Location
     * reports as a float. For example, a base of 500 with an accuracy of 12.7 gives 512.7, and the
     * int cast truncates that to 512. With no fix yet, the base is returned as is.
     */
    public static int getGpsDistance() {
        if (Global.LastGPSLocation != null) {
            return (int) (GpsDistanceVal + Global.LastGPSLocation.getAccuracy());
        } else {
            return GpsDistanceVal;
        }

    }

    public void setGpsDistance(int distance) {
        GpsDistanceVal = distance;
    }


    /**
     * Only the four remembered-login values are written, using apply, which updates memory at once
     * and writes to disk in the background. Every other field is persisted elsewhere or not at
     * all.
     */
    public void prSaveSettings(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("rememberMe", rememberMe);
        editor.putString("remUserCode", remUserCode);
        editor.putString("remUserLogin", remUserLogin);
        editor.putString("remUserPassword", remUserPassword);
        editor.apply();
    }

    public void updateConnectionAddress(Context context, String address) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each edit() call opens a separate editor, so removing "ipAddress" and storing
        // "serverAddress" are two independent applies. Removing the old key means prLoadSettings
        // can no longer fall back to it.
        sharedPreferences.edit().remove("ipAddress").apply();
        sharedPreferences.edit().putString("serverAddress", address).apply();
        sharedPreferences.edit().commit();

        // The in-memory field is set last, so it matches what the next prLoadSettings will read
        // from "serverAddress".
        ConnectionAddress = address;
    }

    /**
     * When accountOnly is true, the sync date, connection address, AgentID, agency, API address
     * and remembered login are left untouched; only the display, beacon, BLE and behaviour options
     * and the other classes' settings are reloaded.
     */
    public void prLoadSettings(Context context, boolean accountOnly) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            if (accountOnly == false) {
                try {
                    SyncDate = sharedPreferences.getLong("SyncDate", 0);
                } catch (Exception ex) {
                    // старое значение могло быть сохранено как int
                    SyncDate = (long) sharedPreferences.getInt("SyncDate", 0);
                }
                //новый способ адреса
                if (!sharedPreferences.getString("serverAddress", "").isEmpty()) {
                    ConnectionAddress = sharedPreferences.getString("serverAddress", "");
                } else {
                    //существующему пользователю нужно присвоить старый адрес
                    ConnectionAddress = sharedPreferences.getString("ipAddress", "");
                }
                // An empty stored value counts as missing. A random UUID is then generated and
                // stored, so later loads return the same id.
                AgentId = sharedPreferences.getString("AgentID", "");
                if (AgentId.isEmpty()) {
                    AgentId = UUID.randomUUID().toString();
                    sharedPreferences.edit().putString("AgentID", AgentId).apply();
                    sharedPreferences.edit().commit();
                }

                EncryptionKey = sharedPreferences.getString("encryptionKey", "");
                AgencyName = sharedPreferences.getString("agencyName", "");
                AgencyKey = sharedPreferences.getString("agencyKey", "");
                ApiAddress = sharedPreferences.getString("apiAddress", pl.norvevia.Communication.Const.BASEURL);
                rememberMe = sharedPreferences.getBoolean("rememberMe", false);
                remUserCode = sharedPreferences.getString("remUserCode", "");
                remUserLogin = sharedPreferences.getString("remUserLogin", "");
                remUserPassword = sharedPreferences.getString("remUserPassword", "");
            }
            // A missing key gives false here, while both the field initializer and the catch block
            // use true.
            BeaconOnMain = sharedPreferences.getBoolean("BeaconOnMain", false);
            ShowUnknownBeacons = sharedPreferences.getBoolean("ShowUnknownBeacons", false);
            BLE_Enabled = sharedPreferences.getBoolean("btdevenabled", false);
            BLE_DeviceName = sharedPreferences.getString("btdevname", "");
            BLE_DeviceMac = sharedPreferences.getString("btdevmac", "");
            BLE_SosMode = Integer.parseInt(sharedPreferences.getString("btdevmode", "0"));
            BLE_SosAlarmMode = Integer.parseInt(sharedPreferences.getString("btdevalarmmode", "0"));

            BeepBeaconEnter = sharedPreferences.getBoolean("beacon_enter_beep", false);
            BeepBeaconLeave = sharedPreferences.getBoolean("beacon_leave_beep", false);

            VibrateBeaconEnter = sharedPreferences.getBoolean("beacon_enter_vibrate", false);
            VibrateBeaconLeave = sharedPreferences.getBoolean("beacon_leave_vibrate", false);

            CheckConnecionUnavailable = sharedPreferences.getBoolean("check_connection_avail", false);
            BeaconDefaultSchemesLists_Type = sharedPreferences.getString("list_default_schemesList", "incidents");

            // The single "readTypeList" string, "nfc_qr" by default, is turned into the two
            // read-type flags by ReadTypeList.
            String DefaultReadType = sharedPreferences.getString("readTypeList", "nfc_qr");
            ReadType_NFC = ReadTypeList.isNFC(DefaultReadType);
            ReadType_QR = ReadTypeList.isQR(DefaultReadType);
            ShowPointsNearby = sharedPreferences.getBoolean("show_points_nearby", true);
            // ShowAlarmBtn is set to false on every load, whatever is stored.
            ShowAlarmBtn = false;
            HideButtonSave = sharedPreferences.getBoolean("hide_button_save", false);
            SendBlankTemplateImmediately = sharedPreferences.getBoolean("send_blank_template_immediately", false);
            SoundOnSave = sharedPreferences.getBoolean("sound_on_save", true);
            VibrateOnSave = sharedPreferences.getBoolean("vibrate_on_save", true);
            AutomaticSyncDatabase = sharedPreferences.getBoolean("automatic_sync_database", false);
            AllowPicturesFromGallery = sharedPreferences.getBoolean("allow_pictures_from_gallery", true);
            SavePicturesInGallery = sharedPreferences.getBoolean("save_pictures_in_gallery", true);
            ShowMap = sharedPreferences.getBoolean("show_map", true);

            ShowIncidentDescription = sharedPreferences.getBoolean("show_incident_description", true);

            // A missing key gives true here, while the field initializer and the catch block use
            // false.
            SmallButtons = sharedPreferences.getBoolean("small_buttons", true);
            // "GPSDistance" is read as an int, so a value stored under another type makes getInt
            // throw and ends in the catch block.
            setGpsDistance(sharedPreferences.getInt("GPSDistance", 500));
            HideAccountsWithLocation = sharedPreferences.getBoolean("hide_accounts_with_location", false);

            // Both rates are stored as strings, so a missing key yields 0 rather than the
            // initializer's 1, and a non-numeric string throws into the catch block.
            IncidentsRefreshRate = Integer.parseInt(sharedPreferences.getString("IncidentsRefreshRate", "0"));
            ScheduledTasksRefreshRate = Integer.parseInt(sharedPreferences.getString("ScheduledTasksRefreshRate", "0"));


            // Each of these classes reads its own keys. An exception in any of them lands in the
            // catch below, which also resets fields already loaded earlier in this call.
            UserActivity.loadFromPreferences(sharedPreferences);
            KronosNETCommunication.loadFromPreferences(sharedPreferences);
            PatrolMode.loadFromPreferences(sharedPreferences);
            AutomaticLoginSettings.loadFromPreferences(sharedPreferences);
            WebSiteOptions.loadFromPreferences(sharedPreferences);
        } catch (Exception ex) {
            // Whatever step failed, this resets the remembered login, connection address and
            // encryption key as well, even when accountOnly was true.
            ex.printStackTrace();
            rememberMe = false;
            remUserCode = "";
            remUserLogin = "";
            remUserPassword = "";
            ConnectionAddress = "";
            EncryptionKey = "";

            NfcOnMain = true;
            BeaconOnMain = true;
            ShowUnknownBeacons = false;
            BeepBeaconEnter = false;
            BeepBeaconLeave = false;
            VibrateBeaconEnter = false;
            VibrateBeaconLeave = false;
            CheckConnecionUnavailable = false;

            BLE_Enabled = false;
            BLE_DeviceName = "";
            BLE_DeviceMac = "";
            BLE_SosMode = 0;

            SoundOnSave = true;
            VibrateOnSave = true;
            AutomaticSyncDatabase = false;
            ShowPointsNearby = true;
            ShowAlarmBtn = false;
            HideButtonSave = false;
            SendBlankTemplateImmediately = false;
            AllowPicturesFromGallery = true;
            SavePicturesInGallery = true;
            SmallButtons = false;
            ShowMap = true;
            ShowIncidentDescription = true;
            setGpsDistance(500);
            HideAccountsWithLocation = false;

            // The catch cannot tell which step failed, so it also clears these shared static
            // fields of KronosNETCommunication and PatrolMode, which their loadFromPreferences may
            // have partly set.
            KronosNETCommunication.Enabled = false;
            KronosNETCommunication.ServerAddress = "";
            KronosNETCommunication.ServerPort = 0;
            KronosNETCommunication.HardwareNumber = "";

            PatrolMode.Enabled = false;
            PatrolMode.InspectionName = "";
        }
    }
}
