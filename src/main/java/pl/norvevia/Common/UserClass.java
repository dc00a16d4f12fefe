/*
 * Builds the signed-in user's state from one of three sources: a database row found by digital id,
 * a row found by login and password, or an XML reply whose root children carry the values. Each
 * path reloads idPosterunku and patrolModeStarted from default shared preferences and passes the
 * raw access list to prSetAccess, which splits it and sets the Access flags through fnHasAccess.
 * The XML path also writes shared Global values such as sync date, day and night start, GPS and
 * map settings and point controls, and on success hands its configuration text to
 * loadConfigFromServer.
 */
package pl.norvevia.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserClass {
	public String Name = "";
	/**
	 * Access ids split from the raw list; null until prSetAccess runs, so fnHasAccess must not be
	 * called before it.
	 */
	private String[] FAccessArray;
	private String	 AccessStr = "";
	
	public boolean	userLogged = false;
	/**
	 * Both this and patrolModeStarted are reread from the preference keys IdPosterunek and
	 * PatrolModeStarted at the start of every load method.
	 */
	public int   	idPosterunku = 0;
	public boolean  patrolModeStarted = false;
			
	public String    UserCode = "";
	public String    UserLogin = "";
	public String    UserPassword = "";
	public int       IdEmployee = 0;
	public String	 EmployeeTemplates = "";
	public boolean   AccessInsp = false;
	public boolean   AccessInspManual = false;
	public boolean   AccessInc = false;
	public boolean   AccessRec = false;
	public boolean   AccessEvent = false;
	public boolean   AccessIncEdit = false;
	public boolean   AccessMap = false;	

	
	/**
	 * Fills the fields from the first matching row only. Returns false when no row matches or when
	 * positionName equals item ignoring case; in that second case the fields and access flags are
	 * still filled.
	 */
	public boolean prLoadFromDb(String aDigitalId, Context aContext){
		// Zwraca true jak ok
		boolean result = false;
		
		Cursor query = Global.dataSource.get_pracownicy_digitalId(aDigitalId);
		boolean first = query.moveToFirst();

		if (first)
		{
			IdEmployee = query.getInt(query.getColumnIndex("id"));
			EmployeeTemplates = query.getString(query.getColumnIndex("szablony_inspekcji"));
			
			Name = query.getString(query.getColumnIndex("imie"));
			Name = Name + " " + query.getString(query.getColumnIndex("nazwisko"));
		    	
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aContext); 
			idPosterunku = sp.getInt("IdPosterunek", 0);
			patrolModeStarted = sp.getBoolean("PatrolModeStarted", false);
			
			String accessArray = query.getString(query.getColumnIndex("access"));
			prSetAccess(accessArray, aContext);
			
			result = !query.getString(query.getColumnIndex("positionName")).equalsIgnoreCase("item");	
		}	
		if (!query.isClosed()) query.close();

		return result;
	}
	
	
	/**
	 * Same loading as the digital-id overload, but any matching row counts as success because
	 * positionName is not checked here.
	 */
	public boolean prLoadFromDb(String login, String haslo, Context aContext){
		// Zwraca true jak ok
		boolean result = false;
		
		Cursor query = Global.dataSource.get_pracownicy_login(login, haslo);
		boolean first = query.moveToFirst();

		if (first)
		{
			IdEmployee = query.getInt(query.getColumnIndex("id"));
			EmployeeTemplates = query.getString(query.getColumnIndex("szablony_inspekcji"));
			
			Name = query.getString(query.getColumnIndex("imie"));
			Name = Name + " " + query.getString(query.getColumnIndex("nazwisko"));
		    	
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aContext); 
			idPosterunku = sp.getInt("IdPosterunek", 0);
			patrolModeStarted = sp.getBoolean("PatrolModeStarted", false);
			
			String accessArray = query.getString(query.getColumnIndex("access"));
			prSetAccess(accessArray, aContext);

			result = true;
		}	

		if (!query.isClosed()) query.close();

		return result;
	}	
	
	
	/**
	 * Applies each recognised child of the root element in document order. Returns true only when
	 * a Result element reads True, no ErrorCode element is met, and positionName is not item.
	 * Empty or unparsable XML returns false, as does any exception such as a non-numeric UserId,
	 * and values applied before the exception stay applied.
	 */
	public boolean prLoadUserXml(String xml, Context aContext){
		// Zwraca true jak ok
		boolean result = false;
		
		// Stored values are read first so the idPosterunku element below can be compared with the
		// previous one.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aContext); 
		idPosterunku = sp.getInt("IdPosterunek", 0);
		patrolModeStarted = sp.getBoolean("PatrolModeStarted", false);
		
		// Stays empty when the reply has no positionName element, which counts as not item.
		String positionName = "";
		String configXml = "";
		
		try{
			if (xml.length() > 0){
			    XmlDomParser xmlParser = new XmlDomParser("");
				if (xmlParser.ReadFromString(xml)) {
					Document xmlDoc = xmlParser.getXmlDoc();
					NodeList children = xmlDoc.getDocumentElement().getChildNodes();		
				
					if (children != null) {
						for (int i=0; i<children.getLength(); i++)
						{
							Node n = children.item(i);
							String name = n.getNodeName();
							
							if (name.equalsIgnoreCase("Result"))
							{
								// A later Result element overrides an earlier one.
								result = n.getTextContent().equalsIgnoreCase("True");
							}
							else if (name.equalsIgnoreCase("ErrorCode"))
							{
								// an error code always means failure
								n.getTextContent();
								result = false;
								// Leaving the loop skips every element after the error code,
								// including any later Result.
								break;
							} 
							else if (name.equalsIgnoreCase("konfiguracja"))
							{
								configXml = n.getTextContent();
							} 
							else if (name.equalsIgnoreCase("access")) {
								prSetAccess(n.getTextContent(), aContext);
							} 
							else if (name.equalsIgnoreCase("UserName")) {
								Name = n.getTextContent();
							} 
							else if (name.equalsIgnoreCase("UserId")) {
								IdEmployee = Integer.parseInt(n.getTextContent());
							} 
							else if (name.equalsIgnoreCase("EmployeeTemplates")) {
								EmployeeTemplates = n.getTextContent();
							}							
							                              
							else if (name.equalsIgnoreCase("SyncDate")) {
								String syncDateStr = n.getTextContent();
								if (!syncDateStr.isEmpty()) {
									Global.AppSettings.RemoteSyncDate = Long.parseLong(syncDateStr);
								}
							}							
							else if (name.equalsIgnoreCase("idPosterunku")) {
								int newIdPosterunek = Integer.parseInt(n.getTextContent());
								// A different id ends a started patrol mode, while the same id
								// keeps it; for example stored 3 and reply 5 give
								// patrolModeStarted false and idPosterunku 5.
								if (newIdPosterunek != idPosterunku) patrolModeStarted = false;  
								idPosterunku = newIdPosterunek;
							} 
							else if (name.equalsIgnoreCase("StartDnia")) {
								try {
									Date t = Global.timeFormat.parse(n.getTextContent());
								    if (t != null) Global.StartDnia.setTime(t);
								}
								catch (ParseException e){
									// Unparsable text falls back to 06:00:00 on 1 January 1970;
									// Calendar months start at 0, so 0 is January.
									Global.StartDnia.set(1970, 0, 1, 6, 0, 0);
								} 
							} 
							else if (name.equalsIgnoreCase("StartNocy")) {
								try {
									Date t = Global.timeFormat.parse(n.getTextContent());
								    if (t != null) Global.StartNocy.setTime(t);
								}
								catch (ParseException e){
									Global.StartNocy.set(1970, 0, 1, 22, 0, 0);
								} 
							} 
							else if (name.equalsIgnoreCase("ControlsList")) {
								Global.pointControlsBuffer.prLoadControlsFromXml(n);
							} 
							else if (name.equalsIgnoreCase("Settings")) {
								NodeList settingsList = n.getChildNodes();
								for (int j=0; j<settingsList.getLength(); j++)
								{
									n = settingsList.item(j);
									name = n.getNodeName();
									String value = n.getTextContent();
									
									if (name.equalsIgnoreCase("APP_GPS_TIME")) {
										// Empty becomes 0, and anything below 15 is raised to 15:
										// 5 gives 15, 30 stays 30.
										if (value.isEmpty()) value = "0";
										int intValue = Integer.parseInt(value);
										
										if (intValue < 15) intValue = 15;
										Global.GpsReadoutInterval = intValue;
									} 
									else if (name.equalsIgnoreCase("APP_GPS_DISTANCE")) {
										if (value.isEmpty()) value = "0";
										int intValue = Integer.parseInt(value);
										
										// The floor here is 10, so empty or 4 gives 10.
										if (intValue < 10) intValue = 10;
										Global.AppSettings.setGpsDistance(intValue);
									} 
									else if (name.equalsIgnoreCase("GoogleMapsRouting")) {
										if (value.isEmpty()) value = "0";
										int intValue = Integer.parseInt(value);
										
										// Only the number 1 enables routing; 0, 2 or empty disable
										// it, and non-numeric text throws, making the whole call
										// return false.
										Global.GoogleMapsRouting = (intValue == 1);
									} 
									else if (name.equalsIgnoreCase("GOOGLE_MAPS_KEY")) {
										Global.AgencyGoogleMapsKey = value;
									} 
								}
							} 
							else if (name.equalsIgnoreCase("positionName")) {
								positionName = n.getTextContent();
							} 
						}
					}
				}
			}
		}
		catch (Exception ex){
			return false;
		}

		// Configuration is applied only on full success and only when the reply carried non-empty
		// konfiguracja text.
		if (result && !positionName.equalsIgnoreCase("item") && !configXml.isEmpty()) {
			// load last loaded configuration
			loadConfigFromServer(configXml, aContext);
		}
		
		return result && !positionName.equalsIgnoreCase("item");
	}
	
	
	/**
	 * Strips [, ] and double quotes, then splits on commas. Example: ["56","201"] becomes 56,201
	 * and then {56, 201}, so AccessInsp and AccessInc are true and the other list-based flags
	 * false. Entries are compared as exact text, so a space after a comma keeps that id from
	 * matching.
	 */
	private void prSetAccess(String accessArray, Context aContext){
		AccessStr = accessArray;
		
		String newString = accessArray.replace("[", "");
		newString = newString.replace("]", "");
		newString = newString.replace("\"", "");
		FAccessArray = newString.split(",");
		
		AccessInsp = fnHasAccess(56);
		AccessInspManual = fnHasAccess(227);
		AccessInc = fnHasAccess(201);
		AccessIncEdit = fnHasAccess(163);
		AccessRec = fnHasAccess(202);
		AccessEvent = fnHasAccess(203);
		
		// AccessMap ignores the access list and depends only on the device check.
		AccessMap = Global.fnIsDebugDevice(aContext);
	}
	
	
	private boolean fnHasAccess(int idAccess){
		return Arrays.asList(FAccessArray).contains(String.valueOf(idAccess));
	}
	
	/**
	 * Settings are reloaded only when loadConfig reports success; otherwise the current settings
	 * remain.
	 */
	private void loadConfigFromServer(String xmlConfig, Context aContext){
		boolean result = CommonFunctions.loadConfig(xmlConfig, aContext, true);
		
		if (result) {
			// Load New settings
			Global.AppSettings.prLoadSettings(aContext, true);
		}
	}
	
}
