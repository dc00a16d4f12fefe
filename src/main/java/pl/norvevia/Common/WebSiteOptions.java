/*
 * Holds the web-site display options in static fields and moves them between SharedPreferences and
 * JSON under the same six ShowWebSite keys. loadFromPreferences fills the fields, using false and
 * empty strings as defaults, and getPreferenceSummary reads Enabled, so its text reflects the last
 * load.
 */
package pl.norvevia.Common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import pl.norvevia.koios.koiosInspectionsPl.R;

public class WebSiteOptions {
	public static boolean Enabled;
	public static String InspectionName = "";
	public static String IncidentName = "";	
	public static String WebSite = "";
	public static String Password = "";
	public static String User = "";
	
	public static void loadFromPreferences(SharedPreferences sp){
		Enabled = sp.getBoolean("ShowWebSite_enable", false);
		InspectionName = sp.getString("ShowWebSite_InspectionName", "");
		IncidentName = sp.getString("ShowWebSite_IncidentName", "");	
		WebSite = sp.getString("ShowWebSite_WebSite", "");
		Password = sp.getString("ShowWebSite_Password", "");
		User = sp.getString("ShowWebSite_User", "");
	}
	
	public static String getPreferenceSummary(Context applicationContext){
		return applicationContext.getString((Enabled) ? R.string.ShowWebSite_Enabled : R.string.ShowWebSite_Disabled);
	}

	
	/**
	 * Reads straight from preferences rather than the static fields; an exception stops the
	 * remaining puts but keeps those already added.
	 */
	public static void toJson(JSONObject result, SharedPreferences sp){
		try {
			result.put("ShowWebSite_enable", sp.getBoolean("ShowWebSite_enable", false));
			result.put("ShowWebSite_InspectionName", sp.getString("ShowWebSite_InspectionName", ""));
			result.put("ShowWebSite_IncidentName", sp.getString("ShowWebSite_IncidentName", ""));	
			result.put("ShowWebSite_WebSite", sp.getString("ShowWebSite_WebSite", ""));
			result.put("ShowWebSite_Password", sp.getString("ShowWebSite_Password", ""));
			result.put("ShowWebSite_User", sp.getString("ShowWebSite_User", ""));
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Only keys present in the JSON are written, so absent ones keep their stored values, and the
	 * caller must commit or apply the editor. A wrongly typed value throws and skips every key
	 * after it.
	 */
	public static void jsonToSharePreferencesEditor(JSONObject settings, SharedPreferences.Editor editor){
		try {
		    if (settings.has("ShowWebSite_enable")) editor.putBoolean("ShowWebSite_enable", settings.getBoolean("ShowWebSite_enable"));
			if (settings.has("ShowWebSite_InspectionName")) editor.putString("ShowWebSite_InspectionName", settings.getString("ShowWebSite_InspectionName"));
			if (settings.has("ShowWebSite_IncidentName")) editor.putString("ShowWebSite_IncidentName", settings.getString("ShowWebSite_IncidentName"));
			if (settings.has("ShowWebSite_WebSite")) editor.putString("ShowWebSite_WebSite", settings.getString("ShowWebSite_WebSite"));
			if (settings.has("ShowWebSite_Password")) editor.putString("ShowWebSite_Password", settings.getString("ShowWebSite_Password"));
			if (settings.has("ShowWebSite_User")) editor.putString("ShowWebSite_User", settings.getString("ShowWebSite_User"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
