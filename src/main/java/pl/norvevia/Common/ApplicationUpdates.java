/*
 * Runs one-time preference migrations when the stored AppVersion is below Const.AppVersion, then
 * records the current version so they do not run again. Each version step between the two is
 * visited in order. Only step 1 does any work: it sets the default schemes list to inspections for
 * the two ERA agency names.
 */
package pl.norvevia.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import pl.norvevia.Data.Const;

public class ApplicationUpdates
{
    public static String companyNameEra;
    public static String companyNameEra2;
    
    static {
        ApplicationUpdates.companyNameEra = "ERA";
        ApplicationUpdates.companyNameEra2 = "ERA2";
    }
    
    public static void checkAppVersion(final Context context) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final int previousVersion = defaultSharedPreferences.getInt("AppVersion", 0);
        Log.i("FIELDAPP_APPVersion", "PreviousAppVersion: " + previousVersion + " AppVersion: " + Const.AppVersion);
        // Example: a stored 0 with Const.AppVersion 3 visits steps 1, 2 and 3. A first install has
        // no stored value, which also reads as 0, so step 1 runs.
        if (previousVersion < Const.AppVersion) {
            for (int i = previousVersion + 1; i <= Const.AppVersion; ++i) {
                Log.i("FIELDAPP_APPVersion", "Update: " + i);
                if (i == 1) {
                    updateDefaultSchemesForEraCompany(defaultSharedPreferences);
                }
            }
            defaultSharedPreferences.edit().putInt("AppVersion", Const.AppVersion).apply();
            defaultSharedPreferences.edit().commit();
        }
    }
    
    private static void updateDefaultSchemesForEraCompany(final SharedPreferences sharedPreferences) {
        final String agencyName = sharedPreferences.getString("agencyName", "");
        // The agency match ignores case; other agencies keep their preference unchanged.
        if (agencyName.equalsIgnoreCase(ApplicationUpdates.companyNameEra) || agencyName.equalsIgnoreCase(ApplicationUpdates.companyNameEra2)) {
            sharedPreferences.edit().putString("list_default_schemesList", "inspections").apply();
            Global.AppSettings.BeaconDefaultSchemesLists_Type = "inspections";
        }
    }
}
