/*
 * Hosts KoiosPreferenceFragment and loads a new configuration from a settings code, which comes
 * either from a scan in ScannerActivity or from the fragment through its SetSettingsKey callback.
 * Both paths run fnScanResult, refresh the fragment's agency data and show a dialog. After a
 * successful load, the dialog's OK button ends this activity with RESULT_OK; after a failure it
 * only closes the dialog. NFC foreground dispatch is held while the screen is in front, and tags
 * that arrive are dropped.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.Global;

public class Preferences extends AppCompatActivity {

    /**
     * This fragment is given the clipboard service and the settings-key callback in onCreate
     * before it is committed into fragmentPreferences.
     */
    KoiosPreferenceFragment koiosPreferenceFragment;
    /**
     * A single dialog is built in onCreate and reused by every ShowInfo call. Back and outside
     * touches can't cancel it, so its button is the only way to dismiss it.
     */
    Dialog dialogInfo;
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);
        koiosPreferenceFragment = new KoiosPreferenceFragment();
        koiosPreferenceFragment.SetClipboard ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE));
        koiosPreferenceFragment.SetSetSettingsKey(new KoiosPreferenceFragment.SetSettingsKey() {
            @Override
            public void SetKey(String LoadSettings) {
                if (fnScanResult(LoadSettings, getApplicationContext())) {
                    // The fragment is looked up in the container, not taken from the field, and is
                    // refreshed only when it is a KoiosPreferenceFragment.
                    Fragment pf = getSupportFragmentManager().findFragmentById(R.id.fragmentPreferences);
                    if (pf instanceof KoiosPreferenceFragment) {
                        KoiosPreferenceFragment ppf = (KoiosPreferenceFragment) pf;
                        ppf.prLoadAgencyData();
                    }
                    ShowInfo(getResources().getText(R.string.Preferences_SettingsLoadedSuccessfully).toString(), true);
                }
                else {
                    ShowInfo(getResources().getText(R.string.Preferences_ErrorDuringSettingsLoad).toString(), false);
                }
            }
        });
        dialogInfo = new Dialog(Preferences.this);
        dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogInfo.setContentView(R.layout.info);
        dialogInfo.setCanceledOnTouchOutside(false);
        dialogInfo.setCancelable(false);

        // commit() runs the transaction later, so the fragment may not be attached yet when
        // onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentPreferences, koiosPreferenceFragment).commit();
        Button btn = (Button) findViewById(R.id.btnLoadSettings);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLoadSettings();
                }
            });
        }
        Intent ii = getIntent();
        if (ii != null) {
            boolean automaticOpenLoadSettings = ii.getBooleanExtra("AutomaticOpenLoadSettings", false);
            // A caller can pass AutomaticOpenLoadSettings=true to open the scanner as soon as the
            // screen starts.
            if (automaticOpenLoadSettings)
                openLoadSettings();
        }
        InitNFC();
    }

    private void InitNFC(){
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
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
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent nfcIntent) {
        super.onNewIntent(nfcIntent);
        if (nfcIntent.getAction() != null &&
                (nfcIntent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)
                        || nfcIntent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)
                        || nfcIntent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)
                )
        ) {
            // NFC tags are caught here but not handled on this screen
        }
    }


    private void openLoadSettings() {
        Intent intent = new Intent(getApplicationContext(), ScannerActivity.class);
        // FROM_CONFIG marks this scan as a settings scan for ScannerActivity, and onActivityResult
        // matches the result by request code 100.
        intent.putExtra("FROM_CONFIG", true);
        startActivityForResult(intent, 100);//Call the activity to scan QR Code
    }

    /**
     * When loadConfig rejects the code, this returns false without resetting the sync date or
     * clearing data. On success it sets SyncDate to 0 and clears the database and temporary data.
     * If a communication service exists, it is also disconnected, the app settings are reloaded
     * and the service is started again. Without a service, only the reset and clearing happen.
     */
    public static boolean fnScanResult(String settingsCode, Context context) {
        if (CommonFunctions.loadConfig(settingsCode, context, false)) {
            Global.AppSettings.SyncDate = 0L;

            Global.dataSource.clearDBAndTempData();

            if (Global.communicationService != null) {
                Global.communicationService.Disconnect();
                // The settings are reloaded between Disconnect and CommunicationStart, so the
                // restarted connection reads the new values.
                Global.AppSettings.prLoadSettings(context, false);
                Global.communicationService.CommunicationStart();
            }

            return true;
        } else {
            return false;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Get String data from Intent
        if (requestCode == 100) {
            // A cancelled or failed scan changes nothing and leaves the preferences open.
            if (resultCode == RESULT_OK) {
                String LoadSettings = intent.getStringExtra("SCAN_RESULT");
                if (fnScanResult(LoadSettings, getApplicationContext())) {
                    Fragment pf = getSupportFragmentManager().findFragmentById(R.id.fragmentPreferences);
                    if (pf instanceof KoiosPreferenceFragment) {
                        KoiosPreferenceFragment ppf = (KoiosPreferenceFragment) pf;
                        ppf.prLoadAgencyData();
                    }
                    ShowInfo(getResources().getText(R.string.Preferences_SettingsLoadedSuccessfully).toString(), true);
                }
                else {
                    ShowInfo(getResources().getText(R.string.Preferences_ErrorDuringSettingsLoad).toString(), false);
                }

            }
        }
    }

    private void ShowInfo(String Text, final boolean closeAfterOk){
        TextView tv = (TextView) dialogInfo.findViewById(R.id.textViewText);
        tv.setText(Text);

        Button buttonOk = (Button) dialogInfo.findViewById(R.id.buttonAddImage);
        // The listener is replaced on every call, so closeAfterOk always matches the latest
        // message. Only the success message closes the activity with RESULT_OK.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogInfo.dismiss();
                if (closeAfterOk) {
                    Intent resultIntent = new Intent();
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        });
        dialogInfo.show();
    }
}
