/*
 * Handles the confirm click of the user-activity settings dialog. It copies each switch and text
 * field into shared preferences under fixed keys, reloads UserActivity from those preferences,
 * refreshes the preference's summary and closes the dialog. The widgets, the preference and the
 * dialog come in through the constructor and are held as finals. The shared preferences and the
 * fragment come from the outer click listener. Text fields are stored exactly as typed, with no
 * parsing or checks, so an empty or arbitrary string is saved as it is.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.preference.Preference;

import pl.norvevia.Common.UserActivity;

class CheckingUserActivityDialogCloseListener implements View.OnClickListener {

    /**
     * Supplies sharedPrefs, and the fragment whose context builds the summary.
     */
    final CheckingUserActivityPreferenceClickListener outer;
    final Switch switchCheckingUserActivity;
    final EditText editTextMaxInactivityTime;
    final EditText editTextInspectionNameBeginBreak;
    final EditText editTextInspectionNameEndBreak;
    final Switch switchConditionActivityExecuteInspectionIncident;
    final Switch switchConditionActivityReadNfcQrcode;
    final EditText editTextLogoutAfterInactivityTime;
    final EditText editTextIncidentNameAfterLogout;
    final EditText editTextInspectionNameAfterLogout;
    final Preference preference;
    final Dialog alertDialogUserActivity;

    CheckingUserActivityDialogCloseListener(CheckingUserActivityPreferenceClickListener outer, Switch switchCheckingUserActivity, EditText editTextMaxInactivityTime, EditText editTextInspectionNameBeginBreak, EditText editTextInspectionNameEndBreak, Switch switchConditionActivityExecuteInspectionIncident, Switch switchConditionActivityReadNfcQrcode, EditText editTextLogoutAfterInactivityTime, EditText editTextIncidentNameAfterLogout, EditText editTextInspectionNameAfterLogout, Preference preference, Dialog alertDialogUserActivity) {
        this.outer = outer;
        this.switchCheckingUserActivity = switchCheckingUserActivity;
        this.editTextMaxInactivityTime = editTextMaxInactivityTime;
        this.editTextInspectionNameBeginBreak = editTextInspectionNameBeginBreak;
        this.editTextInspectionNameEndBreak = editTextInspectionNameEndBreak;
        this.switchConditionActivityExecuteInspectionIncident = switchConditionActivityExecuteInspectionIncident;
        this.switchConditionActivityReadNfcQrcode = switchConditionActivityReadNfcQrcode;
        this.editTextLogoutAfterInactivityTime = editTextLogoutAfterInactivityTime;
        this.editTextIncidentNameAfterLogout = editTextIncidentNameAfterLogout;
        this.editTextInspectionNameAfterLogout = editTextInspectionNameAfterLogout;
        this.preference = preference;
        this.alertDialogUserActivity = alertDialogUserActivity;
    }

    @Override
    public void onClick(View v) {
        //save setting
        outer.sharedPrefs.edit().putBoolean("enable_checking_user_activity",switchCheckingUserActivity.isChecked()).apply();

        // Kept as text: what was typed, even an empty string, is stored unchanged.
        outer.sharedPrefs.edit().putString("checking_user_activity_max_inactivity_time",
                editTextMaxInactivityTime.getText().toString()).apply();

        outer.sharedPrefs.edit().putString("checking_user_activity_inspection_name_to_begin_break",
                editTextInspectionNameBeginBreak.getText().toString()).apply();

        outer.sharedPrefs.edit().putString("checking_user_activity_inspection_name_to_end_break",
                editTextInspectionNameEndBreak.getText().toString()).apply();

        outer.sharedPrefs.edit().putBoolean("condition_activity_execute_inspection_incident",
                switchConditionActivityExecuteInspectionIncident.isChecked()).apply();

        outer.sharedPrefs.edit().putBoolean("condition_activity_read_nfc_qrcode",
                switchConditionActivityReadNfcQrcode.isChecked()).apply();

        outer.sharedPrefs.edit().putString("checking_user_logout_after_inactive_time",
                editTextLogoutAfterInactivityTime.getText().toString()).apply();

        outer.sharedPrefs.edit().putString("checking_user_activity_incident_name_generate_logout",
                editTextIncidentNameAfterLogout.getText().toString()).apply();

        outer.sharedPrefs.edit().putString("checking_user_activity_inspection_name_generate_logout",
                editTextInspectionNameAfterLogout.getText().toString()).apply();

        outer.sharedPrefs.edit().apply();
        outer.sharedPrefs.edit().commit();

        // Must follow the puts: apply() updates the in-memory preferences at once, so the reload
        // already sees the new values, and the summary is built only after the reload.
        UserActivity.loadFromPreferences(outer.sharedPrefs);
        preference.setSummary(UserActivity.getPreferenceSummary(outer.fragment.getContext()));

        // The dialog closes only after saving; no input keeps it open.
        alertDialogUserActivity.dismiss();
    }
}
