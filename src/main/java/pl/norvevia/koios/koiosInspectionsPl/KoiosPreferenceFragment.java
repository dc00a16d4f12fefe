/*
 * Builds the settings screen from the preferences XML and connects each entry to what it does.
 * Plain text entries show their value as the summary. Several entries open custom dialogs that
 * edit a group of shared-preference keys, then reload the matching static settings class
 * (AutomaticLoginSettings, KronosNETCommunication, PatrolMode or WebSiteOptions) and refresh the
 * entry's summary from it. onCreatePreferences inflates the XML and only then calls
 * prLoadAgencyData, which finds entries by key. The share entry gathers many settings into JSON,
 * then compresses, encrypts and Base64-encodes them, and shows the result as a QR code that can be
 * saved or copied.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.google.android.material.button.MaterialButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import pl.norvevia.Common.AutomaticLoginSettings;
import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.Compressor;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.KronosNETCommunication;
import pl.norvevia.Communication.Const;
import pl.norvevia.Common.PatrolMode;
import pl.norvevia.Common.RijndaelCryptor;
import pl.norvevia.Common.UserActivity;
import pl.norvevia.Common.WebSiteOptions;

/**
 * Implements the shared-preference change callback, but only the settings_password key gets any
 * handling there. The host supplies the clipboard and the settings-key callback through the two
 * setters, and the dialogs below rely on them.
 */
public class KoiosPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Stores the callback that receives the text typed in the settings-key dialog. The OK button
     * of that dialog calls it directly, so it must be set before the user presses OK.
     */
    public void SetSetSettingsKey(SetSettingsKey setSettingsKey) {
        this.setSettingsKey = setSettingsKey;
    }
    private SetSettingsKey setSettingsKey;

    /**
     * Callback for the settings-key dialog. SetKey gets the entered text with leading and trailing
     * whitespace removed, and this fragment keeps no copy of it.
     */
    public interface SetSettingsKey {
        void SetKey(String s);
    }

    /**
     * Stores the clipboard that the Copy button of the configuration QR dialog writes to. It has
     * to be set before that button is pressed.
     */
    public void SetClipboard(ClipboardManager clipboard)
    {
        this.clipboard = clipboard;
    }

    private ClipboardManager clipboard;

    /**
     * Loads stored values into the inflated entries and attaches every click and change listener.
     * Nothing happens when the fragment has no activity. All reads and writes use the
     * application's default shared preferences, the same store that shareConfiguration exports
     * from.
     */
    public void prLoadAgencyData() {
        Activity context = getActivity();
        if(context != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // Despite the variable name, this holds the stored agency name. An unset name becomes
            // an empty string and is copied into both the text and the summary of its entry.
            String encKey = sharedPrefs.getString("agencyName", "");
            // Returning false lets the default click handling continue after the share dialog is
            // opened.
            this.getPreferenceScreen().findPreference("share_configuration").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    shareConfiguration();
                    return false;
                }
            });
            EditTextPreference editTxtPreference = (EditTextPreference) getPreferenceScreen().findPreference("agencyName");
            if (editTxtPreference != null) {
                editTxtPreference.setText(encKey);
                editTxtPreference.setSummary(encKey);
            }
            // The defaults "incidents" and "nfc_qr" match the ones shareConfiguration uses. With
            // the key unset, the list therefore shows the same value that would be exported.
            String scheme = sharedPrefs.getString("list_default_schemesList", "incidents");
            ListPreference list_default_schemesList = (ListPreference) this.getPreferenceScreen().findPreference("list_default_schemesList");
            if (list_default_schemesList != null) {
                list_default_schemesList.setValue(scheme);
            }
            String readType = sharedPrefs.getString("readTypeList", "nfc_qr");
            ListPreference readTypeList = (ListPreference) this.getPreferenceScreen().findPreference("readTypeList");
            if (readTypeList != null) {
                readTypeList.setValue(readType);
            }
            // The password dialog cannot be closed by touching outside or pressing back, so it
            // closes only through OK or Cancel.
            this.getPreferenceScreen().findPreference("set_settings_password").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final Dialog alertDialog = new Dialog(getContext(), R.style.CustomAlertDialog);
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.setContentView(R.layout.setpassworddialog);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);
                    final EditText editTextPassword = alertDialog.findViewById(R.id.editTextPassword);
                    MaterialButton btnOk = alertDialog.findViewById(R.id.btnOk);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String str = editTextPassword.getText().toString();
                            // Stores the text exactly as typed, with no trimming. An empty field
                            // stores an empty password string.
                            sharedPrefs.edit().putString("settings_password", str).apply();
                            sharedPrefs.edit().commit();
                            alertDialog.dismiss();
                        }
                    });
                    MaterialButton btnCancel = alertDialog.findViewById(R.id.btnCancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    return false;
                }
            });
            // Passing null starts the walk at the root screen. Every EditTextPreference except
            // settings_password then shows its current text as the summary.
            setSummaryToEditTextPreference(null);

            // Same dialog pattern as the password dialog. The value is not stored here but handed
            // to the host through setSettingsKey.
            this.getPreferenceScreen().findPreference("set_settings_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final Dialog alertDialog = new Dialog(getContext(), R.style.CustomAlertDialog);
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.setContentView(R.layout.setsettingsdialog);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);
                    final EditText editTextSettingsKey = alertDialog.findViewById(R.id.editTextSettingsKey);
                    MaterialButton btnOk = alertDialog.findViewById(R.id.btnOk);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String str = editTextSettingsKey.getText().toString();
                            // Whitespace is trimmed before the hand-off. For example, " ab12 "
                            // reaches SetKey as "ab12".
                            setSettingsKey.SetKey(str.trim());
                            alertDialog.dismiss();
                        }
                    });
                    MaterialButton btnCancel = alertDialog.findViewById(R.id.btnCancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();

                    return false;
                }
            });
            // The summary comes from AutomaticLoginSettings. It is rebuilt after each save so that
            // the entry reflects the reloaded values.
            Preference automaticLogin = this.getPreferenceScreen().findPreference("automatic_login");
            automaticLogin.setSummary(AutomaticLoginSettings.getPreferenceSummary(getContext()));
            automaticLogin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Unlike the password dialogs, this one closes on back or an outside touch.
                    // Edits are then discarded, because only the Close button writes them.
                    final Dialog alertDialog = new Dialog(getContext());
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.setContentView(R.layout.automaticlogindialog);
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.setCancelable(true);

                    final Switch switchAutomaticLogin = alertDialog.findViewById(R.id.switchAutomaticLogin);
                    final EditText editTextLogin = alertDialog.findViewById(R.id.editTextLogin);
                    final EditText editTextPassword = alertDialog.findViewById(R.id.editTextPassword);

                    // The fields are filled from the in-memory AutomaticLoginSettings values, not
                    // read again from preferences.
                    switchAutomaticLogin.setChecked(AutomaticLoginSettings.Enabled);
                    editTextLogin.setText(AutomaticLoginSettings.Login);
                    editTextPassword.setText(AutomaticLoginSettings.Password);

                    alertDialog.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // When the switch is on, both login and password must be non-blank
                            // after trimming. The first blank field gets focus and the dialog
                            // stays open with nothing saved. When the switch is off, the values
                            // are saved whatever they contain.
                            if(switchAutomaticLogin.isChecked()) {
                                if (editTextLogin.getText().toString().trim().isEmpty()) {
                                    editTextLogin.requestFocus();
                                    return;
                                }
                                if (editTextPassword.getText().toString().trim().isEmpty()) {
                                    editTextPassword.requestFocus();
                                    return;
                                }
                            }

                            // Login and password are stored untrimmed, although the blank check
                            // above used trimmed text. For example, " user " is saved with its
                            // spaces.
                            sharedPrefs.edit().putBoolean("AutomaticLogin_Enabled", switchAutomaticLogin.isChecked()).apply();
                            sharedPrefs.edit().putString("AutomaticLogin_Login", editTextLogin.getText().toString()).apply();
                            sharedPrefs.edit().putString("AutomaticLogin_Password", editTextPassword.getText().toString()).apply();
                            sharedPrefs.edit().commit();
                            // Reloading the static settings from preferences lets the rest of the
                            // app and the summary below see the new values at once.
                            AutomaticLoginSettings.loadFromPreferences(sharedPrefs);
                            preference.setSummary(AutomaticLoginSettings.getPreferenceSummary(getContext()));
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();

                    // After show(), the dialog width is set to 80% of the screen width. For
                    // example, a 1080-pixel-wide display gives (int)(1080 * 0.8f) = 864 pixels.
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int width = displayMetrics.widthPixels;

                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
                    layoutParams.width = (int) (width * 0.8f);
                    alertDialog.getWindow().setAttributes(layoutParams);
                    // ADJUST_RESIZE shrinks the dialog when the soft keyboard opens, so the input
                    // fields stay reachable.
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    // Returning true marks the click as handled here.
                    return true;
                }
            });

            // Same dialog pattern for the KronosNETCommunication settings. The server port is
            // shown as text and parsed back to an int on Close.
            Preference kronosNetCommunication = this.getPreferenceScreen().findPreference("kronosNET_communication");
            kronosNetCommunication.setSummary(KronosNETCommunication.getPreferenceSummary(getContext()));
            kronosNetCommunication.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    final Dialog alertDialog = new Dialog(getContext());
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.setContentView(R.layout.kronosnet_configuration_dialog);
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.setCancelable(true);

                    final Switch switchKronosNetConnection = alertDialog.findViewById(R.id.switchKronosNETConnection);
                    final EditText editTextServerAddress = alertDialog.findViewById(R.id.editTextServerAddress);
                    final EditText editTextServerPort = alertDialog.findViewById(R.id.editTextServerPort);
                    final EditText editTextHardwareNumber = alertDialog.findViewById(R.id.editTextHardwareNumber);

                    switchKronosNetConnection.setChecked(KronosNETCommunication.Enabled);
                    editTextServerAddress.setText(KronosNETCommunication.ServerAddress);
                    editTextServerPort.setText(String.valueOf(KronosNETCommunication.ServerPort));
                    editTextHardwareNumber.setText(KronosNETCommunication.HardwareNumber);

                    // Fills the hardware number field from the device's phone line number, or from
                    // the subscriber id on older Android versions.
                    alertDialog.findViewById(R.id.buttonGetPhone).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TelephonyManager tMgr = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
                            // Permission is requested only when all three permissions are denied.
                            // If any one of them is granted, the code goes on to read the number.
                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED &&
                                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED &&
                                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ){
                                // The request is asynchronous and its result is not awaited. The
                                // user must press the button again after granting.
                                requestPermission();
                                return;
                            }


                            // getLine1Number can return null or an empty string when the SIM does
                            // not expose the number.
                            String mPhoneNumber = tMgr.getLine1Number();

                            // Fall back to the subscriber id when the line number is unknown, where
                            // Android still gives it to ordinary apps (before Android 10)
                            if((mPhoneNumber == null || mPhoneNumber.equals("")) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                                mPhoneNumber = tMgr.getSubscriberId();
                            }
                            // The field may receive null or an empty string when neither source
                            // gives a value.
                            editTextHardwareNumber.setText(mPhoneNumber);
                        }
                    });

                    alertDialog.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Nothing here is validated. The address is stored as typed, and the
                            // port gets the parse handling below.
                            sharedPrefs.edit().putBoolean("KronosNET_enable_communication", switchKronosNetConnection.isChecked()).apply();
                            sharedPrefs.edit().putString("KronosNET_communication_server_address", editTextServerAddress.getText().toString()).apply();
                            // An empty or unreadable port keeps the saved one
                            int port = sharedPrefs.getInt("KronosNET_communication_server_port", 0);
                            try {
                                // For example, "8080" gives 8080. A value too large for an int
                                // also throws NumberFormatException, so the saved port is kept.
                                port = Integer.parseInt(editTextServerPort.getText().toString());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // The port is stored as an int. PatrolMode's numeric fields, by
                            // contrast, are stored as strings.
                            sharedPrefs.edit().putInt("KronosNET_communication_server_port", port).apply();
                            sharedPrefs.edit().putString("KronosNET_communication_server_hardware_number", editTextHardwareNumber.getText().toString()).apply();

                            sharedPrefs.edit().commit();
                            KronosNETCommunication.loadFromPreferences(sharedPrefs);
                            preference.setSummary(KronosNETCommunication.getPreferenceSummary(getContext()));
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int width = displayMetrics.widthPixels;

                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
                    layoutParams.width = (int) (width * 0.8f);
                    alertDialog.getWindow().setAttributes(layoutParams);
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    return true;
                }
            });

            // Same dialog pattern for PatrolMode, with its templates, switches, two scheme text
            // pairs and three numeric fields.
            Preference patrolMode = this.getPreferenceScreen().findPreference("patrolmode");
            patrolMode.setSummary(PatrolMode.getPreferenceSummary(getContext()));
            patrolMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    final Dialog alertDialog = new Dialog(getContext());
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.setContentView(R.layout.patrolmode_dialog);
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.setCancelable(true);

                    final Switch switchPatrolMode = alertDialog.findViewById(R.id.switchPatrolMode);
                    final EditText editTextInspectionName = alertDialog.findViewById(R.id.editTextInspectionName);
                    final EditText editTextStartTemplate = alertDialog.findViewById(R.id.editTextStartTemplate);
                    final EditText editTextEndTemplate = alertDialog.findViewById(R.id.editTextEndTemplate);
                    final Switch switchFinishPatrolModeDoubleClick = alertDialog.findViewById(R.id.switchFinishPatrolModeDoubleClick);
                    final Switch switchAutomaticLogout = alertDialog.findViewById(R.id.switchAutomaticLogout);
                    final Switch switchHideScanField = alertDialog.findViewById(R.id.switchHideScanField);
                    final EditText editTextScheme1IdName = alertDialog.findViewById(R.id.editTextScheme1IdName);
                    final EditText editTextScheme1Text = alertDialog.findViewById(R.id.editTextScheme1Text);
                    final EditText editTextScheme2IdName = alertDialog.findViewById(R.id.editTextScheme2IdName);
                    final EditText editTextScheme2Text = alertDialog.findViewById(R.id.editTextScheme2Text);
                    final EditText editTextNFCScanDelay = alertDialog.findViewById(R.id.editTextNFCScanDelay);
                    final EditText editTextBeaconIgnorePower = alertDialog.findViewById(R.id.editTextBeaconIgnorePower);
                    final EditText editTextBeaconTimeToLeaveArea = alertDialog.findViewById(R.id.editTextBeaconTimeToLeaveArea);
                    final EditText editTextMultimediaTemplate = alertDialog.findViewById(R.id.editTextMultimediaTemplate);

                    switchPatrolMode.setChecked(PatrolMode.Enabled);
                    editTextInspectionName.setText(PatrolMode.InspectionName);
                    editTextStartTemplate.setText(PatrolMode.StartTemplate);
                    editTextEndTemplate.setText(PatrolMode.EndTemplate);
                    switchFinishPatrolModeDoubleClick.setChecked(PatrolMode.DblClickFinishPatrolMode);
                    switchAutomaticLogout.setChecked(PatrolMode.AutomaticLogout);
                    switchHideScanField.setChecked(PatrolMode.HideScanField);
                    editTextMultimediaTemplate.setText(PatrolMode.MultimediaTemplate);

                    editTextScheme1IdName.setText(PatrolMode.Scheme1AdditionalText.IdName);
                    editTextScheme1Text.setText(PatrolMode.Scheme1AdditionalText.Text);
                    editTextScheme2IdName.setText(PatrolMode.Scheme2AdditionalText.IdName);
                    editTextScheme2Text.setText(PatrolMode.Scheme2AdditionalText.Text);

                    // When the NFC scan delay field loses focus and its text is not an integer, it
                    // is reset to "30". Empty text and "abc" both become "30", while "-5" is kept
                    // because Integer.valueOf accepts a sign.
                    editTextNFCScanDelay.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(!hasFocus) {
                                try {
                                    Integer.valueOf(editTextNFCScanDelay.getText().toString());
                                } catch (Exception e) {
                                    editTextNFCScanDelay.setText("30");
                                }
                            }
                        }
                    });

                    // The beacon ignore power field gets the same check, with "0" as its fallback
                    // value.
                    editTextBeaconIgnorePower.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(!hasFocus) {
                                try {
                                    Integer.valueOf(editTextBeaconIgnorePower.getText().toString());
                                } catch (Exception e) {
                                    editTextBeaconIgnorePower.setText("0");
                                }
                            }
                        }
                    });

                    // The beacon time-to-leave-area field also falls back to "0" when its text
                    // does not parse as an integer.
                    editTextBeaconTimeToLeaveArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(!hasFocus) {
                                try {
                                    Integer.valueOf(editTextBeaconTimeToLeaveArea.getText().toString());
                                } catch (Exception e) {
                                    editTextBeaconTimeToLeaveArea.setText("0");
                                }
                            }
                        }
                    });

                    // The numeric fields are filled after the listeners are attached. setText does
                    // not move focus, so these values are not checked here.
                    editTextNFCScanDelay.setText(String.valueOf(PatrolMode.NFCScanDelay));
                    editTextBeaconIgnorePower.setText(String.valueOf(PatrolMode.BeaconIgnorePower));
                    editTextBeaconTimeToLeaveArea.setText(String.valueOf(PatrolMode.BeaconTimeToLeaveArea));

                    alertDialog.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The whole PatrolMode group is written in one pass on Close. Each key
                            // must match what PatrolMode.loadFromPreferences reads back.
                            sharedPrefs.edit().putBoolean("PatrolMode_enable", switchPatrolMode.isChecked()).apply();
                            sharedPrefs.edit().putString("PatrolMode_InspectionName", editTextInspectionName.getText().toString()).apply();
                            sharedPrefs.edit().putString("PatrolMode_StartTemplate", editTextStartTemplate.getText().toString()).apply();
                            sharedPrefs.edit().putString("PatrolMode_EndTemplate", editTextEndTemplate.getText().toString()).apply();
                            sharedPrefs.edit().putBoolean("PatrolMode_DblClickFinish", switchFinishPatrolModeDoubleClick.isChecked()).apply();
                            sharedPrefs.edit().putBoolean("PatrolMode_AutomaticLogout", switchAutomaticLogout.isChecked()).apply();
                            sharedPrefs.edit().putBoolean("PatrolMode_HideScanField", switchHideScanField.isChecked()).apply();
                            sharedPrefs.edit().putString("PatrolMode_Scheme1IdName", editTextScheme1IdName.getText().toString()).apply();
                            sharedPrefs.edit().putString("PatrolMode_Scheme1Text", editTextScheme1Text.getText().toString()).apply();
                            sharedPrefs.edit().putString("PatrolMode_Scheme2IdName", editTextScheme2IdName.getText().toString()).apply();
                            sharedPrefs.edit().putString("PatrolMode_Scheme2Text", editTextScheme2Text.getText().toString()).apply();
                            // The three numeric values are stored as strings. Turning them into
                            // numbers is left to PatrolMode.loadFromPreferences.
                            sharedPrefs.edit().putString("PatrolMode_NFCScanDelay", editTextNFCScanDelay.getText().toString()).apply();
                            sharedPrefs.edit().putString("PatrolMode_BeaconIgnorePower", editTextBeaconIgnorePower.getText().toString()).apply();
                            sharedPrefs.edit().putString("PatrolMode_BeaconTimeToLeaveArea", editTextBeaconTimeToLeaveArea.getText().toString()).apply();
                            sharedPrefs.edit().putString("PatrolMode_MultimediaTemplate", editTextMultimediaTemplate.getText().toString()).apply();

                            sharedPrefs.edit().commit();
                            PatrolMode.loadFromPreferences(sharedPrefs);
                            preference.setSummary(PatrolMode.getPreferenceSummary(getContext()));
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int width = displayMetrics.widthPixels;

                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
                    layoutParams.width = (int) (width * 0.8f);
                    alertDialog.getWindow().setAttributes(layoutParams);
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    return true;
                }
            });

            // Click handling for this entry lives in a separate listener class. That class
            // receives this fragment and the same preferences object.
            Preference checkingUserActivity = this.getPreferenceScreen().findPreference("checking_user_activity");
            checkingUserActivity.setSummary(UserActivity.getPreferenceSummary(getContext()));
            checkingUserActivity.setOnPreferenceClickListener(new CheckingUserActivityPreferenceClickListener(this, sharedPrefs));

            // Same dialog pattern for WebSiteOptions: an enable switch, two names, the site
            // address and its credentials.
            Preference showWebSites = this.getPreferenceScreen().findPreference("ShowWebSite");
            showWebSites.setSummary(WebSiteOptions.getPreferenceSummary(getContext()));
            showWebSites.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    final Dialog alertDialog = new Dialog(getContext());
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.setContentView(R.layout.showwebsite_dialog);
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.setCancelable(true);

                    final Switch switchShowWebSite = alertDialog.findViewById(R.id.switchShowWebSite);
                    final EditText editTextInspectionName = alertDialog.findViewById(R.id.editTextInspectionName);
                    final EditText editTextIncidentName = alertDialog.findViewById(R.id.editTextIncidentName);
                    final EditText editTextWebSite = alertDialog.findViewById(R.id.editTextWebSite);
                    final EditText editTextWebSitePassword = alertDialog.findViewById(R.id.editTextWebSitePassword);
                    final EditText editTextWebSiteUser = alertDialog.findViewById(R.id.editTextWebSiteUser);

                    switchShowWebSite.setChecked(WebSiteOptions.Enabled);
                    editTextInspectionName.setText(WebSiteOptions.InspectionName);
                    editTextIncidentName.setText(WebSiteOptions.IncidentName);
                    editTextWebSite.setText(WebSiteOptions.WebSite);
                    editTextWebSitePassword.setText(WebSiteOptions.Password);
                    editTextWebSiteUser.setText(WebSiteOptions.User);

                    alertDialog.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sharedPrefs.edit().putBoolean("ShowWebSite_enable", switchShowWebSite.isChecked()).apply();
                            sharedPrefs.edit().putString("ShowWebSite_InspectionName", editTextInspectionName.getText().toString().trim()).apply();
                            sharedPrefs.edit().putString("ShowWebSite_IncidentName", editTextIncidentName.getText().toString().trim()).apply();
                            sharedPrefs.edit().putString("ShowWebSite_WebSite", editTextWebSite.getText().toString().trim()).apply();
                            sharedPrefs.edit().putString("ShowWebSite_Password", editTextWebSitePassword.getText().toString().trim()).apply();
                            sharedPrefs.edit().putString("ShowWebSite_User", editTextWebSiteUser.getText().toString().trim()).apply();

                            sharedPrefs.edit().commit();
                            WebSiteOptions.loadFromPreferences(sharedPrefs);
                            preference.setSummary(WebSiteOptions.getPreferenceSummary(getContext()));
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int width = displayMetrics.widthPixels;

                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
                    layoutParams.width = (int) (width * 0.8f);
                    alertDialog.getWindow().setAttributes(layoutParams);
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    return true;
                }
            });

            // A shared validator for both refresh-rate entries. Accepted values become the
            // summary, and returning true lets the preference save them. Returning false rejects
            // the edit and keeps the previous value.
            Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(numberCheck(newValue)) {
                        preference.setSummary(String.valueOf(newValue));
                        return true;
                    } else
                        return false;
                }
            };

            // Both keys must exist in the preferences XML, because the listener is attached right
            // after the lookup.
            EditTextPreference IncidentsRefreshRate = (EditTextPreference) getPreferenceScreen().findPreference("IncidentsRefreshRate");
            EditTextPreference ScheduledTasksRefreshRate = (EditTextPreference) getPreferenceScreen().findPreference("ScheduledTasksRefreshRate");

            IncidentsRefreshRate.setOnPreferenceChangeListener(changeListener);
            ScheduledTasksRefreshRate.setOnPreferenceChangeListener(changeListener);

        }
    }

    /**
     * Accepts only whole numbers from 0 to 60 inclusive. Empty text and anything with a non-digit,
     * such as "-5", "1.5" or " 5", fails the regex. "007" becomes 7 and passes, and "61" fails the
     * range check. A digit string too long for an int, such as "99999999999", throws while parsing
     * and returns false.
     */
    private boolean numberCheck(Object o) {
        if(o.toString().equals("") || !o.toString().matches("\\d*")) return
                false;
        else {
            try{
                int v = Integer.valueOf(o.toString());
                if(v < 0 || v > 60)
                    return false;
                else
                    return
                            true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Walks the preference tree depth-first. A null argument means start from the root screen, and
     * nested groups are visited recursively. Every EditTextPreference found gets its summary set
     * from its text.
     */
    private void setSummaryToEditTextPreference(PreferenceGroup preference) {
        if(preference != null) {
            for(int i=0; i<preference.getPreferenceCount(); i++) {
                Preference pref = preference.getPreference(i);
                if( pref instanceof PreferenceGroup)
                    setSummaryToEditTextPreference((PreferenceGroup) pref);

                if( pref instanceof EditTextPreference)
                    setEditTextSummary((EditTextPreference) pref);
            }
        } else {
            for(int i=0; i<this.getPreferenceScreen().getPreferenceCount(); i++) {
                Preference pref = this.getPreferenceScreen().getPreference(i);
                if( pref instanceof PreferenceGroup)
                    setSummaryToEditTextPreference((PreferenceGroup) pref);

                if( pref instanceof EditTextPreference)
                    setEditTextSummary((EditTextPreference) pref);
            }
        }
    }

    /**
     * Every EditTextPreference except settings_password gets its own text as the summary. The key
     * match ignores case.
     */
    private void setEditTextSummary(final EditTextPreference preference) {
        if (!preference.getKey().equalsIgnoreCase("settings_password")) {
            preference.setSummary(preference.getText());
        }
    }

    /**
     * Only an EditTextPreference with the key settings_password updates its summary, and every
     * other key is ignored. findPreference returns null for keys that are not on this screen, and
     * that null fails the instanceof test.
     */
    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key)  {

        Preference pref = findPreference(key);

        if (pref instanceof EditTextPreference) {
            switch (key) {
                case "settings_password":
                    pref.setSummary(((EditTextPreference)pref).getText());
                    break;
                default:
                    break;
            }
        }


    }

    /**
     * Inflation must come first, because prLoadAgencyData looks up entries by key and would find
     * none otherwise.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        prLoadAgencyData();
    }

    /**
     * Asks only for READ_PHONE_STATE, with request code 0. The answer goes to the host activity's
     * permission-result callback, not to this fragment.
     */
    private void requestPermission()
    {
        String[] permissionsIndex = new String[1];
        permissionsIndex[0] = Manifest.permission.READ_PHONE_STATE;
        ActivityCompat.requestPermissions(getActivity(), permissionsIndex, 0);
    }

    /**
     * An ArrayAdapter whose item id is the index of the string in the original list. If a string
     * appears twice, the later index overwrites the earlier one, so both positions report that
     * later id.
     */
    private class StableArrayAdapter extends ArrayAdapter<String> {

        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        public StableArrayAdapter(Context context, int textViewResourceId,
                                  List<String> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }

        /**
         * Looks up the string at the given position and returns its stored index. With stable ids,
         * list views can keep track of rows between data changes.
         */
        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }

    /**
     * Exports the configuration in a fixed order. The settings are written into JSON, the JSON
     * text is compressed, the compressed bytes are encrypted with the configuration key and IV,
     * and the result is Base64-encoded into one line. That line is shown as a QR code and offered
     * for copying. Anything that reads it back must undo these steps in reverse order.
     */
    private void shareConfiguration()
    {
        JSONObject json = new JSONObject();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        try {
            json.put("serverAddress", sharedPrefs.getString("serverAddress", ""));
            // When no API address is stored, the value from Const.BASEURL is exported.
            json.put("apiAddress", sharedPrefs.getString("apiAddress", Const.BASEURL));
            json.put("agencyName", sharedPrefs.getString("agencyName", ""));
            // The value stored under encryptionKey is exported under a different JSON name,
            // encryptionPassword.
            json.put("encryptionPassword", sharedPrefs.getString("encryptionKey", ""));
            json.put("agencyKey", sharedPrefs.getString("agencyKey", ""));
            json.put("BeaconOnMain", sharedPrefs.getBoolean("BeaconOnMain", false));
            json.put("ShowUnknownBeacons", sharedPrefs.getBoolean("ShowUnknownBeacons", false));
            json.put("rememberMe", sharedPrefs.getBoolean("rememberMe", false));
            json.put("remUserCode", sharedPrefs.getString("remUserCode", ""));
            json.put("remUserLogin", sharedPrefs.getString("remUserLogin", ""));
            json.put("remUserPassword", sharedPrefs.getString("remUserPassword", ""));
            json.put("btdevenabled", sharedPrefs.getBoolean("btdevenabled", false));
            json.put("btdevname", sharedPrefs.getString("btdevname", ""));
            json.put("btdevmac", sharedPrefs.getString("btdevmac", ""));
            // The two Bluetooth modes are stored as strings but exported as ints. A non-numeric
            // stored value throws, the outer catch takes it, and no dialog appears.
            json.put("btdevmode", Integer.parseInt(sharedPrefs.getString("btdevmode", "0")));
            json.put("btdevalarmmode", Integer.parseInt(sharedPrefs.getString("btdevalarmmode", "0")));
            json.put("beacon_enter_beep", sharedPrefs.getBoolean("beacon_enter_beep", false));
            json.put("beacon_leave_beep", sharedPrefs.getBoolean("beacon_leave_beep", false));
            json.put("beacon_enter_vibrate", sharedPrefs.getBoolean("beacon_enter_vibrate", false));
            json.put("beacon_leave_vibrate", sharedPrefs.getBoolean("beacon_leave_vibrate", false));
            json.put("check_connection_avail", sharedPrefs.getBoolean("check_connection_avail", false));
            json.put("list_default_schemesList", sharedPrefs.getString("list_default_schemesList", "incidents"));
            json.put("readTypeList", sharedPrefs.getString("readTypeList", "nfc_qr"));
            json.put("show_points_nearby", sharedPrefs.getBoolean("show_points_nearby", true));
            json.put("hide_button_save", sharedPrefs.getBoolean("hide_button_save", false));
            json.put("send_blank_template_immediately", sharedPrefs.getBoolean("send_blank_template_immediately", false));
            json.put("sound_on_save", sharedPrefs.getBoolean("sound_on_save", true));
            json.put("vibrate_on_save", sharedPrefs.getBoolean("vibrate_on_save", true));
            json.put("automatic_sync_database", sharedPrefs.getBoolean("automatic_sync_database", false));
            json.put("allow_pictures_from_gallery", sharedPrefs.getBoolean("allow_pictures_from_gallery", true));
            json.put("save_pictures_in_gallery", sharedPrefs.getBoolean("save_pictures_in_gallery", true));
            json.put("show_map", sharedPrefs.getBoolean("show_map", true));
            json.put("show_incident_description", sharedPrefs.getBoolean("show_incident_description", true));
            json.put("small_buttons", sharedPrefs.getBoolean("small_buttons", true));
            // GPSDistance is read as an int and defaults to 500 when unset.
            json.put("GPSDistance", sharedPrefs.getInt("GPSDistance", 500));
            json.put("hide_accounts_with_location", sharedPrefs.getBoolean("hide_accounts_with_location", false));

            // Each settings class adds its own keys to the same JSON object. A duplicate key name
            // would overwrite the earlier value.
            UserActivity.toJson(json, sharedPrefs);
            KronosNETCommunication.toJson(json, sharedPrefs);
            PatrolMode.toJson(json, sharedPrefs);
            WebSiteOptions.toJson(json, sharedPrefs);
            AutomaticLoginSettings.toJson(json, sharedPrefs);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;

            // getBytes uses the platform default charset, and both calls produce arrays of the
            // same length, so the whole JSON text is compressed.
            String str=json.toString();

            byte[] compressed = Compressor.Compress(str.getBytes(), 0, str.getBytes().length);

            // A new cryptor is built for each export from the configuration key and IV held in
            // Global.
            RijndaelCryptor rijndaelCryptor = new RijndaelCryptor(Global.CONFIGURATION_KEY, Global.CONFIGURATION_IV);
            byte[] encryptedBase64 = rijndaelCryptor.Encrypt(compressed);

            Bitmap bitmap = null;
            // Base64.DEFAULT inserts line breaks, so every "\n" is removed. This gives one
            // continuous line for both the QR code and the clipboard.
            final String encrypted = Base64.encodeToString(encryptedBase64, Base64.DEFAULT).replace("\n", "");
            try {
                QRCodeWriter writer = new QRCodeWriter();
                // The QR code is requested at 70% of the screen width. For example, 1080 pixels
                // gives (int)(1080 * 0.7f) = 756 on each side. The bitmap is then created at the
                // matrix's own width and height.
                BitMatrix bm = writer.encode(encrypted, BarcodeFormat.QR_CODE, (int)(width*0.7f), (int)(width*0.7f));
                bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
                // The first pass paints every pixel white. The second pass paints black only where
                // the matrix marks a module, so the code sits on a white background.
                for (int i = 0; i < bm.getHeight(); i++) {
                    for (int j = 0; j < bm.getWidth(); j++) {
                        bitmap.setPixel(j, i, Color.WHITE);
                    }
                }
                for (int i = 0; i < bm.getHeight(); i++) {
                    for (int j = 0; j < bm.getWidth(); j++) {
                        if (bm.get(j, i))
                            bitmap.setPixel(j, i, Color.BLACK);
                    }
                }
            }catch( WriterException e) {
                // If encoding fails, bitmap stays null. The dialog still opens with an empty
                // image, Copy still works, and Save reports an error.
                e.printStackTrace();
            }

            final Dialog alertDialog = new Dialog(getContext());
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(R.layout.show_config_qr_dialog);
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.setCancelable(true);

            // Copied into a final local so the save listener can use it.
            final Bitmap finalBitmap = bitmap;
            ((ImageView) alertDialog.findViewById(R.id.imageViewQrCode)).setImageBitmap(bitmap);
            alertDialog.findViewById(R.id.buttonQrCode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no bitmap, url is empty and the error toast is shown. Otherwise the
                    // toast appends the saved file's URI to the message.
                    String url = finalBitmap != null ? saveImageToGallery(getContext(),finalBitmap) : "";
                    if(url.isEmpty())
                        Toast.makeText(getContext(),
                                getContext().getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getContext(),
                                getContext().getResources().getString(R.string.saved_qrcode_in) + url, Toast.LENGTH_LONG).show();
                }
            });

            alertDialog.findViewById(R.id.buttonCopy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Copies the same single-line encrypted text that the QR code holds, using the
                    // plain-text label "koios".
                    ClipData clip = ClipData.newPlainText("koios", encrypted);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(),
                            getContext().getResources().getString(R.string.copiedSettingsCodeToClipboad), Toast.LENGTH_LONG).show();
                }
            });

            alertDialog.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();

            // As in the other dialogs, the width is set to 80% of the screen width after show().
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
            layoutParams.width = (int) (width * 0.8f);
            alertDialog.getWindow().setAttributes(layoutParams);

        } catch (Exception ex) {
            // Any failure here, such as a JSON error, a number parse or encryption, is only
            // logged, and no dialog is shown.
            ex.printStackTrace();
        }
    }

    public static String saveImageToGallery(Context context, Bitmap bitmap) {
        File pictureFile = CommonFunctions.createImageFile(context, "koios_configuration.jpg");
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            boolean status = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            Uri contentUri = Uri.fromFile(pictureFile);
            // The scan broadcast is sent even when compress reported failure.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
            if (status) {
                return contentUri.toString();
            } else {
                return "";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

}
