/*
 * Collects a drawn signature and returns it as a file path. The pad's listener enables OK only
 * while the pad holds strokes. On OK, saveSignature names a file from the current time, gets it
 * from CommonFunctions.createImageFile and writes the pad's bitmap into it. A failed save still
 * finishes the screen, with RESULT_CANCELED.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.KoiosActivity;

/**
 * Takes a signature for a questionnaire field. OK (enabled once something is drawn) saves the pad
 * as a JPEG picture file and returns its plain path in SIGURI; Cancel or back return
 * RESULT_CANCELED.
 */
public class SignatureActivity extends KoiosActivity {
    private static final String TAG = "KOIOS_SIGNATURE";

    private SignaturePad signaturePad;
    /**
     * Kept as a field because the pad's listener toggles it.
     */
    private Button btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        signaturePad = findViewById(R.id.signaturePad);
        btnOk = findViewById(R.id.btnOkSignature);

        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                btnOk.setEnabled(true);
            }

            @Override
            public void onClear() {
                // Clearing the pad, by the Clear button or otherwise, disables OK again.
                btnOk.setEnabled(false);
            }
        });

        findViewById(R.id.btnClearSignature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the pad itself, whatever state the button is in.
                if (signaturePad.isEmpty()) return;
                String path = saveSignature();
                if (path != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("SIGURI", path);
                    setResult(RESULT_OK, resultIntent);
                } else {
                    // A failed save ends the screen as a cancel rather than leaving the signature
                    // unsaved on screen.
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });

        findViewById(R.id.btnCancelSignature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** The absolute path of the saved JPEG, or null when it could not be written. */
    private String saveSignature() {
        // The name has one-second resolution, so two saves within the same second get the same
        // name.
        String fileName = "SIG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";
        File file = CommonFunctions.createImageFile(this, fileName);
        // No file from createImageFile means no path, and OK then returns RESULT_CANCELED.
        if (file == null) return null;
        Bitmap bitmap = signaturePad.getSignatureBitmap();
        // try-with-resources closes the stream whether or not compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90, the format promised by the name's extension.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "saveSignature: " + e.getMessage());
            return null;
        }
        // The absolute path is what the caller receives in SIGURI.
        return file.getAbsolutePath();
    }
}
