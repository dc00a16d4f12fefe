/*
 * Rebuilds the static incident-name list from the five fields of the list dialog when its Close
 * button is pressed, then writes the list to preferences. It next refreshes the summary text in
 * the main settings dialog and closes only the list dialog. UserActivity's list is the shared
 * state between this listener and the dialog that shows the summary.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import pl.norvevia.Common.UserActivity;

class IncidentNamesDialogCloseListener implements View.OnClickListener {

    final CheckingUserActivityPreferenceClickListener outer;
    final EditText editText1;
    final EditText editText2;
    final EditText editText3;
    final EditText editText4;
    final EditText editText5;
    final SharedPreferences sharedPrefs;
    /**
     * Summary view that belongs to the main dialog and is rewritten here, so the change shows
     * without reopening the dialog.
     */
    final TextView textViewIncidentNameGenerateAfterInactivityTime;
    final Dialog alertDialog;

    IncidentNamesDialogCloseListener(CheckingUserActivityPreferenceClickListener outer, EditText editText1, EditText editText2, EditText editText3, EditText editText4, EditText editText5, SharedPreferences sharedPrefs, TextView textViewIncidentNameGenerateAfterInactivityTime, Dialog alertDialog) {
        this.outer = outer;
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.sharedPrefs = sharedPrefs;
        this.textViewIncidentNameGenerateAfterInactivityTime = textViewIncidentNameGenerateAfterInactivityTime;
        this.alertDialog = alertDialog;
    }

    /**
     * Order matters: the in-memory list is rebuilt first, and the stored keys and the summary are
     * then both derived from it.
     */
    @Override
    public void onClick(View v) {
        // Clearing first means the list holds only what the fields contain now; blank or
        // whitespace-only fields are skipped and the rest close up, so "A", "", " B ", "", ""
        // becomes ["A", "B"].
        UserActivity.checking_user_activity_incidents_name_generate.clear();
        String incidentNameToAdd = editText1.getText().toString().trim();
        if(!incidentNameToAdd.isEmpty()){
            UserActivity.checking_user_activity_incidents_name_generate.add(incidentNameToAdd);
        }
        incidentNameToAdd = editText2.getText().toString().trim();
        if(!incidentNameToAdd.isEmpty()){
            UserActivity.checking_user_activity_incidents_name_generate.add(incidentNameToAdd);
        }
        incidentNameToAdd = editText3.getText().toString().trim();
        if(!incidentNameToAdd.isEmpty()){
            UserActivity.checking_user_activity_incidents_name_generate.add(incidentNameToAdd);
        }
        incidentNameToAdd = editText4.getText().toString().trim();
        if(!incidentNameToAdd.isEmpty()){
            UserActivity.checking_user_activity_incidents_name_generate.add(incidentNameToAdd);
        }
        incidentNameToAdd = editText5.getText().toString().trim();
        if(!incidentNameToAdd.isEmpty()){
            UserActivity.checking_user_activity_incidents_name_generate.add(incidentNameToAdd);
        }

        //remove keys
        sharedPrefs.edit().remove("checking_user_activity_incident_name_generate_1").apply();
        // All five numbered keys are removed before the rewrite, so a list that shrinks from four
        // names to two does not leave old values under keys _3 and _4.
        sharedPrefs.edit().remove("checking_user_activity_incident_name_generate_2").apply();
        sharedPrefs.edit().remove("checking_user_activity_incident_name_generate_3").apply();
        sharedPrefs.edit().remove("checking_user_activity_incident_name_generate_4").apply();
        sharedPrefs.edit().remove("checking_user_activity_incident_name_generate_5").apply();
        //add again
        for(int i=0;i< UserActivity.checking_user_activity_incidents_name_generate.size();i++){
            // Keys are 1-based and follow list order, so index 0 is stored under the suffix _1;
            // because empty fields were skipped, the stored keys have no gaps.
            String incidentName = UserActivity.checking_user_activity_incidents_name_generate.get(i);
            sharedPrefs.edit().putString("checking_user_activity_incident_name_generate_" + (i + 1), incidentName).apply();
        }

        sharedPrefs.edit().apply();
        sharedPrefs.edit().commit();

        //refresh view settings
        textViewIncidentNameGenerateAfterInactivityTime.setText("");
        // Uses the same format as when the dialog was opened: one name per line, each followed by
        // "\n".
        for (String incName : UserActivity.checking_user_activity_incidents_name_generate) {
            textViewIncidentNameGenerateAfterInactivityTime.setText(textViewIncidentNameGenerateAfterInactivityTime.getText() + incName + "\n");
        }
        // Only the list dialog is dismissed; the main settings dialog stays open, showing the
        // refreshed summary.
        alertDialog.dismiss();
    }
}
