/*
 * Shows a dialog for editing the user-activity checking settings when its preference is clicked,
 * and opens two smaller dialogs from it for editing the lists of incident and inspection names.
 * Every field is filled from the static values in UserActivity when the dialog opens. Each
 * dialog's Close button is handed to a separate listener, along with the views it needs, and that
 * listener reads the values back. The list dialogs also receive sharedPrefs and the main dialog's
 * summary text view, so closing a list dialog saves the names and refreshes that summary while the
 * main dialog stays open.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.Preference;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import pl.norvevia.Common.UserActivity;

/**
 * Handles the click on the user-activity preference and builds a fresh set of dialogs on every
 * click, so no view outlives the dialog that owns it.
 */
class CheckingUserActivityPreferenceClickListener implements Preference.OnPreferenceClickListener {
    /**
     * Supplies the context for every dialog and the activity whose display metrics set the dialog
     * widths.
     */
    final KoiosPreferenceFragment fragment;
    /**
     * Passed only to the two name-list close listeners, which store the names under numbered keys.
     */
    final SharedPreferences sharedPrefs;

    CheckingUserActivityPreferenceClickListener(KoiosPreferenceFragment fragment, SharedPreferences sharedPrefs) {
        this.fragment = fragment;
        this.sharedPrefs = sharedPrefs;
    }

    /**
     * Builds the main dialog, fills it, wires the sub-dialog buttons and the Close listener, then
     * shows and sizes it; returning true marks the click as consumed.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        final Dialog d = new Dialog(fragment.getContext());
        // Android requires the window feature to be requested before content is added, so this
        // call must come before setContentView.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.checkinguseractivity_dialog);
        // Back or a tap outside also closes the dialog, but that path does not run the Close
        // button's listener, so the field values are not handed to it.
        d.setCanceledOnTouchOutside(true);
        d.setCancelable(true);

        Switch switchCheckingUserActivity = (Switch)d.findViewById(R.id.switchCheckingUserActivity);
        EditText editTextMaxInactivityTime = (EditText)d.findViewById(R.id.editTextMaxInactivityTime);
        TextView textViewIncidentNameGenerateText = (TextView) d.findViewById(R.id.textViewIncidentNameGenerateAfterInactivityTime);
        TextView textViewInspectionNameGenerateAfterInactivityTime = (TextView) d.findViewById(R.id.textViewInspectionNameGenerateAfterInactivityTime);
        EditText editTextInspectionNameBeginBreak = (EditText) d.findViewById(R.id.editTextInspectionNameBeginBreak);
        EditText editTextInspectionNameEndBreak = (EditText) d.findViewById(R.id.editTextInspectionNameEndBreak);
        Switch switchConditionActivityExecuteInspectionIncident = (Switch)d.findViewById(R.id.switchConditionActivityExecuteInspectionIncident);
        Switch switchConditionActivityReadNfcQrcode = (Switch)d.findViewById(R.id.switchConditionActivityReadNfcQrcode);
        EditText editTextLogoutAfterInactivityTime = (EditText)d.findViewById(R.id.editTextLogoutAfterInactivityTime);
        EditText editTextIncidentNameAfterLogout = (EditText)d.findViewById(R.id.editTextIncidentNameAfterLogout);
        EditText editTextInspectionNameAfterLogout = (EditText)d.findViewById(R.id.editTextInspectionNameAfterLogout);
        MaterialButton buttonEditIncidentList = (MaterialButton)d.findViewById(R.id.buttonEditIncidentList);
        MaterialButton buttonEditInspectionList = (MaterialButton)d.findViewById(R.id.buttonEditInspectionList);


        // When a number field loses focus and its text does not parse as an int, the field is
        // reset to "60".
        editTextMaxInactivityTime.setOnFocusChangeListener(new MaxInactivityTimeFocusListener(this, editTextMaxInactivityTime));

        editTextLogoutAfterInactivityTime.setOnFocusChangeListener(new LogoutAfterInactivityTimeFocusListener(this, editTextLogoutAfterInactivityTime));


        // The switches and fields show the static UserActivity values as they are at the moment
        // the dialog opens.
        switchCheckingUserActivity.setChecked(UserActivity.enable_checking_user_activity);
        editTextMaxInactivityTime.setText(String.valueOf(UserActivity.checking_user_activity_max_inactivity_time));

        // Rebuilds the read-only summary with one name per line, each followed by "\n"; for ["A",
        // "B"] the text becomes "A\nB\n", and an empty list leaves it blank.
        textViewIncidentNameGenerateText.setText("");
        for (String checking_user_activity_incident_name_generate: UserActivity.checking_user_activity_incidents_name_generate) {
            textViewIncidentNameGenerateText.setText(textViewIncidentNameGenerateText.getText() + checking_user_activity_incident_name_generate+"\n");
        }

        // Builds the inspection-name summary the same way, from the inspection list.
        textViewInspectionNameGenerateAfterInactivityTime.setText("");
        for (String checking_user_activity_incident_name_generate: UserActivity.checking_user_activity_inspections_name_generate) {
            textViewInspectionNameGenerateAfterInactivityTime.setText(textViewInspectionNameGenerateAfterInactivityTime.getText() + checking_user_activity_incident_name_generate+"\n");
        }

        editTextInspectionNameBeginBreak.setText(UserActivity.checking_user_activity_inspection_name_to_begin_break);
        editTextInspectionNameEndBreak.setText(UserActivity.checking_user_activity_inspection_name_to_end_break);
        switchConditionActivityExecuteInspectionIncident.setChecked(UserActivity.condition_activity_execute_inspection_incident);
        switchConditionActivityReadNfcQrcode.setChecked(UserActivity.condition_activity_read_nfc_qrcode);
        // The logout time is held as a number and shown through String.valueOf, so the field shows
        // its decimal text.
        editTextLogoutAfterInactivityTime.setText(String.valueOf(UserActivity.checking_user_logout_after_inactive_time));
        editTextIncidentNameAfterLogout.setText(UserActivity.checking_user_activity_incident_name_generate_logout);
        editTextInspectionNameAfterLogout.setText(UserActivity.checking_user_activity_inspection_name_generate_logout);



        // Opens the incident-name editor, which offers five fields on a layout shared with the
        // inspection editor; each click builds a new dialog.
        buttonEditIncidentList.setOnClickListener(l->{
            final Dialog d2 = new Dialog(fragment.getContext());
            d2.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d2.setContentView(R.layout.checkinguseractivity_list_dialog);
            d2.setCanceledOnTouchOutside(true);
            d2.setCancelable(true);

            TextView textViewHeader = (TextView)d2.findViewById(R.id.textViewHeader);
            // The shared list layout is told apart only by this header and by the hints set below.
            textViewHeader.setText(R.string.IncidentNameGenerateAfterInactivityTime);

            EditText editText1 = (EditText)d2.findViewById(R.id.editText1);
            EditText editText2 = (EditText)d2.findViewById(R.id.editText2);
            EditText editText3 = (EditText)d2.findViewById(R.id.editText3);
            EditText editText4 = (EditText)d2.findViewById(R.id.editText4);
            EditText editText5 = (EditText)d2.findViewById(R.id.editText5);
            TextInputLayout textInput1 = (TextInputLayout)d2.findViewById(R.id.textInput1);
            TextInputLayout textInput2 = (TextInputLayout)d2.findViewById(R.id.textInput2);
            TextInputLayout textInput3 = (TextInputLayout)d2.findViewById(R.id.textInput3);
            TextInputLayout textInput4 = (TextInputLayout)d2.findViewById(R.id.textInput4);
            TextInputLayout textInput5 = (TextInputLayout)d2.findViewById(R.id.textInput5);

            // The label goes on each TextInputLayout and the inner EditText hint is cleared, so
            // only the layout's label is shown.
            textInput1.setHint(fragment.getContext().getResources().getString(R.string.IncidentName));
            textInput2.setHint(fragment.getContext().getResources().getString(R.string.IncidentName));
            textInput3.setHint(fragment.getContext().getResources().getString(R.string.IncidentName));
            textInput4.setHint(fragment.getContext().getResources().getString(R.string.IncidentName));
            textInput5.setHint(fragment.getContext().getResources().getString(R.string.IncidentName));
            editText1.setHint("");
            editText2.setHint("");
            editText3.setHint("");
            editText4.setHint("");
            editText5.setHint("");
            // Fills the fields in list order up to the fifth entry; a list of three fills fields
            // 1–3 and leaves 4 and 5 empty, and entries past the fifth are not shown.
            if(UserActivity.checking_user_activity_incidents_name_generate.size() >= 1){
                editText1.setText(UserActivity.checking_user_activity_incidents_name_generate.get(0));
            }
            if(UserActivity.checking_user_activity_incidents_name_generate.size() >= 2){
                editText2.setText(UserActivity.checking_user_activity_incidents_name_generate.get(1));
            }
            if(UserActivity.checking_user_activity_incidents_name_generate.size() >= 3){
                editText3.setText(UserActivity.checking_user_activity_incidents_name_generate.get(2));
            }
            if(UserActivity.checking_user_activity_incidents_name_generate.size() >= 4){
                editText4.setText(UserActivity.checking_user_activity_incidents_name_generate.get(3));
            }
            if(UserActivity.checking_user_activity_incidents_name_generate.size() >= 5){
                editText5.setText(UserActivity.checking_user_activity_incidents_name_generate.get(4));
            }


            //Add a Close button
            d2.findViewById(R.id.buttonClose).setOnClickListener(
                    new IncidentNamesDialogCloseListener(this, editText1, editText2, editText3, editText4, editText5,
                            sharedPrefs, textViewIncidentNameGenerateText, d2));

            //Display the dialog
            d2.show();


            // Sizing happens after show() and copies the current window attributes, so only the
            // width changes.
            DisplayMetrics dm = new DisplayMetrics();
            fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(d2.getWindow().getAttributes());
            // The width is 80% of the screen, truncated by the int cast; 1080 px gives 864, and
            // 1081 px gives 864.8, which becomes 864.
            layoutParams.width = (int) (width * 0.8f);
            d2.getWindow().setAttributes(layoutParams);

            // The window resizes when the soft keyboard opens, so the lower fields and the Close
            // button stay reachable.
            d2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        });

        // Opens the inspection-name editor; it matches the incident editor except for the header,
        // the hints, the list it reads and the Close listener it uses.
        buttonEditInspectionList.setOnClickListener(l->{
            final Dialog d2 = new Dialog(fragment.getContext());
            d2.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d2.setContentView(R.layout.checkinguseractivity_list_dialog);
            d2.setCanceledOnTouchOutside(true);
            d2.setCancelable(true);

            TextView textViewHeader = (TextView)d2.findViewById(R.id.textViewHeader);
            textViewHeader.setText(R.string.InspectionNameGenerateAfterInactivityTime);

            EditText editText1 = (EditText)d2.findViewById(R.id.editText1);
            EditText editText2 = (EditText)d2.findViewById(R.id.editText2);
            EditText editText3 = (EditText)d2.findViewById(R.id.editText3);
            EditText editText4 = (EditText)d2.findViewById(R.id.editText4);
            EditText editText5 = (EditText)d2.findViewById(R.id.editText5);
            TextInputLayout textInput1 = (TextInputLayout)d2.findViewById(R.id.textInput1);
            TextInputLayout textInput2 = (TextInputLayout)d2.findViewById(R.id.textInput2);
            TextInputLayout textInput3 = (TextInputLayout)d2.findViewById(R.id.textInput3);
            TextInputLayout textInput4 = (TextInputLayout)d2.findViewById(R.id.textInput4);
            TextInputLayout textInput5 = (TextInputLayout)d2.findViewById(R.id.textInput5);

            textInput1.setHint(fragment.getContext().getResources().getString(R.string.InspectionName));
            textInput2.setHint(fragment.getContext().getResources().getString(R.string.InspectionName));
            textInput3.setHint(fragment.getContext().getResources().getString(R.string.InspectionName));
            textInput4.setHint(fragment.getContext().getResources().getString(R.string.InspectionName));
            textInput5.setHint(fragment.getContext().getResources().getString(R.string.InspectionName));
            editText1.setHint("");
            editText2.setHint("");
            editText3.setHint("");
            editText4.setHint("");
            editText5.setHint("");
            // Uses the same fill rule as the incident list: list order, at most five entries.
            if(UserActivity.checking_user_activity_inspections_name_generate.size() >= 1){
                editText1.setText(UserActivity.checking_user_activity_inspections_name_generate.get(0));
            }
            if(UserActivity.checking_user_activity_inspections_name_generate.size() >= 2){
                editText2.setText(UserActivity.checking_user_activity_inspections_name_generate.get(1));
            }
            if(UserActivity.checking_user_activity_inspections_name_generate.size() >= 3){
                editText3.setText(UserActivity.checking_user_activity_inspections_name_generate.get(2));
            }
            if(UserActivity.checking_user_activity_inspections_name_generate.size() >= 4){
                editText4.setText(UserActivity.checking_user_activity_inspections_name_generate.get(3));
            }
            if(UserActivity.checking_user_activity_inspections_name_generate.size() >= 5){
                editText5.setText(UserActivity.checking_user_activity_inspections_name_generate.get(4));
            }


            //Add a Close button
            d2.findViewById(R.id.buttonClose).setOnClickListener(
                    new InspectionNamesDialogCloseListener(this, editText1, editText2, editText3, editText4, editText5,
                            sharedPrefs, textViewInspectionNameGenerateAfterInactivityTime, d2));

            //Display the dialog
            d2.show();


            // Uses the same 80%-width sizing as the incident editor, applied after show().
            DisplayMetrics dm = new DisplayMetrics();
            fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(d2.getWindow().getAttributes());
            layoutParams.width = (int) (width * 0.8f);
            d2.getWindow().setAttributes(layoutParams);

            d2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        });

        //Add a Close button
        d.findViewById(R.id.buttonClose).setOnClickListener(
                new CheckingUserActivityDialogCloseListener(this, switchCheckingUserActivity, editTextMaxInactivityTime,
                        editTextInspectionNameBeginBreak, editTextInspectionNameEndBreak,
                        switchConditionActivityExecuteInspectionIncident, switchConditionActivityReadNfcQrcode,
                        editTextLogoutAfterInactivityTime, editTextIncidentNameAfterLogout,
                        editTextInspectionNameAfterLogout, preference, d));

        //Display the dialog
        d.show();


        // The main dialog is sized the same way, to 80% of the display width, once it is shown.
        DisplayMetrics dm = new DisplayMetrics();
        fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(d.getWindow().getAttributes());
        layoutParams.width = (int) (width * 0.8f);
        d.getWindow().setAttributes(layoutParams);


        // Resizing for the keyboard matters most here, because this dialog has several text
        // fields.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        // Returning true tells the preference that the click was handled.
        return true;
    }
}
