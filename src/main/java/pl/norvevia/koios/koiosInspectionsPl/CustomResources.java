package pl.norvevia.koios.koiosInspectionsPl;

import android.content.Context;

import pl.norvevia.Common.Global;

/**
 * Singleton class containing custom resources for client
 *
 * This class holds all custom resources for client. Normally they are kept in the string.xml file
 * (eg. R.string.new_inspection) but sometimes client wants different resources, and keeping them in
 * strings.xml is problematic. So every custom resource is converted to field in this class.
 * Inside constructor there are getters, which check if the settings contain custom resources, and
 * if they do - they are used (example key: mobileLangPLnew_inspection). If they are no custom
 * resources, resources from string.xml are used (R.string. ...).
 *
 * When adding new resources:
 * - add new String field
 * - add getResourceName(...) in the loadDefaultResources() function
 *
 * Instead of static variables and methods, use instance and getInstance()
 * method (to properly pas context).
 *
 */
public class CustomResources {

    private static volatile CustomResources instance;

    // resources in use
    public String inspectionName;
    public String confirmInspection;
    public String addControlResultsError;
    public String controlAlreadyWas;
    public String inspectionDataSuccessfullyAdded;
    public String inspectionDataSuccessfullyAddedTitle;
    public String noAccessToPost;
    public String postNoTemplates;
    public String titleInspections;
    public String logInspection;
    public String newInspection;
    public String newInspectionMsg;
    public String noInspectionForPoint;
    public String questionCloseInspection;
    public String controlDataSuccessfullyUpdated;
    public String incidentDataSuccessfullyAdded;
    public String incidentDataSuccessfullyAddedTitle;
    public String incidentDataUpdateError;
    public String noKindsForPost;
    public String actionIncident;
    public String actionsTitleIncidents;
    public String incHeaderIncData;
    public String incidentList;
    public String noIncidentsForPoint;
    public String questionCloseIncident;
    public String titleActivityIncident;
    public String zoneIncidentTypes;
    public String zoneIncidentStatuses;

    // Instance variables

    private final Context context;

    // Static methods

    public static CustomResources getInstance(Context context) {
        // Lazy creation without locking: two threads calling this at once can each build an
        // instance, and the last write wins. Only the first caller's context is used; later calls
        // return the same object whatever context they pass.
        if(instance == null) {
            // The application context is stored rather than the caller's, so the singleton does
            // not keep an Activity alive after it is destroyed.
            instance = new CustomResources(context.getApplicationContext());
        }
        return instance;
    }

    // Constructors

    private CustomResources(Context context) {
        // The context must be set before loading, because every lookup below reads resources and
        // the locale through it.
        this.context = context;
        loadDefaultResources();
    }

    /*
     *  Remember to add every new resource in this method.
     *  This method sets all resources from the settings, or from string.xml if no custom value is set
     */

    private void loadDefaultResources()  {
        // The language is read once, when the instance is created. A later locale change is not
        // picked up, because the singleton is never rebuilt. For a Polish locale this gives "PL",
        // so the settings key becomes e.g. mobileLangPLnew_inspection.
        final String consLanguageISO = context.getResources().getConfiguration().locale.getLanguage().toUpperCase();

        inspectionName = getResourceName("control_any", R.string.control_any, consLanguageISO);
        confirmInspection = getResourceName("confirm_inspection", R.string.confirm_inspection, consLanguageISO);
        addControlResultsError = getResourceName("Main_AddControlResultsError", R.string.Main_AddControlResultsError, consLanguageISO);
        controlAlreadyWas = getResourceName("Main_ControlAlreadyWas", R.string.Main_ControlAlreadyWas, consLanguageISO);
        inspectionDataSuccessfullyAdded = getResourceName("Main_InspectionDataSuccessfullyAdded", R.string.Main_InspectionDataSuccessfullyAdded, consLanguageISO);
        inspectionDataSuccessfullyAddedTitle = getResourceName("Main_InspectionDataSuccessfullyAddedTitle", R.string.Main_InspectionDataSuccessfullyAddedTitle, consLanguageISO);
        noAccessToPost = getResourceName("Main_NoAccessToPost", R.string.Main_NoAccessToPost, consLanguageISO);
        postNoTemplates = getResourceName("Main_PostNoTemplates", R.string.Main_PostNoTemplates, consLanguageISO);
        titleInspections = getResourceName("actions_title_inspections", R.string.actions_title_inspections, consLanguageISO);
        logInspection = getResourceName("log_inspection", R.string.log_inspection, consLanguageISO);
        newInspection = getResourceName("new_inspection", R.string.new_inspection, consLanguageISO);
        newInspectionMsg = getResourceName("new_inspection_msg", R.string.new_inspection_msg, consLanguageISO);
        noInspectionForPoint = getResourceName("no_inspection_for_point", R.string.no_inspection_for_point, consLanguageISO);
        questionCloseInspection = getResourceName("questionCloseInspection", R.string.questionCloseInspection, consLanguageISO);

        controlDataSuccessfullyUpdated = getResourceName("Main_ControlDataSuccessfullyUpdated", R.string.Main_ControlDataSuccessfullyUpdated, consLanguageISO);
        incidentDataSuccessfullyAdded = getResourceName("Main_IncidentDataSuccessfullyAdded", R.string.Main_IncidentDataSuccessfullyAdded, consLanguageISO);
        incidentDataSuccessfullyAddedTitle = getResourceName("Main_IncidentDataSuccessfullyAddedTitle", R.string.Main_IncidentDataSuccessfullyAddedTitle, consLanguageISO);
        incidentDataUpdateError = getResourceName("Main_IncidentDataUpdateError", R.string.Main_IncidentDataUpdateError, consLanguageISO);
        noKindsForPost = getResourceName("Main_NoKindsForPost", R.string.Main_NoKindsForPost, consLanguageISO);
        actionIncident = getResourceName("action_incident", R.string.action_incident, consLanguageISO);
        // The key spelling "lincidents" matches the string resource name and must stay as is for
        // existing overrides to match.
        actionsTitleIncidents = getResourceName("actions_title_lincidents", R.string.actions_title_lincidents, consLanguageISO);
        incHeaderIncData = getResourceName("inc_header_IncData", R.string.inc_header_IncData, consLanguageISO);
        incidentList = getResourceName("incident_list", R.string.incident_list, consLanguageISO);
        noIncidentsForPoint = getResourceName("no_incidents_for_point", R.string.no_incidents_for_point, consLanguageISO);
        questionCloseIncident = getResourceName("questionCloseIncident", R.string.questionCloseIncident, consLanguageISO);
        titleActivityIncident = getResourceName("title_activity_incident", R.string.title_activity_incident, consLanguageISO);
        // The settings key keeps the resource name, not the field name, so overrides must use
        // zone_incydenty_rodzaje.
        zoneIncidentTypes = getResourceName("zone_incydenty_rodzaje", R.string.zone_incydenty_rodzaje, consLanguageISO);
        zoneIncidentStatuses = getResourceName("zone_incydenty_status", R.string.zone_incydenty_status, consLanguageISO);


    }

    // Private methods

    private String getResourceName(String constString, Integer value, String constLanguageISO) {
        // Without a data source, every field falls back to the bundled string. If getInstance runs
        // before Global.dataSource is set, the settings are never consulted again for the life of
        // the process.
        if (Global.dataSource != null) {
            // An empty setting counts as "not customised", so a client cannot override a string
            // with an empty text. The setting is read twice per key; getSetting must not return
            // null here, or equals throws.
            return Global.dataSource.getSetting("mobileLang" + constLanguageISO + constString).equals("")
                    ? context.getResources().getString(value)
                    : Global.dataSource.getSetting("mobileLang" + constLanguageISO + constString);
        } else {
            return context.getResources().getString(value);
        }
    }
}
