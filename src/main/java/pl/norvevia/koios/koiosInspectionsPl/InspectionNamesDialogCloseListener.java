/*
 * Handles the Close button of the inspection-name list dialog. It replaces the static
 * inspection-name list with the non-blank, trimmed values of the five fields. It then stores those
 * names under numbered preference keys and rewrites the main dialog's summary text before
 * dismissing the list dialog. The steps match the incident-name listener but use their own list
 * and their own keys.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import pl.norvevia.Common.UserActivity;

class InspectionNamesDialogCloseListener implements View.OnClickListener {

    final CheckingUserActivityPreferenceClickListener outer;
    final EditText editText1;
    final EditText editText2;
    final EditText editText3;
    final EditText editText4;
    final EditText editText5;
    final SharedPreferences sharedPrefs;
    /**
     * Inspection summary view in the main dialog; it is refreshed here so the main dialog reflects
     * the saved list straight away.
     */
    final TextView textViewInspectionNameGenerateAfterInactivityTime;
    final Dialog alertDialog;

    InspectionNamesDialogCloseListener(CheckingUserActivityPreferenceClickListener outer, EditText editText1, EditText editText2, EditText editText3, EditText editText4, EditText editText5, SharedPreferences sharedPrefs, TextView textViewInspectionNameGenerateAfterInactivityTime, Dialog alertDialog) {
        this.outer = outer;
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.sharedPrefs = sharedPrefs;
        this.textViewInspectionNameGenerateAfterInactivityTime = textViewInspectionNameGenerateAfterInactivityTime;
        this.alertDialog = alertDialog;
    }

    /**
     * Rebuilds the list, then the stored keys, then the summary, each step using the result of the
     * step before it.
     */
    @Override
    public void onClick(View v) {
        // The list is emptied and refilled in field order, keeping only fields with text after
        // trimming; "  X  " is stored as "X", and a field of spaces adds nothing.
        UserActivity.checking_user_activity_inspections_name_generate.clear();
        String inspectionNameToAdd = editText1.getText().toString().trim();
        if(!inspectionNameToAdd.isEmpty()){
            UserActivity.checking_user_activity_inspections_name_generate.add(inspectionNameToAdd);
        }
        inspectionNameToAdd = editText2.getText().toString().trim();
        if(!inspectionNameToAdd.isEmpty()){
            UserActivity.checking_user_activity_inspections_name_generate.add(inspectionNameToAdd);
        }
        inspectionNameToAdd = editText3.getText().toString().trim();
        if(!inspectionNameToAdd.isEmpty()){
            UserActivity.checking_user_activity_inspections_name_generate.add(inspectionNameToAdd);
        }
        inspectionNameToAdd = editText4.getText().toString().trim();
        if(!inspectionNameToAdd.isEmpty()){
            UserActivity.checking_user_activity_inspections_name_generate.add(inspectionNameToAdd);
        }
        inspectionNameToAdd = editText5.getText().toString().trim();
        if(!inspectionNameToAdd.isEmpty()){
            UserActivity.checking_user_activity_inspections_name_generate.add(inspectionNameToAdd);
        }

        //remove keys
        sharedPrefs.edit().remove("checking_user_activity_inspection_name_generate_1").apply();
        // Removes every slot from _1 to _5 before writing, so shrinking the list leaves no
        // leftover names under the higher-numbered keys.
        sharedPrefs.edit().remove("checking_user_activity_inspection_name_generate_2").apply();
        sharedPrefs.edit().remove("checking_user_activity_inspection_name_generate_3").apply();
        sharedPrefs.edit().remove("checking_user_activity_inspection_name_generate_4").apply();
        sharedPrefs.edit().remove("checking_user_activity_inspection_name_generate_5").apply();
        //add again
        for(int i=0;i< UserActivity.checking_user_activity_inspections_name_generate.size();i++){
            String inspectionName = UserActivity.checking_user_activity_inspections_name_generate.get(i);
            // Index i is stored under key suffix i + 1, so three names fill _1 to _3 and the
            // higher keys stay removed.
            sharedPrefs.edit().putString("checking_user_activity_inspection_name_generate_" + (i + 1), inspectionName).apply();
        }

        sharedPrefs.edit().apply();
        sharedPrefs.edit().commit();

        //refresh view settings
        textViewInspectionNameGenerateAfterInactivityTime.setText("");
        // The summary shows one inspection name per line in list order; an empty list leaves the
        // text blank.
        for (String incName : UserActivity.checking_user_activity_inspections_name_generate) {
            textViewInspectionNameGenerateAfterInactivityTime.setText(textViewInspectionNameGenerateAfterInactivityTime.getText() + incName + "\n");
        }
        // Closes only the list dialog; the main dialog and its other fields are left unchanged.
        alertDialog.dismiss();
    }
}
