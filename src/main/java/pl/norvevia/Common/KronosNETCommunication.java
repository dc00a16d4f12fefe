/*
 * Holds the KronosNET signal settings in static fields and moves them between three forms.
 * loadFromPreferences fills the fields from SharedPreferences. toJson copies the stored
 * preferences, not the fields, into a shared configuration. jsonToSharePreferencesEditor writes
 * them back into an editor that the caller commits. Global.AddKronosSignalToBuffer checks Enabled
 * before it queues a signal.
 */
package pl.norvevia.Common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import pl.norvevia.koios.koiosInspectionsPl.R;

/**
 * Settings of the KronosNET signals, kept in the KronosNET_ preferences; the port is stored as an
 * int.
 */
public class KronosNETCommunication {
    public static boolean Enabled;
    public static String ServerAddress = "";
    public static int ServerPort = 0;
    public static String HardwareNumber = "";

    public static void loadFromPreferences(SharedPreferences sp) {
        Enabled = sp.getBoolean("KronosNET_enable_communication", false);
        ServerAddress = sp.getString("KronosNET_communication_server_address", "");
        // The port must be stored as an int, since getInt throws ClassCastException for a value of
        // another type.
        ServerPort = sp.getInt("KronosNET_communication_server_port", 0);
        HardwareNumber = sp.getString("KronosNET_communication_server_hardware_number", "");
    }

    /**
     * The summary follows the loaded field, so it is current only after loadFromPreferences has
     * run.
     */
    public static String getPreferenceSummary(Context context) {
        return context.getString(Enabled ? R.string.CheckingUserActivity_Enabled : R.string.CheckingUserActivity_Disabled);
    }

    public static void toJson(JSONObject result, SharedPreferences sp) {
        try {
            result.put("KronosNET_enable_communication", sp.getBoolean("KronosNET_enable_communication", false));
            result.put("KronosNET_communication_server_address", sp.getString("KronosNET_communication_server_address", ""));
            result.put("KronosNET_communication_server_port", sp.getInt("KronosNET_communication_server_port", 0));
            result.put("KronosNET_communication_server_hardware_number", sp.getString("KronosNET_communication_server_hardware_number", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void jsonToSharePreferencesEditor(JSONObject settings, SharedPreferences.Editor editor) {
        try {
            // Only keys present in the JSON are written, so missing ones keep their stored values.
            // A value of the wrong type, e.g. port "abc", throws and the remaining keys are
            // skipped.
            if (settings.has("KronosNET_enable_communication")) editor.putBoolean("KronosNET_enable_communication", settings.getBoolean("KronosNET_enable_communication"));
            if (settings.has("KronosNET_communication_server_address")) editor.putString("KronosNET_communication_server_address", settings.getString("KronosNET_communication_server_address"));
            if (settings.has("KronosNET_communication_server_port")) editor.putInt("KronosNET_communication_server_port", settings.getInt("KronosNET_communication_server_port"));
            if (settings.has("KronosNET_communication_server_hardware_number")) editor.putString("KronosNET_communication_server_hardware_number", settings.getString("KronosNET_communication_server_hardware_number"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
