package pl.norvevia.koios.koiosInspectionsPl;

import android.view.View;
import android.widget.EditText;

class KoiosPreferenceFragmentClosure7x1 implements View.OnFocusChangeListener {

    final KoiosPreferenceFragmentClosure7 outer;
    final EditText editTextMaxInactivityTime;

    KoiosPreferenceFragmentClosure7x1(KoiosPreferenceFragmentClosure7 outer, EditText editTextMaxInactivityTime) {
        this.outer = outer;
        this.editTextMaxInactivityTime = editTextMaxInactivityTime;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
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
