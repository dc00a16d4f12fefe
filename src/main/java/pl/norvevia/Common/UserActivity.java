/*
 * Tracks when the logged-in user was last active and, once a configured idle period passes, queues
 * an automatically generated incident and inspection for the user's post, and later schedules an
 * automatic logout. Sending an inspection or incident and reading an NFC tag or QR code update the
 * static timestamps. isTimeoutUserActivity compares those timestamps with the configured limits,
 * and TimeToLogout reports when the scheduled logout time has been reached. Settings are loaded
 * from SharedPreferences into static fields and copied between preferences and JSON. All state is
 * static and shared, and the sent flags link each generated item to the user's next matching send,
 * which advances the index into the name lists.
 */
package pl.norvevia.Common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

import pl.norvevia.Common.PointControlsBuffer.IncidentData;
import pl.norvevia.Common.PointControlsBuffer.PointControl;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionFactory;
import pl.norvevia.Data.IncidentKind;
import pl.norvevia.Data.IncidentKinds;
import pl.norvevia.koios.koiosInspectionsPl.R;

public class UserActivity {

    /**
     * Configuration fields, filled in by loadFromPreferences; the initializers match the defaults
     * used there, so they apply until that method runs.
     */
    public static boolean enable_checking_user_activity = false;
	public static int checking_user_activity_max_inactivity_time = 60;
	/**
	 * Lists of incident and inspection names used for generation, in order; after
	 * loadFromPreferences each holds at least one entry, because an empty list gets the "No
	 * activity" placeholder.
	 */
	public static ArrayList<String> checking_user_activity_incidents_name_generate = new ArrayList<String>();
	public static ArrayList<String> checking_user_activity_inspections_name_generate = new ArrayList<String>();
	public static String checking_user_activity_inspection_name_to_begin_break= "Begin break";
	public static String checking_user_activity_inspection_name_to_end_break = "End break";
	public static boolean condition_activity_execute_inspection_incident = true;
	public static   boolean condition_activity_read_nfc_qrcode = true;
	public static   int checking_user_logout_after_inactive_time = 90;
	public static   String checking_user_activity_incident_name_generate_logout = "AUTO LOGOUT";
	public static   String checking_user_activity_inspection_name_generate_logout = "AUTO LOGOUT";
	
	/**
	 * Timestamp of the last activity for the inactivity check; 0 means nothing recorded yet, and
	 * UserIsInactive never fires while it is 0.
	 */
	private static long LastUserActivityTime = 0;
	/**
	 * Separate timestamp for the logout check; it is not moved when updateLastUserActivityTime is
	 * called with false, so generated items do not postpone logout.
	 */
	private static long LastUserActivityTimeToLogout = 0;
	/**
	 * Moment at which TimeToLogout starts returning true; 0 means no logout is scheduled.
	 */
	private static long TimeLogout = 0;
	public static boolean ActiveBreak = false;
	/**
	 * Positions in the name lists of the name used for the next generated incident or inspection;
	 * real activity resets them to 0, and they never move past the last index of their list.
	 */
	public static int IndexIncident = 0;
	public static int IndexInspection = 0;
	
	/**
	 * Set when an item has been generated for inactivity, and cleared once the user sends an item
	 * matching the current name; while set, that matching send counts as a reply rather than as
	 * full activity.
	 */
	private static boolean sentIncidentInactivity = false;
	private static boolean sentInspectionInactivity = false;
	
	public static void Clear(){

		// State is reset only when no employee is set (IdEmployee <= 0), so calling this while an
		// employee is logged in keeps the timers and indexes.
		if (Global.User.IdEmployee <= 0) {
			LastUserActivityTimeToLogout = 0;
			LastUserActivityTime = 0;
			TimeLogout = 0;
			IndexIncident = 0;
			IndexInspection = 0;
			ActiveBreak = false;
			sentIncidentInactivity = false;
			sentInspectionInactivity = false;
		}
	}
	
	/**
	 * Numeric settings are stored as strings, and a parse failure falls back to the default, so
	 * "abc" for the idle time gives 60. The name lists are rebuilt from scratch on every call.
	 */
	public static void loadFromPreferences(SharedPreferences prefs){
        enable_checking_user_activity = prefs.getBoolean("enable_checking_user_activity", false);
        String time_max_inactive =  prefs.getString("checking_user_activity_max_inactivity_time", "60");
        try{
        	checking_user_activity_max_inactivity_time = Integer.parseInt(time_max_inactive);
        }catch(Exception ex){
        	checking_user_activity_max_inactivity_time = 60;
        }
        checking_user_activity_incidents_name_generate.clear();
        checking_user_activity_inspections_name_generate.clear();     
        // The indexes point into these lists, which may come back shorter.
        IndexIncident = 0;
        IndexInspection = 0;

        // jesli istnieje incydent w starym ustawieniu -  przeniesienie do ArrayList
        String incident = prefs.getString("checking_user_activity_incident_name_generate", "");
        // After the old single key is moved to the "_1" key, the loop below reads it as the first
        // list entry.
        if (!incident.isEmpty()) {
            prefs.edit().remove("checking_user_activity_incident_name_generate").apply();
            prefs.edit().putString("checking_user_activity_incident_name_generate" + "_" + Integer.toString(1), incident).apply();
            prefs.edit().apply();
            prefs.edit().commit();
        }

        // utworz ArrayList<String> checking_user_activity_incidents_name_generate;
        incident = prefs.getString("checking_user_activity_incident_name_generate" + "_" + Integer.toString(1), "");
        // Reads keys "_1", "_2" and so on until the first missing or empty value, so a gap ends
        // the list: with "_1", "_2" and "_4" set, only two names are loaded.
        int i = 1;
        while(!incident.isEmpty()) {
            checking_user_activity_incidents_name_generate.add(incident);
            i += 1;
            incident = prefs.getString("checking_user_activity_incident_name_generate" + "_" + Integer.toString(i), "");
        }

        // The placeholder is written back to the preferences as well as to the list, so later
        // loads find it and index 0 always has an entry.
        if (checking_user_activity_incidents_name_generate.size() == 0) {
            prefs.edit().putString("checking_user_activity_incident_name_generate_" + Integer.toString(1), "No activity").apply();
            checking_user_activity_incidents_name_generate.add("No activity");
        }

        // jesli istnieje inspekcja w starym ustawieniu -  przeniesienie do ArrayList
        String inspection = prefs.getString("checking_user_activity_inspection_name_generate", "");
        // Comparing with equalsIgnoreCase("") has the same effect as isEmpty here; the migration
        // and loop match the incident branch above.
        if (!inspection.equalsIgnoreCase("")) {
            prefs.edit().remove("checking_user_activity_inspection_name_generate").apply();
            prefs.edit().putString("checking_user_activity_inspection_name_generate" + "_" + Integer.toString(1), inspection).apply();
            prefs.edit().apply();
            prefs.edit().commit();
        }

        // utworz ArrayList<String> checking_user_activity_inspections_name_generate;
        inspection = prefs.getString("checking_user_activity_inspection_name_generate" + "_" + Integer.toString(1), "");
        i = 1;
        while(!inspection.equalsIgnoreCase("")) {
            checking_user_activity_inspections_name_generate.add(inspection);
            i += 1;
            inspection = prefs.getString("checking_user_activity_inspection_name_generate" + "_" + Integer.toString(i), "");
        }

        if (checking_user_activity_inspections_name_generate.size() == 0) {
            prefs.edit().putString("checking_user_activity_inspection_name_generate_" + Integer.toString(1), "No activity").apply();
            checking_user_activity_inspections_name_generate.add("No activity");
        }

        checking_user_activity_inspection_name_to_begin_break= prefs.getString("checking_user_activity_inspection_name_to_begin_break", "Begin break");   
        checking_user_activity_inspection_name_to_end_break = prefs.getString("checking_user_activity_inspection_name_to_end_break", "End break");
        condition_activity_execute_inspection_incident = prefs.getBoolean("condition_activity_execute_inspection_incident", true);
        condition_activity_read_nfc_qrcode =  prefs.getBoolean("condition_activity_read_nfc_qrcode", true);
        // Logout limit, parsed like the idle limit, with 90 as the fallback.
        String logout_time =  prefs.getString("checking_user_logout_after_inactive_time", "90");
        try{
        	checking_user_logout_after_inactive_time = Integer.parseInt(logout_time);
        }catch(Exception ex){
        	checking_user_logout_after_inactive_time = 90;
        }
       
        checking_user_activity_incident_name_generate_logout = prefs.getString("checking_user_activity_incident_name_generate_logout", "AUTO LOGOUT");
        checking_user_activity_inspection_name_generate_logout = prefs.getString("checking_user_activity_inspection_name_generate_logout", "AUTO LOGOUT");
	}
	
	public static String getPreferenceSummary(Context context){
		if (UserActivity.enable_checking_user_activity)
			return context.getString(R.string.CheckingUserActivity_Enabled);
		else
			return context.getString(R.string.CheckingUserActivity_Disabled);
	}

	/**
	 * Counts as full activity: both timers move to now, and both indexes go back to 0, so the next
	 * generation starts again from the first name in each list.
	 */
	public static void updateLastUserActivityTime(){
		IndexIncident = 0;
		IndexInspection = 0;
		updateLastUserActivityTime(true);
	}
	
	/**
	 * With false, only the inactivity timer moves, and the logout countdown keeps running from the
	 * last full activity.
	 */
	public static void updateLastUserActivityTime(boolean time_to_logout){
		LastUserActivityTime = CommonFunctions.getTime();
		if(time_to_logout){
			LastUserActivityTimeToLogout = CommonFunctions.getTime();
		}
	}
	
	
	public static void sendingInspection(PointControl pointControl){
		// The break inspections are checked first; ActiveBreak = true makes isTimeoutUserActivity
		// skip all checks until the end-break inspection is sent.
		if(pointControl.nameOrIdIsOk(checking_user_activity_inspection_name_to_begin_break)){
			UserActivity.updateLastUserActivityTime();
			UserActivity.ActiveBreak = true;
		}else if(pointControl.nameOrIdIsOk(checking_user_activity_inspection_name_to_end_break)){
			UserActivity.updateLastUserActivityTime();
			UserActivity.ActiveBreak = false;
		}
		
		// For example, with the list [A, B], index 0 and A just generated, sending A resets only
		// the inactivity timer, clears the flag and moves the index to 1, so the next generation
		// uses B. Any other inspection, or A when nothing was generated, counts as full activity
		// and resets the index to 0.
		if(UserActivity.condition_activity_execute_inspection_incident){
			String name = "";
			// The size check keeps get() within range; when the index is out of range, the name is
			// left as the empty string.
			if(UserActivity.checking_user_activity_inspections_name_generate.size() > IndexInspection){
				name = UserActivity.checking_user_activity_inspections_name_generate.get(IndexInspection); 
			}
			boolean validName = pointControl.nameOrIdIsOk(name);
			
			if(validName && sentInspectionInactivity){
				UserActivity.updateLastUserActivityTime(false);
				sentInspectionInactivity = false;
				// At the last name the index stays put, so later generations keep using the last
				// entry.
				if(UserActivity.checking_user_activity_inspections_name_generate.size() > (IndexInspection + 1)){
					IndexInspection = IndexInspection + 1;
				}
			}else{
				UserActivity.updateLastUserActivityTime();
			}
		}
	}
	
	/**
	 * Mirrors the inspection logic using the incident list, index and flag; an incident does not
	 * start or end a break.
	 */
	public static void sendingIncident(IncidentData incidentData){
	
		if(UserActivity.condition_activity_execute_inspection_incident){
			
			String name = "";
			if(UserActivity.checking_user_activity_incidents_name_generate.size() > IndexIncident){
				name = UserActivity.checking_user_activity_incidents_name_generate.get(IndexIncident); 
			}
			boolean validName = incidentData.nameOrIdIsOk(name);
			
			if(validName && sentIncidentInactivity){
				UserActivity.updateLastUserActivityTime(false);
				sentIncidentInactivity = false;
				
				if(UserActivity.checking_user_activity_incidents_name_generate.size() > (IndexIncident + 1)){
					IndexIncident = IndexIncident + 1;		
				}
				
			}else{
				UserActivity.updateLastUserActivityTime();
			}
			
		}
	}
	
	public static void readNFCQRCode(){
		// A scan counts as full activity only when this condition is enabled; when it is disabled,
		// the call has no effect.
		if(UserActivity.condition_activity_read_nfc_qrcode){
			updateLastUserActivityTime();
		}
	}
	
	public static void isTimeoutUserActivity(Context context){
	    
		// Nothing is checked when no post is assigned, during a break, or when checking is
		// disabled.
		if(Global.User.idPosterunku <= 0  || UserActivity.ActiveBreak || !UserActivity.enable_checking_user_activity){
			return;
		}

		// The idle and logout checks are independent and can both fire in one call. For example,
		// with limits of 60 and 90 and no activity, items are generated at 60*60 and again at
		// 120*60 past the last activity, and logout fires at 90*60.
		if(UserActivity.UserIsInactive()){
			// Only the inactivity timer is reset before generating, so the next idle report needs
			// another full period while the logout countdown continues.
			UserActivity.updateLastUserActivityTime(false);
			UserActivity.generateIncident(context);
			UserActivity.generateInspection(context);
		}
		
		if(UserActivity.UserIsInactiveToLogout()){
			// A full reset, so the logout check does not fire again right away, and the indexes
			// restart at 0.
			UserActivity.updateLastUserActivityTime();

			boolean wyslanoIncydent = UserActivity.generateAutoLogoutIncident(context);
			boolean wyslanoInspekcje = UserActivity.generateAutoLogoutInspection(context);

			// opoznienie wylogowania, gdy cos zostalo wyslane
			int delay = (wyslanoIncydent || wyslanoInspekcje) ? 15 : 0;
			TimeLogout = CommonFunctions.getTime() + delay;
		}
	}
	
	private static boolean UserIsInactive(){
		// The setting is multiplied by 60 before being compared with getTime(), so the default 60
		// gives LastUserActivityTime + 3600. The comparison is strict, and the check also requires
		// a logged-in user.
		if (LastUserActivityTime > 0 &&  ( LastUserActivityTime +  (UserActivity.checking_user_activity_max_inactivity_time * 60)) < CommonFunctions.getTime() &&  Global.User != null && Global.User.userLogged ) {
			return true;
		}else{
			return false;
		}
	}
	
	private static boolean UserIsInactiveToLogout(){
		// Same test as UserIsInactive, but using the logout timestamp and limit: with the default
		// 90, the threshold is LastUserActivityTimeToLogout + 5400.
		if (LastUserActivityTimeToLogout > 0 &&  ( LastUserActivityTimeToLogout +  (checking_user_logout_after_inactive_time * 60)) < CommonFunctions.getTime() &&  Global.User != null && Global.User.userLogged) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Writes the event to the local system log and also queues it as a system-log question for
	 * sending.
	 */
	private static void prSystemLog(int logType, String message){
		Global.dataSource.systemLogInsert(logType, message);
        Question q = QuestionFactory.CreateQuestionFrameSystemLog(logType, message);
        AddQuestionToBuffer(q, true);
	}
	
	/**
	 * A null question from the factory is dropped instead of being passed to the communication
	 * service.
	 */
	private static void AddQuestionToBuffer(Question question, boolean interactive) {
		if (question != null){
			Global.communicationService.AddQuestion(question, interactive);
		}
    }
	
	private static void generateIncident(Context context){
		
		// Looks up the incident kind configured for the user's post under the current name from
		// the list.
		int idObiektu = Global.dataSource.getIdObiektu(Global.User.idPosterunku);
		
		 try{
	    	   
			 IncidentData incidentData = new IncidentData();
			 incidentData.idObiektu = idObiektu;
			 incidentData.prLoadPointData(idObiektu, Global.User.idPosterunku);
	         IncidentKinds incidentKinds = new IncidentKinds();
	         IncidentKind ik = null;
	        
	         if (Global.User.idPosterunku > 0 )
	         	ik = incidentKinds.getIncidentKindFromIdPoint(Global.User.idPosterunku, checking_user_activity_incidents_name_generate.get(IndexIncident));
	         
	         if(ik != null){
	         	incidentData.prLoadIncidentKind(ik.KindId);
	        	 // The user's own incident, if one is open, is put back afterwards.
	        	 IncidentData userIncident = Global.CurrentIncident;
	        	 // Global.CurrentIncident is swapped in because the log lines and the save
	        	 // question are built from it.
	        	 Global.CurrentIncident = incidentData;
	        	 prSystemLog(SystemLogEvents.MOBILE_INCIDENT_NEW, context.getString(R.string.log_point) + incidentData.getAccountName() + "<br>" + context.getString(R.string.log_incydent) + incidentData.getName());
	        	 prSystemLog(SystemLogEvents.MOBILE_INCIDENT_SAVE, context.getString(R.string.log_point) + Global.CurrentIncident.getAccountName() + "<br>" + context.getString(R.string.log_incydent) + Global.CurrentIncident.getName());
	        	 // The flag is set before queuing, so the next send of this incident name is
	        	 // treated as the reply.
	        	 sentIncidentInactivity = true;
		             Question q = QuestionFactory.CreateQuestionFrameSaveIncident(Global.CurrentIncident, Global.mainHandler);
		             AddQuestionToBuffer(q, true);				
		             Global.CurrentIncident = userIncident;
	         }else{
	        	 // When the post has no kind with this name, the index moves on, so the next idle
	        	 // period tries the next name; it stops at the last one.
	        	 if(UserActivity.checking_user_activity_incidents_name_generate.size() > (IndexIncident + 1)){
					 IndexIncident = IndexIncident + 1;		
				}
	         }
		 } catch (IllegalArgumentException iae) {
	            // These exceptions are only printed; if one is thrown before the flag is set, the
	            // generation counts as not done.
	            iae.printStackTrace();
	     } catch (IllegalStateException ise) {
	            ise.printStackTrace();
	     }
	}
	
	/**
	 * Same flow as generateIncident but with the fixed logout name, without a sent flag or index
	 * changes; it returns true only when the save question has been queued, and
	 * Global.CurrentIncident keeps the generated incident.
	 */
	private static boolean generateAutoLogoutIncident(Context context){
		int idObiektu = Global.dataSource.getIdObiektu(Global.User.idPosterunku);
		
		boolean wyslano = false;
		 try{
	    	   
			 IncidentData incidentData = new IncidentData();
			 incidentData.idObiektu = idObiektu;
			 incidentData.prLoadPointData(idObiektu, Global.User.idPosterunku);
	         IncidentKinds incidentKinds = new IncidentKinds();
	         IncidentKind ik = null;
	         
	         if (Global.User.idPosterunku > 0 )	
	        	 ik = incidentKinds.getIncidentKindFromIdPoint(Global.User.idPosterunku, UserActivity.checking_user_activity_incident_name_generate_logout);
	         
	         if(ik != null){
	        	incidentData.prLoadIncidentKind(ik.KindId);
	        	Global.CurrentIncident = incidentData;
	        	prSystemLog(SystemLogEvents.MOBILE_INCIDENT_NEW, context.getString(R.string.log_point) + incidentData.getAccountName() + "<br>" + context.getString(R.string.log_incydent) + incidentData.getName());
	        	prSystemLog(SystemLogEvents.MOBILE_INCIDENT_SAVE, context.getString(R.string.log_point) + Global.CurrentIncident.getAccountName() + "<br>" + context.getString(R.string.log_incydent) + Global.CurrentIncident.getName());

		        Question q = QuestionFactory.CreateQuestionFrameSaveIncident(Global.CurrentIncident, Global.mainHandler);
		        AddQuestionToBuffer(q, true);
		        wyslano = true;				
	         }
		 } catch (IllegalArgumentException iae) {
	            iae.printStackTrace();
	     } catch (IllegalStateException ise) {
	            ise.printStackTrace();
	     }
		 return wyslano;
	}
	
	private static void generateInspection(Context context){
		
		// The user's own inspection, if one is open, is put back afterwards.
		PointControl userInspection = Global.CurrentInspection;
		// A fresh PointControl for the user's post becomes current, because prLoadScheme and the
		// save question work on Global.CurrentInspection.
		Global.CurrentInspection = new PointControl();
		Global.CurrentInspection.fnInitByPoint(Global.User.idPosterunku);
		
		int idSchematu = -1;

        SchemeList schemes = Global.dataSource.getAll_posterunki_szablony(Global.User.idPosterunku, false);

        // The first scheme of the post whose name or id matches the current list name is used;
        // idSchematu stays -1 when none matches.
        for (int i = 0; i < schemes.size(); i++) {
            Scheme schema = schemes.get(i);            
            if(schema.nameOrIdIsOk(UserActivity.checking_user_activity_inspections_name_generate.get(IndexInspection))){
            	idSchematu = schema.IdScheme;
            	break;
            }
        }
        
        if(idSchematu > -1){
        	
        	Global.CurrentInspection.prLoadScheme(idSchematu);
	        Calendar calendar = Calendar.getInstance();
	        // The start time is stored in both local and UTC format, taken from the same Calendar
	        // instant.
	        Global.CurrentInspection.InspectionStartTime = Global.dateTimeFormat.format(calendar.getTime());
	        Global.CurrentInspection.InspectionStartTimeUTC = Global.dateTimeFormatUTC.format(calendar.getTime());
	
	        String msg = context.getString(R.string.log_point) + Global.CurrentInspection.getAccountName() + "<br>" + context.getString(R.string.log_inspection) + Global.CurrentInspection.getName();
	        prSystemLog(SystemLogEvents.MOBILE_INSPECTION_NEW, msg);
		    // As with incidents, the flag is set before queuing, so the user's next inspection
		    // with this name advances the index.
		    sentInspectionInactivity = true;
	        Question q = QuestionFactory.CreateQuestionFrameSaveControl(Global.CurrentInspection, Global.mainHandler);
	        Global.communicationService.AddQuestion(q, true);
	        prSystemLog(SystemLogEvents.MOBILE_INSPECTION_SAVE, msg);   
	        // The previous value comes back after queuing, so the generated inspection does not
	        // remain the current one.
	        Global.CurrentInspection = userInspection;
	        
        }else{
        	// With no matching scheme, the previous inspection is restored and the index moves on,
        	// stopping at the last name.
        	Global.CurrentInspection = userInspection;
        	if(UserActivity.checking_user_activity_inspections_name_generate.size() > (IndexInspection + 1)){
   			 IndexInspection = IndexInspection + 1;		
   		}
        }
	}
	
	/**
	 * Builds and queues an inspection from the scheme matching the logout name, returning true
	 * only when one is queued. After queuing, Global.CurrentInspection is set to null, and with no
	 * match the new PointControl stays current.
	 */
	private static boolean generateAutoLogoutInspection(Context context){
		Global.CurrentInspection = new PointControl();
		Global.CurrentInspection.fnInitByPoint(Global.User.idPosterunku);
		int idSchematu = -1;

        SchemeList schemes = Global.dataSource.getAll_posterunki_szablony(Global.User.idPosterunku, false);
        boolean wyslano = false;
        for (int i = 0; i < schemes.size(); i++) {
            Scheme schema = schemes.get(i);            
            if(schema.nameOrIdIsOk(UserActivity.checking_user_activity_inspection_name_generate_logout)){
            	idSchematu = schema.IdScheme;
            	break;
            }
        }
        
        if(idSchematu > -1){
        	Global.CurrentInspection.prLoadScheme(idSchematu);
        	Calendar calendar = Calendar.getInstance();
        	Global.CurrentInspection.InspectionStartTime = Global.dateTimeFormat.format(calendar.getTime());
        	Global.CurrentInspection.InspectionStartTimeUTC = Global.dateTimeFormatUTC.format(calendar.getTime());
	
	        String msg = context.getString(R.string.log_point) + Global.CurrentInspection.getAccountName() + "<br>" + context.getString(R.string.log_inspection) + Global.CurrentInspection.getName();
	        prSystemLog(SystemLogEvents.MOBILE_INSPECTION_NEW, msg);
	        Question q = QuestionFactory.CreateQuestionFrameSaveControl(Global.CurrentInspection, Global.mainHandler);
	        Global.communicationService.AddQuestion(q, true);
	        prSystemLog(SystemLogEvents.MOBILE_INSPECTION_SAVE, msg);
	        Global.CurrentInspection = null;
	        wyslano = true;
        }
        
        return wyslano;
        
	}
	
	public static boolean TimeToLogout(){
		// True once the scheduled time has been reached; it stays true until TimeLogout changes,
		// which happens only in Clear (when no employee is set) or when the logout check fires
		// again.
		return UserActivity.TimeLogout > 0 && UserActivity.TimeLogout <= CommonFunctions.getTime();
	}

	/**
	 * Reads the stored preference values rather than the static fields, so numbers go out as their
	 * stored strings, even ones that did not parse. The lists are written under the same "_n"
	 * keys, stopping at the first empty value.
	 */
	public static void toJson(JSONObject jsonObject, SharedPreferences prefs){
		String value = "";
		int i = 1;

		try {
			jsonObject.put("enable_checking_user_activity", prefs.getBoolean("enable_checking_user_activity", false));
			jsonObject.put("checking_user_activity_max_inactivity_time", prefs.getString("checking_user_activity_max_inactivity_time", "60"));
			
			// wczytaj checking_user_activity_incidents_name_generate;
			value = prefs.getString("checking_user_activity_incident_name_generate" + "_" + Integer.toString(i), "");
			i = 1;
			while(!value.equalsIgnoreCase("")) {
				jsonObject.put("checking_user_activity_incident_name_generate" + "_" + Integer.toString(i), value);
				i += 1;
				value = prefs.getString("checking_user_activity_incident_name_generate" + "_" + Integer.toString(i), "");
			}
			
			// wczytaj checking_user_activity_inspections_name_generate;
			i = 1;
			value = prefs.getString("checking_user_activity_inspection_name_generate" + "_" + Integer.toString(i), "");
			while(!value.equalsIgnoreCase("")) {
				jsonObject.put("checking_user_activity_inspection_name_generate" + "_" + Integer.toString(i), value);
				i += 1;
				value = prefs.getString("checking_user_activity_inspection_name_generate" + "_" + Integer.toString(i), "");
			}
			
			jsonObject.put("checking_user_activity_inspection_name_to_begin_break", prefs.getString("checking_user_activity_inspection_name_to_begin_break", "Begin break"));   
			jsonObject.put("checking_user_activity_inspection_name_to_end_break", prefs.getString("checking_user_activity_inspection_name_to_end_break", "End break"));
			jsonObject.put("condition_activity_execute_inspection_incident", prefs.getBoolean("condition_activity_execute_inspection_incident", true));
			jsonObject.put("condition_activity_read_nfc_qrcode",  prefs.getBoolean("condition_activity_read_nfc_qrcode", true));			
			jsonObject.put("checking_user_logout_after_inactive_time",  prefs.getString("checking_user_logout_after_inactive_time", "90"));
			jsonObject.put("checking_user_activity_incident_name_generate_logout",  prefs.getString("checking_user_activity_incident_name_generate_logout", "AUTO LOGOUT"));
			jsonObject.put("checking_user_activity_inspection_name_generate_logout",  prefs.getString("checking_user_activity_inspection_name_generate_logout", "AUTO LOGOUT"));
					
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Copies only the keys present in the JSON into the editor; other preferences keep their
	 * values, and the caller must still apply or commit the editor.
	 */
	public static void jsonToSharePreferencesEditor(JSONObject jsonObject , SharedPreferences.Editor prefsEditor){
		int i = 1;

		try {
			if (jsonObject.has("enable_checking_user_activity")) {
				prefsEditor.putBoolean("enable_checking_user_activity", jsonObject.getBoolean("enable_checking_user_activity"));
			}
			if (jsonObject.has("checking_user_activity_max_inactivity_time")) {
				prefsEditor.putString("checking_user_activity_max_inactivity_time", jsonObject.getString("checking_user_activity_max_inactivity_time"));
			}

			// przepisz kolejne nazwy incydentow i inspekcji z JSON
			i = 1;
			// Copying stops at the first missing index, and higher keys already in the preferences
			// are not removed. For example, with "_1" to "_3" stored and only "_1" and "_2" in the
			// JSON, "_3" remains and loadFromPreferences will read three names.
			while (jsonObject.has("checking_user_activity_incident_name_generate" + "_" + Integer.toString(i))) {
				prefsEditor.putString("checking_user_activity_incident_name_generate" + "_" + Integer.toString(i),
						jsonObject.getString("checking_user_activity_incident_name_generate" + "_" + Integer.toString(i)));
				i += 1;
			}
			i = 1;
			while (jsonObject.has("checking_user_activity_inspection_name_generate" + "_" + Integer.toString(i))) {
				prefsEditor.putString("checking_user_activity_inspection_name_generate" + "_" + Integer.toString(i),
						jsonObject.getString("checking_user_activity_inspection_name_generate" + "_" + Integer.toString(i)));
				i += 1;
			}
			
			if (jsonObject.has("checking_user_activity_inspection_name_to_begin_break")) {
				prefsEditor.putString("checking_user_activity_inspection_name_to_begin_break", jsonObject.getString("checking_user_activity_inspection_name_to_begin_break"));
			}
			if (jsonObject.has("checking_user_activity_inspection_name_to_end_break")) {
				prefsEditor.putString("checking_user_activity_inspection_name_to_end_break", jsonObject.getString("checking_user_activity_inspection_name_to_end_break"));
			}	
			if (jsonObject.has("condition_activity_execute_inspection_incident")) {
				prefsEditor.putBoolean("condition_activity_execute_inspection_incident", jsonObject.getBoolean("condition_activity_execute_inspection_incident"));
			}		
			if (jsonObject.has("condition_activity_read_nfc_qrcode")) {
				prefsEditor.putBoolean("condition_activity_read_nfc_qrcode", jsonObject.getBoolean("condition_activity_read_nfc_qrcode"));
			}	
			if (jsonObject.has("checking_user_logout_after_inactive_time")) {
				prefsEditor.putString("checking_user_logout_after_inactive_time", jsonObject.getString("checking_user_logout_after_inactive_time"));
			}
			if (jsonObject.has("checking_user_activity_incident_name_generate_logout")) {
				prefsEditor.putString("checking_user_activity_incident_name_generate_logout", jsonObject.getString("checking_user_activity_incident_name_generate_logout"));
			}
			if (jsonObject.has("checking_user_activity_inspection_name_generate_logout")) {
				prefsEditor.putString("checking_user_activity_inspection_name_generate_logout", jsonObject.getString("checking_user_activity_inspection_name_generate_logout"));
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
}
