package pl.norvevia.koios.koiosInspectionsPl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks for the e-mail address the password reminder goes to and returns it in EMAIL; the login
 * screen checks the address and sends the reminder.
 */
public class PassReminderActivity extends AppCompatActivity {
    private EditText editTextEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_reminder);

        editTextEmail = findViewById(R.id.editTextEmail);

        findViewById(R.id.btnOkPassRemind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("EMAIL", editTextEmail.getText().toString());
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        findViewById(R.id.btnCancelPassRemind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
