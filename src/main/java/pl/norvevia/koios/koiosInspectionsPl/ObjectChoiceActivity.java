/*
 * Lets the user pick a site and returns it to the caller as a result intent, by choosing from the
 * list in PointChoiceActivity, by scanning a code in ScannerActivity, or by touching an NFC tag
 * while this screen is in front. onCreate reads the requested mode and may open the list or the
 * scanner at once. onActivityResult and the NFC path both finish with RESULT_OK and a TYPE extra:
 * 1 for a list choice, 2 for a scanned code and 3 for a tag. Foreground NFC dispatch is switched
 * on in onResume and off in onPause, so tags reach onNewIntent only while this screen is visible.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.KoiosActivity;

public class ObjectChoiceActivity extends KoiosActivity
{
    /**
     * The order matters because onCreate maps the caller's integer ObjectChoiceType extra to these
     * constants by ordinal: 0 is octDefault, 1 octQR, 2 octNFC and 3 octObjectList.
     */
    enum ObjectChoiceType {
        octDefault,
        octQR,
        octNFC,
        octObjectList
    }

    private static final int POINT_CHOICE_REQUEST_CODE = 500;
    private static final int FUNCTIONPOINT_QRCODE_REQUEST_CODE = 700;
    private ObjectChoiceType objectChoiceType;
    /**
     * The TARGET extra is passed on unchanged to PointChoiceActivity, which uses it to decide
     * which posts the user may see.
     */
    private String targetMode;
    LinearLayout LinearLayoutHintPostQR;
    Button btnCancelPostQR, btnHintPostQR;
    Button btnChooseObj;
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_object_choice);

        objectChoiceType = ObjectChoiceType.octDefault;
        Bundle bData = getIntent().getExtras();
        targetMode = "";
        if (bData != null) {
            targetMode = bData.getString("TARGET");
            try {
                // An ordinal outside the enum, say 7, throws ArrayIndexOutOfBoundsException and
                // the catch falls back to octDefault. A missing extra reads as 0, which is also
                // octDefault.
                objectChoiceType = ObjectChoiceType.values()[bData.getInt("ObjectChoiceType", 0)];
            }
            catch (Exception e) {
                objectChoiceType = ObjectChoiceType.octDefault;
            }
        }

        LinearLayoutHintPostQR = (LinearLayout) findViewById(R.id.hintPostQR);
        btnHintPostQR = (Button) findViewById(R.id.btnHintPostQR);
        btnCancelPostQR = (Button) findViewById(R.id.btnCancelPostQR);
        btnChooseObj = (Button) findViewById(R.id.btnChooseObj);
        // The button is hidden when the user's AccessInspManual flag is true, but an octObjectList
        // start still opens the list below.
        if (Global.User.AccessInspManual)
            btnChooseObj.setVisibility(View.GONE);

        btnHintPostQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openQRCodeActivity();

            }
        });

        btnCancelPostQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }
        });
        btnChooseObj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openObjectListActivity();
            }
        });

        InitNFC();

        // octDefault matches no case, so it only shows the buttons. octNFC also opens the scanner,
        // and tags are received only after the user comes back here, because onPause turns
        // dispatch off while the scanner covers this screen.
        switch (objectChoiceType) {
            case octObjectList:
                openObjectListActivity();
                break;
            case octQR:
            case octNFC:
                openQRCodeActivity();
                break;
        }

    }
    private void openQRCodeActivity() {
        Intent intent = new Intent(this, ScannerActivity.class);
        startActivityForResult(intent, FUNCTIONPOINT_QRCODE_REQUEST_CODE);
    }

    private void openObjectListActivity() {
        Intent intent = new Intent(this, PointChoiceActivity.class);
        intent.putExtra("TARGET", targetMode);
        startActivityForResult(intent, POINT_CHOICE_REQUEST_CODE);
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // enableForegroundDispatch must be called while the activity is resumed. Passing null
            // filters and tech lists sends every discovered tag to nfcPendingIntent.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        if (nfcAdapter != null) {
            // Dispatch is released before super.onPause because the platform requires it to end
            // before the activity leaves the foreground.
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    private void InitNFC(){
        // getDefaultAdapter returns null on devices without NFC, and onResume and onPause then
        // skip dispatch.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // The pending intent targets this same class with FLAG_ACTIVITY_SINGLE_TOP, so a tag is
        // delivered to onNewIntent on the running instance instead of starting a new one.
        nfcPendingIntent = PendingIntent.getActivity(this,
                0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE);
        IntentFilter nfcIntentFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            nfcIntentFilter.addDataType("*/*");
        }
        catch (Exception e) {};
    }

    @Override
    public void onNewIntent(Intent nfcIntent) {
        super.onNewIntent(nfcIntent);
        if (nfcIntent.getAction() != null &&
                (nfcIntent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)
                        || nfcIntent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)
                        || nfcIntent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)
                )
        )
            prManageNFCIntent(nfcIntent);
    }


    private void prManageNFCIntent(Intent nfcIntent) {
        if (nfcIntent.getAction() == null)
            return;
        String NFCID = "";

        if (nfcIntent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)
                || nfcIntent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)
                || nfcIntent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)
        ) {
            Tag tag = nfcIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                // The tag's raw id bytes become a hex string returned as SITE_NFC. A tag intent
                // without EXTRA_TAG is ignored and the screen stays open.
                NFCID = CommonFunctions.Bin2Hex(tag.getId());
                Intent resultIntent = new Intent();
                resultIntent.putExtra("TYPE", 3);
                resultIntent.putExtra("SITE_NFC", NFCID);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIn) {
        super.onActivityResult(requestCode, resultCode, dataIn);

        // Get String data from Intent
        if (requestCode == FUNCTIONPOINT_QRCODE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Results other than RESULT_OK leave this screen open, so the user can try another
                // method.
                String qrCodeText = dataIn.getStringExtra("SCAN_RESULT");
                Intent resultIntent = new Intent();
                resultIntent.putExtra("TYPE", 2);
                resultIntent.putExtra("SITE_QRCODE", qrCodeText);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
        else if (requestCode == POINT_CHOICE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String objectID = dataIn.getStringExtra("OBJECT_ID");
                String pointId = dataIn.getStringExtra("POINT_ID");
                Intent resultIntent = new Intent();
                resultIntent.putExtra("TYPE", 1);
                // The chosen point id is sent twice, as SITE_ID and as POINT_ID, together with its
                // object's OBJECT_ID.
                resultIntent.putExtra("SITE_ID", pointId);
                resultIntent.putExtra("OBJECT_ID", objectID);
                resultIntent.putExtra("POINT_ID", pointId);

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }

    }
}
