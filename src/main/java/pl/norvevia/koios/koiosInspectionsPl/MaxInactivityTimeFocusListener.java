/*
 * Checks the maximum-inactivity-time field when it loses focus and puts back "60" if its text does
 * not parse as an int.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.view.View;
import android.widget.EditText;

class MaxInactivityTimeFocusListener implements View.OnFocusChangeListener {

    final CheckingUserActivityPreferenceClickListener outer;
    final EditText editTextMaxInactivityTime;

    MaxInactivityTimeFocusListener(CheckingUserActivityPreferenceClickListener outer, EditText editTextMaxInactivityTime) {
        this.outer = outer;
        this.editTextMaxInactivityTime = editTextMaxInactivityTime;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Runs only on focus loss; "", "abc", "2.5" and values above 2147483647 make valueOf throw
        // and become "60", while "-1" is kept.
        if(!hasFocus){
            // reset to the default when the entered value is not a number
            try{
                Integer.valueOf(editTextMaxInactivityTime.getText().toString()).intValue();
            }catch (Exception e){
                editTextMaxInactivityTime.setText("60");
            }
        }
    }
}
