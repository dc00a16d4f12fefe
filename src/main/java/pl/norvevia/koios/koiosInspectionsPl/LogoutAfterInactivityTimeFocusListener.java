/*
 * Checks the logout-time field when it loses focus and puts back "60" if its text does not parse
 * as an int.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.view.View;
import android.widget.EditText;

class LogoutAfterInactivityTimeFocusListener implements View.OnFocusChangeListener {

    final CheckingUserActivityPreferenceClickListener outer;
    final EditText editTextLogoutAfterInactivityTime;

    LogoutAfterInactivityTimeFocusListener(CheckingUserActivityPreferenceClickListener outer, EditText editTextLogoutAfterInactivityTime) {
        this.outer = outer;
        this.editTextLogoutAfterInactivityTime = editTextLogoutAfterInactivityTime;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Runs only when focus leaves the field; "", "1.5", " 30" and "3000000000" (above the int
        // range) all throw and are reset, while "0" and "-5" are kept.
        if(hasFocus == false){
            // reset to the default when the entered value is not a number
            try{
                // The parsed value is discarded; this call serves only as a validity test.
                Integer.valueOf(editTextLogoutAfterInactivityTime.getText().toString()).intValue();
            }catch (Exception e){
                editTextLogoutAfterInactivityTime.setText("60");
            }
        }
    }
}
