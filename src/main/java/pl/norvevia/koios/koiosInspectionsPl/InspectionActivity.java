/*
 * Shows the global current inspection as an editable form built by a QuiestionaireWizard, then
 * either sends it or saves it as a draft before closing with a result code. Sending runs
 * ButtonOkTask, which lets the wizard check and buffer the answers; if it reports missing answers,
 * checkZeroValue asks about each one and runs the task again until the count reaches zero or the
 * user refuses. Drafts go through ButtonOkSaveTask, which stores the inspection in the local data
 * source instead. Patrol mode carries text answers from a start template to an end template
 * through default SharedPreferences, and a matching web site template first opens WebSiteActivity.
 * While the screen is in the foreground, NFC tags are routed to this activity and their IDs are
 * passed to the wizard.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.ExecutionException;

import pl.norvevia.Common.ButtonAnimation;
import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.KoiosActivity;
import pl.norvevia.Common.PatrolMode;
import pl.norvevia.Common.PointControlsBuffer.PointControlField;
import pl.norvevia.Common.QuestionTypes;
import pl.norvevia.Common.QuiestionaireWizard;
import pl.norvevia.Common.SystemLogEvents;
import pl.norvevia.Common.UserActivity;
import pl.norvevia.Common.WebSiteOptions;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionFactory;

public class InspectionActivity extends KoiosActivity {
    /**
     * Result code for a draft save; 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the
     * caller can tell the three outcomes apart.
     */
    public static final int RESULT_TEMP_SAVED = 2;
    protected CustomResources customResources;
    private Context context;
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    private MaterialButton buttonOk;
    private MaterialButton buttonOkSave;
    private LinearLayout layMain;
    private LinearLayout layProgress;
    private Dialog dialogInfo = null;
    private Dialog dialogQuestion = null;
    /**
     * One wizard is shared by the form, both background tasks and the dialogs; its
     * resultFieldIndex is reset to 0 before each save and read afterwards to find the field that
     * failed.
     */
    private final QuiestionaireWizard wizard = new QuiestionaireWizard();
    /**
     * Set from the launching intent's "CheckPatrolMode" extra, false by default; every patrol
     * feature also needs PatrolMode.Enabled to be true.
     */
    private Boolean CheckPatrolMode =false;

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; the user must confirm in the dialog first.
        CloseQuestion();
    }

    /**
     * Builds a new non-cancellable yes/no dialog on every call and keeps it in dialogQuestion so
     * onDestroy can dismiss it; Yes finishes without saving or setting a result here.
     */
    public void CloseQuestion() {

        dialogQuestion = new Dialog(this);
        dialogQuestion.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogQuestion.setContentView(R.layout.question);
        dialogQuestion.setCanceledOnTouchOutside(false);
        dialogQuestion.setCancelable(false);
        TextView textViewQuestion = dialogQuestion.findViewById(R.id.textViewQuestion);
        textViewQuestion.setText(customResources.questionCloseInspection);
        Button buttonYes = dialogQuestion.findViewById(R.id.buttonYes);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Button buttonNo = dialogQuestion.findViewById(R.id.buttonNo);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogQuestion.dismiss();
            }

        });
        dialogQuestion.show();
    }
    /**
     * Runs in the background task only after the wizard reports no errors, and only for an
     * inspection matching the start or end template; the QR answer it changes is part of the frame
     * sent next.
     */
    private void checkPatrolMode() {
        if ( !CheckPatrolMode || !PatrolMode.Enabled)
            return;

        if  (!Global.CurrentInspection.nameOrIdIsOk(PatrolMode.StartTemplate) && !Global.CurrentInspection.nameOrIdIsOk(PatrolMode.EndTemplate))
            return;

        // These end up as the first two non-empty Text answers: while text1 is still empty, each
        // Text answer is written into it, including an empty one, so a later answer can still fill
        // it.
        String oldPatrolText1 = "";
        String oldPatrolText2 = "";
        for (PointControlField field : Global.CurrentInspection.Fields) {
            if (field.getQuestionType() == QuestionTypes.Text) {

                if (oldPatrolText1.isEmpty()) {
                    oldPatrolText1 = field.getAnswer();
                } else {
                    if (oldPatrolText2.isEmpty())
                        oldPatrolText2 = field.getAnswer();
                }
            }
        }
        // A start inspection stores its two texts for the next end inspection, which onCreate
        // pre-fills from them; an end inspection clears them again so they are not carried into
        // the next patrol.
        if (Global.CurrentInspection.nameOrIdIsOk(PatrolMode.StartTemplate)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("PatrolMode_1Text", oldPatrolText1);
            edit.putString("PatrolMode_2Text", oldPatrolText2);
            edit.apply();
        } else {
            if (Global.CurrentInspection.nameOrIdIsOk(PatrolMode.EndTemplate)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("PatrolMode_1Text", "");
                edit.putString("PatrolMode_2Text", "");
                edit.apply();
            }

        }

        // Texts are still appended for an end inspection here, because the locals hold the answers
        // collected above, not the cleared preferences.
        if (oldPatrolText1.isEmpty() && oldPatrolText2.isEmpty())
            return;


        // Only the first QR field is changed. With texts "A" and "B", an empty answer becomes "A
        // B" and "X" becomes "X A B"; if the second text is empty, the result ends in a space.
        for (PointControlField field : Global.CurrentInspection.Fields) {
            if (field.getQuestionType() == QuestionTypes.QRCode) {
                if (field.getAnswer().isEmpty()) {
                    field.setAnswer(  oldPatrolText1 + " " +oldPatrolText2);
                } else {
                    field.setAnswer(field.getAnswer()+ " " +  oldPatrolText1 + " " +oldPatrolText2);

                }
                break ;
            }
        }

    }
    /**
     * Applies only to a form of exactly two fields, QR first and photo second, with the scan field
     * hidden. An empty QR answer becomes the number of images on the photo field, so three photos
     * give "3". It runs after checkPatrolMode, so a QR answer filled there is kept.
     */
    private void addNumberOfPhotos() {
        if (! CheckPatrolMode || ! PatrolMode.Enabled)
            return;
        if (Global.CurrentInspection.Fields.size()==2) {
            if (Global.CurrentInspection.Fields.get(0).getQuestionType() == QuestionTypes.QRCode &&
            Global.CurrentInspection.Fields.get(1).getQuestionType() == QuestionTypes.Photo) {
                if (PatrolMode.HideScanField) {
                    if (Global.CurrentInspection.Fields.get(0).getAnswer().isEmpty()) {
                        Global.CurrentInspection.Fields.get(0).setAnswer(String.valueOf(Global.CurrentInspection.Fields.get(1).uploadImages.size()));
                    }
                }
            }
        }
    }
    /**
     * True only in patrol mode for the same two-field QR-then-photo form that addNumberOfPhotos
     * fills; onCreate uses it to decide whether to hide fields.
     */
    private boolean isInspectionForPhotos() {
        if (! CheckPatrolMode || ! PatrolMode.Enabled)
            return false;
        if (Global.CurrentInspection.Fields.size()==2) {
            if (Global.CurrentInspection.Fields.get(0).getQuestionType() == QuestionTypes.QRCode &&
                    Global.CurrentInspection.Fields.get(1).getQuestionType() == QuestionTypes.Photo) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before any dialog or log text is built, since those read their strings from
        // customResources.
        customResources = CustomResources.getInstance(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.inspection);
        context = this;
        // The extra is read before the fields are built because hideFields and the later patrol
        // steps depend on it.
        if (getIntent()!=null)
            CheckPatrolMode = getIntent().getBooleanExtra("CheckPatrolMode",false);
        layProgress = findViewById(R.id.layProgress);
        layMain = findViewById(R.id.layMain);
        TextView textViewAccountPostName = findViewById(R.id.textViewAccountPostName);
        // Global.CurrentInspection must already be set by the caller; each step below reads it
        // without a null check.
        textViewAccountPostName.setText(Global.CurrentInspection.GetControlAccountPostName());
        LinearLayout layoutControlFields = findViewById(R.id.linearLayoutControlFields);

        ScrollView scrollFields = findViewById(R.id.fieldsScroll);
        scrollFields.setFocusableInTouchMode(true);
        scrollFields.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        wizard.setContext(this);
        wizard.setParent(layoutControlFields);
        wizard.setFields(Global.CurrentInspection.getPointControlFields());
        wizard.setIdPosterunku(Global.CurrentInspection.getIdPost());
        // The wizard calls back here to update the inspection's location, with is_entry passed
        // through unchanged.
        wizard.setUpdateLocation(new QuiestionaireWizard.IUpdateLocation() {
            @Override
            public void updateLocation(boolean is_entry) {
                Global.CurrentInspection.updateLocation(is_entry);
            }
        });
        // Fields are hidden only when patrol mode is on with HideScanField, and the inspection
        // either matches a patrol template or is the two-field photo form.
        boolean hideFields = false;
        if (CheckPatrolMode ) {
            if ( PatrolMode.Enabled && PatrolMode.HideScanField) {
                if ((Global.CurrentInspection.nameOrIdIsOk(PatrolMode.StartTemplate) || Global.CurrentInspection.nameOrIdIsOk(PatrolMode.EndTemplate)))
                    hideFields = true;
                else {
                    if (isInspectionForPhotos()) {
                        hideFields = true;
                    }
                }
            }
        }

        wizard.prMakeFields(hideFields);
        // An end inspection is pre-filled with the two texts saved by the last start inspection;
        // both default to empty if none were saved.
        if (CheckPatrolMode && PatrolMode.Enabled) {
            if (Global.CurrentInspection.nameOrIdIsOk(PatrolMode.EndTemplate)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String patrolText1 = prefs.getString("PatrolMode_1Text", "");
                String patrolText2 = prefs.getString("PatrolMode_2Text", "");
                wizard.SetTextFields(patrolText1, patrolText2);
            }
        }
        // The minimum-length check is applied only to the start and end patrol templates.
        if (CheckPatrolMode && PatrolMode.Enabled) {
            if (Global.CurrentInspection.nameOrIdIsOk(PatrolMode.StartTemplate) ||
                    Global.CurrentInspection.nameOrIdIsOk(PatrolMode.EndTemplate)) {
                wizard.CheckMinLength();
            }
        }
        buttonOkSave = findViewById(R.id.buttonOkSave);
        if (Global.AppSettings.HideButtonSave) {
            buttonOkSave.setVisibility(View.GONE);
        } else {
            buttonOkSave.setVisibility(View.VISIBLE);
        }
        buttonOkSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays false if the task throws, so the screen then stays open.
                Boolean isOk = false;
                try {

                    buttonOk.setEnabled(false);
                    buttonOkSave.setEnabled(false);
                    ButtonAnimation animation = new ButtonAnimation();
                    buttonOkSave.startAnimation(animation);

                    // Reset before each save so the wizard's error index does not carry over from
                    // an earlier attempt.
                    wizard.resultFieldIndex = 0;
                    // get() waits here for the draft save to finish before the result is checked.
                    isOk = new ButtonOkSaveTask(InspectionActivity.this, layMain, layProgress, wizard).execute(0).get();
                    buttonOk.setEnabled(true);
                    buttonOkSave.setEnabled(true);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (isOk) {
                    String cmd = getString(R.string.log_point) + Global.CurrentInspection.getAccountName() + "<br>" + customResources.logInspection + Global.CurrentInspection.getName();
                    prSystemLog(SystemLogEvents.MOBILE_INSPECTION_SAVE_TEMP, cmd);
                    String msg = customResources.inspectionDataSuccessfullyAdded;
                    Toast.makeText(buttonOkSave.getContext(), msg, Toast.LENGTH_SHORT).show();
                    // Finishing with RESULT_TEMP_SAVED tells the caller a draft was stored, not
                    // that the inspection was sent.
                    setResult(RESULT_TEMP_SAVED, null);
                    finish();

                }
            }
        });
        buttonOk = findViewById(R.id.buttonOkSend);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both buttons stay disabled until checkZeroValue finishes or the user answers its
                // dialog, so a second tap cannot start another send.
                buttonOk.setEnabled(false);
                buttonOkSave.setEnabled(false);

                ButtonAnimation animation = new ButtonAnimation();
                buttonOk.startAnimation(animation);

                wizard.resultFieldIndex = 0;
                // The first pass starts with no known missing answers; later passes come from the
                // zero-value dialog.
                checkZeroValue(0);
            }
        });


        InitNFC();



        // A matching web site template first opens WebSiteActivity; request code 666 brings its
        // result back to onActivityResult, which can then send the inspection.
        if (WebSiteOptions.Enabled && Global.CurrentInspection.nameOrIdIsOk(WebSiteOptions.InspectionName)) {
            Intent newActivity = new Intent(this, WebSiteActivity.class);
            startActivityForResult(newActivity, 666);
        } else {
            checkAutomaticClose(false);
        }

    }
    /**
     * Sends an inspection at once without showing the form, but only if it has no fields and
     * either blank templates are set to go at once or the web step has just returned OK.
     */
    private void checkAutomaticClose(boolean isAfterWebAction)
    {
        boolean isZeroValue = false;
        if (Global.AppSettings.SendBlankTemplateImmediately || isAfterWebAction) {
            if (Global.CurrentInspection.getPointControlFields().size() == 0) {
                wizard.resultFieldIndex = 0;

                // Starts at -1, so if the task throws, the result is not taken as success and the
                // info dialog is shown, since resultFieldIndex is still 0.
                Integer result = -1;
                try {
                    result = new ButtonOkTask(layMain, layProgress, wizard, 0).execute().get();


                    if (result == 0)
                        isZeroValue = true;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                buttonOk.setEnabled(true);
                buttonOkSave.setEnabled(true);
                // With zero errors the inspection has already been queued by the task, so only
                // logging and closing are left.
                if (!isZeroValue && (wizard.resultFieldIndex >= 0)) {
                    ShowInfo(getResources().getText(R.string.note_allFieldsRequired).toString());
                } else {
                    String cmd = getString(R.string.log_point) + Global.CurrentInspection.getAccountName() + "<br>" + customResources.logInspection + Global.CurrentInspection.getName();
                    prSystemLog(SystemLogEvents.MOBILE_INSPECTION_SAVE, cmd);
                    setResult(RESULT_OK, null);
                    finish();
                }

            }
        }
    }

    // Asks once per remaining empty field whether to fill it with zero, then sends the inspection
    private void checkZeroValue(int _result) {
        // Kept in a one-element array so the dialog's click listeners can read and lower the
        // count.
        final int[] result = {_result};
        final Dialog dialogQuestionWizard = new Dialog(context);
        dialogQuestionWizard.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogQuestionWizard.setContentView(R.layout.question);
        dialogQuestionWizard.setCanceledOnTouchOutside(false);
        dialogQuestionWizard.setCancelable(false);

        try {
            ButtonOkTask buttonOkTask = new ButtonOkTask(layMain, layProgress, wizard, result[0]);



            // Each call runs a new ButtonOkTask, because one AsyncTask can be executed only once.
            result[0] = buttonOkTask.execute().get();
            // A positive count with a valid index means a field still lacks an answer; its text is
            // put into the zero-value question.
            if (result[0] > 0 && (wizard.resultFieldIndex >= 0)) {

                TextView textViewQuestion = dialogQuestionWizard.findViewById(R.id.textViewQuestion);
                String txt = dialogQuestionWizard.getContext().getResources().getString(R.string.questionValueZero);
                textViewQuestion.setText(String.format(txt, wizard.getFieldText(wizard.resultFieldIndex)));

                Button buttonYes = dialogQuestionWizard.findViewById(R.id.buttonYes);
                buttonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        wizard.setFieldValue(wizard.resultFieldIndex, "0");

                        // The lowered count is passed into the next ButtonOkTask as its starting
                        // count. With a count of 2, Yes writes "0" into the current field and
                        // calls again with 1; when a later pass returns 0, the inspection is sent.
                        checkZeroValue(--result[0]);

                        dialogQuestionWizard.dismiss();
                    }
                });


                Button buttonNo = dialogQuestionWizard.findViewById(R.id.buttonNo);
                buttonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Setting the index to -1 ends the cycle; the user must fill in the field
                        // and press send again.
                        wizard.resultFieldIndex = -1;

                        buttonOk.setEnabled(true);
                        buttonOkSave.setEnabled(true);
                        ShowInfo(getResources().getText(R.string.note_allFieldsRequired).toString());

                        dialogQuestionWizard.dismiss();
                    }

                });
                dialogQuestionWizard.show();


            } else {
                buttonOk.setEnabled(true);
                buttonOkSave.setEnabled(true);
                // A count of zero means the task has already queued the inspection and removed any
                // draft, so the screen can close with RESULT_OK.
                if (result[0] == 0) {

                String cmd = getString(R.string.log_point) + Global.CurrentInspection.getAccountName() + "<br>" + customResources.logInspection + Global.CurrentInspection.getName();
                prSystemLog(SystemLogEvents.MOBILE_INSPECTION_SAVE, cmd);
                setResult(RESULT_OK, null);
                finish();
                } else {
                    ShowInfo(getResources().getText(R.string.note_allFieldsRequired).toString());
                }
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the send button and the automatic close. It shows the progress layout while the
     * wizard checks and buffers answers, and it sends the inspection only when no errors remain.
     */
    private class ButtonOkTask extends AsyncTask<Void, Void, Integer> {

        LinearLayout mainLayout;
        LinearLayout progressLayout;
        QuiestionaireWizard wizard;
        /**
         * Passed into SaveDataToBuffer and replaced by its return value, which is also the task's
         * result.
         */
        int errorCount;

        public ButtonOkTask(LinearLayout mainLayout, LinearLayout progressLayout, QuiestionaireWizard wizard, int _errorCount) {
            this.progressLayout = progressLayout;
            this.mainLayout = mainLayout;
            this.wizard = wizard;
            errorCount = _errorCount;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mainLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            progressLayout.bringToFront();
        }

        @Override
        protected Integer doInBackground(Void... voids) {


            // Every patrol change and the send happen only when this returns 0; otherwise the
            // count goes back to the caller.
            errorCount = wizard.SaveDataToBuffer(true, errorCount);
            if (errorCount == 0) {
                checkPatrolMode();
                addNumberOfPhotos();
                UserActivity.sendingInspection(Global.CurrentInspection);
                Question q = QuestionFactory.CreateQuestionFrameSaveControl(Global.CurrentInspection, Global.mainHandler);
                Global.communicationService.AddQuestion(q, true);
                // After sending, any draft of this inspection is deleted so it is not left in
                // storage next to the sent copy.
                if (Global.CurrentInspection.TempDataId > 0)
                    Global.dataSource.del_temp_data(Integer.toString(Global.CurrentInspection.TempDataId));
                }
            return errorCount;
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            mainLayout.bringToFront();
        }
    }


    /**
     * Saves the current answers as a local draft; the integer passed to execute is not read.
     */
    private class ButtonOkSaveTask extends AsyncTask<Integer, Void, Boolean> {

        private final LinearLayout mainLayout;
        private final LinearLayout progressLayout;
        QuiestionaireWizard wizard;
        Context mContext;

        public ButtonOkSaveTask(Context context, LinearLayout mainLayout, LinearLayout progressLayout, QuiestionaireWizard wizard) {
            this.progressLayout = progressLayout;
            this.mainLayout = mainLayout;
            this.wizard = wizard;
            mContext = context;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mainLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            progressLayout.bringToFront();
        }

        @Override
        protected Boolean doInBackground(Integer... errCount) {


            CustomResources customResources = CustomResources.getInstance(mContext);
            // The earlier draft of this inspection is removed before the new one is written.
            if (Global.CurrentInspection.TempDataId > 0) {
                Global.dataSource.del_temp_data(Integer.toString(Global.CurrentInspection.TempDataId));
            }

            // false with 0 makes the wizard buffer the answers for a draft; its return value is
            // not used here, so drafts are saved even when answers are missing.
            wizard.SaveDataToBuffer(false, 0);
            String logMessage = mContext.getString(R.string.log_point) + " " + Global.CurrentInspection.getAccountName() + "\n" + customResources.logInspection + " " + Global.CurrentInspection.getName();
            Global.dataSource.saveTempData(1, logMessage, Global.CurrentInspection.getTempXml(), mContext);
            // Always true once the save steps return; a thrown error becomes an ExecutionException
            // in the caller's get().
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            mainLayout.bringToFront();
        }
    }

    /**
     * Queues a system log frame on the global communication service, like the inspection frames.
     */
    private void prSystemLog(int questionType, String info) {
        Question q = QuestionFactory.CreateQuestionFrameSystemLog(questionType, info);
        Global.communicationService.AddQuestion(q, true);
    }

    @Override
    protected void onDestroy() {
        // Clears the global inspection when the screen is destroyed, so code that runs after that
        // must not expect it to be set.
        Global.CurrentInspection = null;
        if (dialogInfo != null) {
            dialogInfo.dismiss();
            dialogInfo = null;
        }
        if (dialogQuestion != null) {
            dialogQuestion.dismiss();
            dialogQuestion = null;
        }
        setResult(RESULT_CANCELED, null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 666 is the request code used for WebSiteActivity in onCreate; any other result, such as
        // from a camera or scanner started by the wizard, goes back to the wizard.
        if (requestCode==666) {
            if (resultCode == RESULT_OK) {
                checkAutomaticClose(true);
            }
        } else {
            wizard.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * One info dialog is reused: it is created on the first call, and later calls only replace its
     * text and listener before showing it again.
     */
    private void ShowInfo(String message) {
        if (dialogInfo == null)
        {
            dialogInfo = new Dialog(this);
            dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogInfo.setContentView(R.layout.info);
            dialogInfo.setCanceledOnTouchOutside(false);
            dialogInfo.setCancelable(false);

        }
        TextView textViewText = dialogInfo.findViewById(R.id.textViewText);
        textViewText.setText(message);
        // The button with this ID only closes the dialog.
        Button buttonAddImage = dialogInfo.findViewById(R.id.buttonAddImage);
        buttonAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogInfo.dismiss();
            }
        });
        dialogInfo.show();

    }

    /**
     * The adapter is null on devices without NFC; onResume and onPause check for null before using
     * it.
     */
    private void InitNFC() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP makes a scanned tag reach onNewIntent of this instance instead of opening a
        // new one; FLAG_MUTABLE lets the system add the tag extras to the intent.
        nfcPendingIntent = android.app.PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndef.addDataType("*/*");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With null filters and tech lists, foreground dispatch sends every tag to this activity
        // while it is resumed; onPause turns it off again.
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
    }

    @Override
    protected void onPause() {
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch((this));
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getAction() != null && (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)
                || intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)
                || intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED))) {
            // Tag IDs are raw bytes, so they are converted to hex before the wizard compares them.
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                String id = CommonFunctions.Bin2Hex(tag.getId());

                // setNFC is tried first; only if it returns false is the ID given to newReadNFC.
                if (wizard.setNFC(id) == false)
                    wizard.newReadNFC(id);
            }
        }
    }

}
