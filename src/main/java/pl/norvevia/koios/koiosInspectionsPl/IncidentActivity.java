/*
 * Builds an incident-entry form for Global.CurrentIncident. The form holds an optional free-text
 * field created here, followed by control fields that a QuiestionaireWizard generates into
 * linearLayoutControlFields. The save button stores the incident as temporary data and returns
 * RESULT_TEMP_SAVED. The send button runs checkZeroValue, which asks the wizard to buffer the
 * answers and, on success, deletes any earlier temporary copy and returns RESULT_OK. Every handler
 * reads and writes Global.CurrentIncident, so it must be set before this activity starts. Results
 * from the map screen, the web-site screen and other started activities arrive through
 * onActivityResult, and NFC tag ids read while the screen is in front go to the wizard.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import pl.norvevia.Common.ButtonAnimation;
import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.KoiosActivity;
import pl.norvevia.Common.QuiestionaireWizard;
import pl.norvevia.Common.SystemLogEvents;
import pl.norvevia.Common.WebSiteOptions;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionFactory;

public class IncidentActivity extends KoiosActivity {

    CustomResources customResources;
    private ImageView imageViewMap;
    /**
     * Result code for a temporary save; the value 2 keeps it apart from RESULT_OK (-1) and
     * RESULT_CANCELED (0), so the caller can tell the two exits apart.
     */
    public static final int RESULT_TEMP_SAVED = 2;
    /**
     * Request code for MapIncidentActivity, matched in onActivityResult to take the chosen
     * position back.
     */
    public static final int MAP_INCIDENT = 3;
    private Context context;
    /**
     * Kept in a field so onDestroy can dismiss a close-confirmation dialog that is still showing.
     */
    private Dialog dialogQuestion;
    private LinearLayout linearLayoutControlFields;
    private TextView tvOpisIncydentu;
    /**
     * Stays null when ShowIncidentDescription is off; getIncidentDescription relies on that null
     * to return an empty string.
     */
    private EditText evOpisIncydentu;
    /**
     * One wizard per screen: it builds the field views, buffers the answers and reports in
     * resultFieldIndex which field stopped a save.
     */
    private final QuiestionaireWizard wizard = new QuiestionaireWizard();
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;

    @Override
    public void onBackPressed() {
        // The back key never closes the form directly; the user must confirm in CloseQuestion.
        CloseQuestion();
    }

    /**
     * Each call builds a fresh non-cancelable dialog, so only Yes or No can close it. Yes finishes
     * without saving anything, and No just dismisses the dialog.
     */
    public void CloseQuestion() {
        dialogQuestion = new Dialog(this);
        dialogQuestion.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogQuestion.setContentView(R.layout.question);
        dialogQuestion.setCanceledOnTouchOutside(false);
        dialogQuestion.setCancelable(false);

        TextView textViewQuestion = dialogQuestion.findViewById(R.id.textViewQuestion);
        textViewQuestion.setText(customResources.questionCloseIncident);

        Button button = dialogQuestion.findViewById(R.id.buttonYes);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button button2 = dialogQuestion.findViewById(R.id.buttonNo);
        button2.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                dialogQuestion.dismiss();

            }

        });


        dialogQuestion.show();
    }

    /**
     * Wraps the text in a system-log frame and queues it on the shared communication service
     * instead of sending it here.
     */
    private void prSystemLog(int logid, String tekst) {
        Question oQuestion = QuestionFactory.CreateQuestionFrameSystemLog(logid, tekst);
        Global.communicationService.AddQuestion(oQuestion, true);
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.newincident);
        // Loaded before any dialog is built, because CloseQuestion and the save handler read their
        // texts from customResources.
        customResources = CustomResources.getInstance(IncidentActivity.this);

        context = this;
        imageViewMap = (ImageView) findViewById(R.id.imageViewMap);
        if (Global.AppSettings.ShowMap) {
            imageViewMap.setVisibility(View.VISIBLE);
        } else {
            imageViewMap.setVisibility(View.GONE);
        }

        imageViewMap.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The incident's current coordinates are passed so the map can open at them; the
                // edited position comes back under MAP_INCIDENT.
                Intent intent = new Intent(IncidentActivity.this, MapIncidentActivity.class);
                intent.putExtra("Latitude", Global.CurrentIncident.getLatitude());
                intent.putExtra("Longitude", Global.CurrentIncident.getLongitude());
                startActivityForResult(intent, MAP_INCIDENT);
            }
        });

        TextView postNameTextView = (TextView) findViewById(R.id.textViewAccountPostName);

        postNameTextView.setText(Global.CurrentIncident.getPostName());

        linearLayoutControlFields = (LinearLayout) findViewById(R.id.linearLayoutControlFields);

        ScrollView sv = (ScrollView) findViewById(R.id.fieldsScroll);
        // Together with FOCUS_BEFORE_DESCENDANTS, this lets the scroll view take focus ahead of
        // its children, so the first input field does not grab focus when the form opens.
        sv.setFocusableInTouchMode(true);
        sv.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);


        // Runs before wizard.prMakeFields, so the description label and box sit above the wizard's
        // fields in the same layout.
        if(Global.AppSettings.ShowIncidentDescription) {
            prMakeIncidentFields();
        }

        wizard.setContext(this);
        wizard.setParent(linearLayoutControlFields);
        wizard.setFields(Global.CurrentIncident.getPointControlFields());
        wizard.setIdPosterunku(Global.CurrentIncident.idPosterunku);
        // The wizard asks the incident to refresh its location through this callback; the flag is
        // passed through unchanged.
        wizard.setUpdateLocation(new QuiestionaireWizard.IUpdateLocation() {
            @Override
            public void updateLocation(boolean ExtraPlusOneDecimal) {
                Global.CurrentIncident.updateLocation(ExtraPlusOneDecimal);
            }
        });

        // Must come after all the setters above, since building the fields uses the context,
        // parent, field list and post id given to the wizard.
        wizard.prMakeFields();

        MaterialButton button = findViewById(R.id.buttonOkSave);
        if(Global.AppSettings.HideButtonSave){
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button is disabled while the handler runs, which blocks a second tap from
                // saving twice; finally re-enables it even if a step throws.
                v.setEnabled(false);
                try {
                    v.startAnimation(new ButtonAnimation());

                    // TempDataId above zero marks an earlier temporary record of this incident,
                    // which is deleted before the new one is stored below.
                    if (Global.CurrentIncident.TempDataId > 0) {
                        Global.dataSource.del_temp_data(Integer.toString(Global.CurrentIncident.TempDataId));
                    }


                    // Log text joins the account and incident names with an HTML line break and is
                    // queued under log id 507.
                    String oLog = getString(R.string.log_point) + Global.CurrentIncident.getAccountName() + "<br>" +
                            getString(R.string.log_incydent) + Global.CurrentIncident.getName();
                    prSystemLog(SystemLogEvents.MOBILE_INCIDENT_SAVE_TEMP, oLog);
                    // resultFieldIndex is reset, and the return value of SaveDataToBuffer is
                    // ignored here, so the temporary save always continues to saveTempData.
                    wizard.resultFieldIndex = 0;
                    wizard.SaveDataToBuffer(false, 0);
                    // The description is copied onto the incident before getTempXml is read below.
                    Global.CurrentIncident.Incident_opis = getIncidentDescription();
                    // The name shown for the saved record uses plain newlines, unlike the HTML
                    // break in the log text.
                    String SaveName = getString(R.string.log_point) + " " + Global.CurrentIncident.getAccountName() + "\n" +
                            getString(R.string.log_incydent) + " " + Global.CurrentIncident.getName();
                    Global.dataSource.saveTempData(0, SaveName,
                            Global.CurrentIncident.getTempXml(), getApplicationContext());
                    String message = customResources.incidentDataSuccessfullyAdded;
                    Toast.makeText(v.getContext(), message, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_TEMP_SAVED, null);
                    finish();
                } finally {
                    v.setEnabled(true);
                }

            }
        });

        MaterialButton buttonSend = findViewById(R.id.buttonOkSend);
        buttonSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each send starts with resultFieldIndex at 0 and a decrease of 0; checkZeroValue
                // lowers the decrease only when the user confirms zero values.
                wizard.resultFieldIndex = 0;
                checkZeroValue(v,0);
            }

        });

        InitNFC();


        // With web-site options on and a matching incident, WebSiteActivity opens first under
        // request code 666 and the automatic close waits for its result. Otherwise the automatic
        // close is checked at once.
        if (WebSiteOptions.Enabled) {
            if (Global.CurrentIncident.nameOrIdIsOk(WebSiteOptions.IncidentName)) {
                Intent myIntent = new Intent(IncidentActivity.this, WebSiteActivity.class);
                startActivityForResult(myIntent, 666);
            } else {
                checkAutomaticClose(false);
            }
        } else {
            checkAutomaticClose(false);
        }
    }

    /**
     * Closes the form without user input only when the incident has no control fields and either
     * SendBlankTemplateImmediately or condition is true. For example, with no fields and the
     * setting off, returning from WebSiteActivity with RESULT_OK passes true, the data is
     * buffered, and the form finishes with RESULT_OK.
     */
    private void checkAutomaticClose(boolean condition) {

        if((Global.AppSettings.SendBlankTemplateImmediately ||condition) && Global.CurrentIncident.getPointControlFields().size()==0){

                wizard.resultFieldIndex = 0;
                Global.CurrentIncident.Incident_opis = getIncidentDescription();
            int result = wizard.SaveDataToBuffer(true, 0);
            if(result == 0){
                // The earlier temporary copy is removed only after a successful buffer, so a
                // failed send keeps it.
                if(Global.CurrentIncident!=null && Global.CurrentIncident.TempDataId>0) {
                    Global.dataSource.del_temp_data(Integer.toString(Global.CurrentIncident.TempDataId));
                }
                setResult(Activity.RESULT_OK, null);
                finish();

            } // nie wychodzimy i wymuszamy uzupelenie danych
         }
    }


    /**
     * Buffers the answers and, on failure, may ask whether the field reported in resultFieldIndex
     * should be set to "0". For example, if the first call returns 2 and the user taps Yes, "0" is
     * written, the count drops to 1, and this method runs again with 1; a return of 0 then
     * finishes with RESULT_OK.
     */
    private void checkZeroValue(View v, final int resultDecreasse) {
        v.setEnabled(false);

        try {

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.question);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            Global.CurrentIncident.Incident_opis = getIncidentDescription();

            // A one-element array lets the Yes listener below change the count, since an anonymous
            // class can only capture effectively final locals.
            final int[] resultDec = {wizard.SaveDataToBuffer(true, resultDecreasse)};

            int result;
            result = resultDec[0];


            if (result == 0) {
                if(Global.CurrentIncident!=null && Global.CurrentIncident.TempDataId>0) {
                    Global.dataSource.del_temp_data(Integer.toString(Global.CurrentIncident.TempDataId));
                }
                setResult(Activity.RESULT_OK, null);
                finish();
            } else {
                // A negative resultFieldIndex means there is no single field to offer zero for, so
                // only the required-fields note is shown.
                if (wizard.resultFieldIndex >= 0) {
                    TextView question = dialog.findViewById(R.id.textViewQuestion);
                    // This local context shadows the field of the same name and comes from the
                    // dialog.
                    Context context = dialog.getContext();
                    question.setText(String.format(context.getResources().getString(R.string.questionValueZero),
                            wizard.getFieldText(wizard.resultFieldIndex)));

                    Button button = dialog.findViewById(R.id.buttonYes);
                    button.setOnClickListener(new OnClickListener() {
                        public void onClick(View viewButton) {
                            wizard.setFieldValue(wizard.resultFieldIndex, "0");
                            // The count is lowered before the next call, so each confirmed zero
                            // passes a decrease one lower than the last result.
                            resultDec[0]--;
                            // The next call may open a new dialog before this one is dismissed on
                            // the following line.
                            checkZeroValue(viewButton,resultDec[0]);
                            dialog.dismiss();

                        }
                    });

                    Button button2 = dialog.findViewById(R.id.buttonNo);
                    button2.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            // Declining sets resultFieldIndex to -1 and leaves the form open with
                            // the required-fields note.
                            wizard.resultFieldIndex = -1;
                            ShowInfo(getResources().getText(R.string.note_allFieldsRequired).toString());
                            dialog.dismiss();
                        }

                    });

                    dialog.show();
                } else {
                    ShowInfo(getResources().getText(R.string.note_allFieldsRequired).toString());
                }
            }
        } finally {
            v.setEnabled(true);
        }

    }


    @Override
    protected void onDestroy() {
        // A dialog still showing is dismissed so its window is not left attached after the
        // activity is gone.
        if (dialogQuestion != null) {
            dialogQuestion.dismiss();
            dialogQuestion = null;
        }

        setResult(RESULT_CANCELED, null);
        super.onDestroy();
    }

    /**
     * Creates the label and a multi-line box showing at most 5 lines with a 50 px bottom margin.
     * The box is prefilled from CurrentIncident.Incident_opis, so a reopened incident shows its
     * earlier text.
     */
    private void prMakeIncidentFields() {
        LinearLayout.LayoutParams tParams1 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        tvOpisIncydentu = new TextView(this);
        tvOpisIncydentu.setText(getResources().getString(R.string.inc_Opis));
        tvOpisIncydentu.setLayoutParams(tParams1);
        tvOpisIncydentu.setTextSize((float) 15.0);
        linearLayoutControlFields.addView(tvOpisIncydentu);

        evOpisIncydentu = new EditText(this);
        LinearLayout.LayoutParams eParams1 = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        eParams1.setMargins(0,0,0,50);
        evOpisIncydentu.setLayoutParams(eParams1);
        evOpisIncydentu.setEms(10);
        evOpisIncydentu.setGravity(Gravity.TOP);
        evOpisIncydentu.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        evOpisIncydentu.setScroller(new Scroller(this.getApplicationContext()));
        evOpisIncydentu.setVerticalScrollBarEnabled(true);
        evOpisIncydentu.setHorizontallyScrolling(false);
        evOpisIncydentu.setMaxLines(5);
        evOpisIncydentu.setText(Global.CurrentIncident.Incident_opis);
        linearLayoutControlFields.addView(evOpisIncydentu);
    }

    /**
     * Returns "" when the description box was never created.
     */
    private String getIncidentDescription() {
        if(evOpisIncydentu !=null) {
             return evOpisIncydentu.getText().toString();
        }
        return "";
    }


    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        switch (requestCode) {
            case MAP_INCIDENT:



                // The position changes only on RESULT_OK with an intent; the 0.0 defaults apply
                // only when an extra is absent.
                if (resultCode == RESULT_OK && returnIntent != null) {
                    double Latitude = returnIntent.getDoubleExtra("Latitude", 0.0);
                    double Longitude = returnIntent.getDoubleExtra("Longitude", 0.0);
                    Global.CurrentIncident.setPosition(Latitude, Longitude);
                }
                break;
            case 666:
                // returning from WebSiteActivity
                if (resultCode == RESULT_OK) {
                    // Passing true allows the automatic close even when
                    // SendBlankTemplateImmediately is off.
                    checkAutomaticClose(true);
                }
                break;
            default:
                // Any other request code is handed to the wizard.
                wizard.onActivityResult(requestCode,resultCode, returnIntent);
            break;
        }


    }

    /**
     * Shows a one-button, non-cancelable message; the button with id buttonAddImage in the info
     * layout just closes it.
     */
    private void ShowInfo(String text) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.info);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        TextView textViewInfo = dialog.findViewById(R.id.textViewText);
        textViewInfo.setText(text);

        Button button = dialog.findViewById(R.id.buttonAddImage);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Close dialog
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * getDefaultAdapter returns null on devices without NFC, which is why onResume and onPause
     * check it. The pending intent reopens this same activity with SINGLE_TOP, so scanned tags
     * arrive in onNewIntent instead of starting a new instance.
     */
    private void InitNFC() {
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        this.nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndef.addDataType("*/*");    /* Handles all MIME based dispatches.
                                       You should specify only the ones that you need. */
        }
        catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.nfcAdapter != null) {
            // Null filters and tech lists make foreground dispatch deliver every tag to this
            // activity while it is in front.
            this.nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        if (this.nfcAdapter != null) {
            // Dispatch is turned off before super.onPause, as foreground dispatch may only be
            // active while the activity is resumed.
            this.nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    /**
     * The tag id is turned into hex and offered to wizard.setNFC first; only when that returns
     * false is it handed to newReadNFC.
     */
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getAction() != null) {
            if (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED) ||
                    intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED) ||
                    intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);


                if (tag != null) {
                    String guid = CommonFunctions.Bin2Hex(tag.getId());

                    if (wizard.setNFC(guid) == false) {
                        wizard.newReadNFC(guid);
                    }


                }
            }
        }
    }


}
