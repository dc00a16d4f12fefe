/*
 * Holds the automatic login flag and credentials as static fields, and moves the same three
 * preference keys between SharedPreferences and JSON. The static fields stay false and empty until
 * loadFromPreferences is called. toJson and jsonToSharePreferencesEditor read and write
 * preferences directly and never touch the fields.
 */
package pl.norvevia.Common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import pl.norvevia.koios.koiosInspectionsPl.R;

public class AutomaticLoginSettings
{
    public static boolean Enabled;
    public static String Login;
    public static String Password;
    
    static {
        AutomaticLoginSettings.Login = "";
        AutomaticLoginSettings.Password = "";
    }
    
    public static void loadFromPreferences(final SharedPreferences sharedPreferences) {
        AutomaticLoginSettings.Enabled = sharedPreferences.getBoolean("AutomaticLogin_Enabled", false);
        AutomaticLoginSettings.Login = sharedPreferences.getString("AutomaticLogin_Login", "");
        AutomaticLoginSettings.Password = sharedPreferences.getString("AutomaticLogin_Password", "");
    }
    
    public static String getPreferenceSummary(final Context context) {
        // The summary depends only on the cached Enabled flag, so it reflects the preferences as
        // they stood at the last loadFromPreferences.
        return context.getString(AutomaticLoginSettings.Enabled ? R.string.CheckingUserActivity_Enabled : R.string.CheckingUserActivity_Disabled);
    }
    
    public static void toJson(final JSONObject jsonObject, final SharedPreferences sharedPreferences) {
        try {
            jsonObject.put("AutomaticLogin_Enabled", sharedPreferences.getBoolean("AutomaticLogin_Enabled", false));
            jsonObject.put("AutomaticLogin_Login", sharedPreferences.getString("AutomaticLogin_Login", ""));
            jsonObject.put("AutomaticLogin_Password", sharedPreferences.getString("AutomaticLogin_Password", ""));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Only keys present in the JSON are copied, and the others stay as they are; the caller must
     * apply or commit the editor. An exception, such as a non-boolean Enabled value, stops at that
     * key, so the later keys are skipped.
     */
    public static void jsonToSharePreferencesEditor(final JSONObject jsonObject, final SharedPreferences.Editor editor) {
        try {
            if (jsonObject.has("AutomaticLogin_Enabled")) {
                editor.putBoolean("AutomaticLogin_Enabled", jsonObject.getBoolean("AutomaticLogin_Enabled"));
            }
            if (jsonObject.has("AutomaticLogin_Login")) {
                editor.putString("AutomaticLogin_Login", jsonObject.getString("AutomaticLogin_Login"));
            }
            if (jsonObject.has("AutomaticLogin_Password")) {
                editor.putString("AutomaticLogin_Password", jsonObject.getString("AutomaticLogin_Password"));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
