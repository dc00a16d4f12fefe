/*
 * Shows one incident, held in the shared Global.ViewIncident, so the user can review it, pick a
 * new status and add a comment. onCreate fills the header labels from that incident, has
 * QuiestionaireWizard build its control fields read-only, and loads the status choices from
 * Global.dataSource into a spinner, with FIdList kept index-aligned with it. OK writes the chosen
 * status id and the comment back into Global.ViewIncident and returns RESULT_OK, while Back first
 * asks for confirmation. While the activity is in the foreground, NFC tags are routed back to it
 * and their IDs go to the wizard. Global.ViewIncident must be set before start and is cleared in
 * onDestroy once the activity finishes.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import java.util.ArrayList;
import java.util.List;

import pl.norvevia.Common.ButtonAnimation;
import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.KoiosActivity;
import pl.norvevia.Common.QuiestionaireWizard;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionFactory;
import pl.norvevia.koios.koiosInspectionsPl.databinding.IncidentBinding;

public class Incident extends KoiosActivity {
    private CustomResources customResources;
    private Spinner spinStatus;
    /**
     * Status ids as strings, index-aligned with the spinner's display list, so spinner position i
     * maps to FIdList.get(i).
     */
    private List<String> FIdList;
    /**
     * Kept as a field because the OK listener reads it after onCreate returns.
     */
    private EditText layIncComment;
    /**
     * Created with the activity, configured in onCreate, and later fed activity results and NFC
     * tag IDs.
     */
    private final QuiestionaireWizard wizard = new QuiestionaireWizard();

    @Override
    public void onBackPressed() {
        // Back does not finish directly; it opens the confirmation dialog instead.
        CloseQuestion();
    }

    /**
     * Held as a field so the No listener can dismiss this same dialog instance.
     */
    private Dialog dialogQuestion; //diallog czy czasem zamykac zapytanie

    /**
     * Wyœwietla okno pytaj¹ce czy czasem nie zamkn¹æ incydentu
     */
    public void CloseQuestion(){
        dialogQuestion = new Dialog(this);
        dialogQuestion.requestWindowFeature( Window.FEATURE_NO_TITLE );
        dialogQuestion.setContentView(R.layout.question);
        // With both outside taps and Back blocked, the dialog closes only through one of its two
        // buttons.
        dialogQuestion.setCanceledOnTouchOutside(false);
        dialogQuestion.setCancelable(false);
        final TextView textview = (TextView) dialogQuestion.findViewById(R.id.textViewQuestion);
        textview.setText(customResources.questionCloseIncident);
        Button btnTak = (Button) dialogQuestion.findViewById(R.id.buttonYes);
        btnTak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Yes finishes without setting RESULT_OK or copying the spinner and comment into
                // Global.ViewIncident, unlike the OK button.
                finish();
            }
        });
        Button btnNie = (Button) dialogQuestion.findViewById(R.id.buttonNo);
        btnNie.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialogQuestion.dismiss();
            }
        });
        dialogQuestion.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        customResources = CustomResources.getInstance(this);
        // Data binding inflates the layout and binds customResources, so the layout's texts come
        // from that object.
        IncidentBinding binding = DataBindingUtil.setContentView(this, R.layout.incident);
        binding.setCustomResources(customResources);

        setTitle(customResources.titleActivityIncident);

        Button btnOk = (Button)findViewById(R.id.buttonOk);
        TextView lblNazwaPunktu = (TextView)findViewById(R.id.textViewAccountPostName);
        TextView lblZakonczonyWynikiem = (TextView)findViewById(R.id.textViewFromInspection);

        TextView layNumerIncydentu = (TextView) findViewById(R.id.layIncidentNumber);
        // An empty incident number hides this line, and the date and kind lines below use the same
        // number test rather than their own values.
        if (!Global.ViewIncident.Incident_Number.equals("")) {
            layNumerIncydentu.setText(getResources().getString(R.string.inc_NumerMessage, Global.ViewIncident.Incident_Number));
        } else {
            layNumerIncydentu.setVisibility(View.GONE);
        }

        TextView layDataIncydentu = (TextView) findViewById(R.id.layIncidentDate);
        if (!Global.ViewIncident.Incident_Number.equals("")) {
            layDataIncydentu.setText(getResources().getString(R.string.inc_DataMessage, Global.ViewIncident.Incident_Date));
        } else {
            layDataIncydentu.setVisibility(View.GONE);
        }

        TextView layRodzajIncydentu = (TextView) findViewById(R.id.layIncidentKind);
        if (!Global.ViewIncident.Incident_Number.equals("")) {
            layRodzajIncydentu.setText(getResources().getString(R.string.inc_RodzajMessage, Global.ViewIncident.Incident_Rodzaj));
        } else {
            layRodzajIncydentu.setVisibility(View.GONE);
        }

        TextView layAutorIncydentu = (TextView) findViewById(R.id.layIncidentAuthor);
        // The author line is tested on its own field, so it can show even when the number is
        // empty.
        if (!Global.ViewIncident.Incident_Author.equals("")) {
            layAutorIncydentu.setText(getResources().getString(R.string.inc_AuthorMessage, Global.ViewIncident.Incident_Author));
        } else {
            layAutorIncydentu.setVisibility(View.GONE);
        }

        TextView layOpisIncydentuCap = (TextView) findViewById(R.id.layIncidentDescrCap);
        layOpisIncydentuCap.setText(getResources().getString(R.string.inc_Opis));
        EditText layOpisIncydentu = (EditText) findViewById(R.id.layIncidentDescr);
        // The description is shown in an EditText, but only the comment field below is read back
        // on OK.
        layOpisIncydentu.setText(Global.ViewIncident.Incident_opis);

        layIncComment = (EditText) findViewById(R.id.layIncidentComment);
        TextView layUwagiIncydentuCap = (TextView) findViewById(R.id.layIncidentCommentCap);
        layUwagiIncydentuCap.setText(getResources().getString(R.string.inc_Uwagi));

        //información del punto
        lblNazwaPunktu.setText(Global.ViewIncident.getPostName());

        // A source inspection id of -1 or less hides the label; an id of 42, for example, shows
        // the generate_from_inspection text formatted with 42.
        if (Global.ViewIncident.Source_inspection_id > -1) {
            //indicator de que el incidente ha sido generado desde un cuestionario
            lblZakonczonyWynikiem.setVisibility(View.VISIBLE);
            lblZakonczonyWynikiem.setText(
                    getResources().getString(R.string.generate_from_inspection,
                            Global.ViewIncident.Source_inspection_id)
            );
        } else {
            lblZakonczonyWynikiem.setVisibility(View.GONE);
        }


        LinearLayout layKontrolaPrawidlowosci = (LinearLayout)findViewById(R.id.linearLayoutControlFields);

        //hack para poner scroll funcional en todo el layout
        ScrollView sv = (ScrollView) findViewById(R.id.fieldsScroll);

        // Letting the ScrollView take focus before its children keeps focus from jumping into an
        // inner field, so the whole layout scrolls.
        sv.setFocusableInTouchMode(true);
        sv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        wizard.setContext(this);
        // Fields are shown only for viewing, not editing.
        wizard.setReadOnly(true);
        wizard.setParent(layKontrolaPrawidlowosci);
        wizard.setFields(Global.ViewIncident.getPointControlFields());
        wizard.setIdPosterunku(Global.ViewIncident.idPosterunku);
        // Location results from the wizard are passed straight to the shared incident.
        wizard.setUpdateLocation(new QuiestionaireWizard.IUpdateLocation() {
            @Override
            public void updateLocation(boolean isOk) {
                Global.ViewIncident.updateLocation(isOk);
            }
        });
        wizard.prMakeFields();

        TextView textview = (TextView) findViewById(R.id.spinStatusCap);
        textview.setText(getResources().getString(R.string.inc_Status));
        spinStatus = (Spinner) findViewById(R.id.spinStatus);

        String itemName;
        // Stays -1 when no listed status matches the incident's current one, and the spinner then
        // keeps its default selection.
        int oldPos = -1;
        List<String> list = new ArrayList<>();
        FIdList = new ArrayList<>();

        int idStatusu;
        // Statuses defined for this incident's kind (idRodzaju).
        Cursor itemsCursor = Global.dataSource.get_incydenty_statusy(Global.ViewIncident.idRodzaju);
        if (itemsCursor.moveToFirst()) {
            while (!itemsCursor.isAfterLast()) {
                idStatusu = itemsCursor.getInt(itemsCursor.getColumnIndex("idStatusu"));
                itemName = itemsCursor.getString(itemsCursor.getColumnIndex("nazwa")); //nazwa statusu
                list.add(itemName); //dodanie tesktu do wyœwietlenia w listboxie
                FIdList.add(Integer.toString(idStatusu)); //dodanie idstatusu
                // If the current status id is 7 and it is the third row read, oldPos becomes 2.
                if (idStatusu == Global.ViewIncident.Incident_idStatusu) oldPos = list.size() - 1;
                itemsCursor.moveToNext();
            }
        }
        // Closed before the variable may be reassigned to the fallback query below.
        if (!itemsCursor.isClosed()) itemsCursor.close();
        // The fallback with -1 runs only when the kind returned no rows, and oldPos is recomputed
        // inside its loop.
        if (FIdList.size() == 0) {
            //nie znalazl rodzaju - szuka statusow ze wskazaniem ze używane dla wszystkich rodzajow
            itemsCursor = Global.dataSource.get_incydenty_statusy(-1);
            if (itemsCursor.moveToFirst()) {
                while (!itemsCursor.isAfterLast()) {
                    idStatusu = itemsCursor.getInt(itemsCursor.getColumnIndex("idStatusu"));
                    itemName = itemsCursor.getString(itemsCursor.getColumnIndex("nazwa")); //nazwa statusu
                    list.add(itemName); //dodanie tesktu do wyœwietlenia w listboxie
                    FIdList.add(Integer.toString(idStatusu)); //dodanie idstatusu
                    if (idStatusu == Global.ViewIncident.Incident_idStatusu) oldPos = list.size() - 1;
                    itemsCursor.moveToNext();
                }
            }
            if (!itemsCursor.isClosed()) itemsCursor.close();
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinStatus.setAdapter(dataAdapter);
        // Preselects the incident's current status when it was found in either query.
        if (oldPos >= 0) spinStatus.setSelection(oldPos);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled while the click is handled so a second tap cannot run it twice; finally
                // re-enables it even if something throws.
                view.setEnabled(false);
                try {
                    view.startAnimation(new ButtonAnimation());
                    int fpos = spinStatus.getSelectedItemPosition();
                    // An invalid position (-1, e.g. with an empty list) or one past FIdList leaves
                    // the incident's existing status unchanged.
                    if ((fpos > -1) && (FIdList.size() > fpos)) {
                        Global.ViewIncident.Incident_idStatusu = Integer.parseInt(FIdList.get(fpos));
                    }
                    // The comment is always overwritten, with an empty string when nothing was
                    // typed.
                    Global.ViewIncident.Incident_komentarz = layIncComment.getText().toString();
                    // No Intent data is returned; the caller reads the new status and comment from
                    // Global.ViewIncident.
                    setResult(Activity.RESULT_OK, null);
                    finish();
                } finally {
                    view.setEnabled(true);
                }
            }
        });

        InitNFC();
    }

    @Override
    protected void onDestroy() {
        // Clears the shared incident once the activity is closed; a configuration change keeps it
        // for the new instance.
        if (isFinishing()) Global.ViewIncident = null;
        setResult(RESULT_CANCELED, null);
        super.onDestroy();
    }

    /**
     * Wraps the trace level and message into a system-log question and queues it on the shared
     * communication service.
     */
    private void prSystemLog(int traceLevel, String message) {
        Question newQuestion;
        newQuestion = QuestionFactory.CreateQuestionFrameSystemLog(traceLevel, message);
        Global.communicationService.AddQuestion(newQuestion, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent pdata) {
        super.onActivityResult(requestCode, resultCode, pdata);
        // Forwarded so that wizard fields which started other activities receive their results.
        wizard.onActivityResult(requestCode, resultCode, pdata);
    }

    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;

    /**
     * Inicjalizuje komponent NFC
     */
    private void InitNFC(){
        // Null on devices without NFC, which onResume and onPause check before use.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Targets this same activity class with SINGLE_TOP, so a tag read while it is open arrives
        // through onNewIntent instead of starting a new instance; FLAG_MUTABLE lets the system add
        // the tag extras.
        nfcPendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE  // Dodanie PendingIntent.FLAG_MUTABLE
        );
        final IntentFilter restoreFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            restoreFilter.addDataType("*/*");
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null){
            // Null filters and tech lists send every discovered tag to this activity while it is
            // in the foreground.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        if (nfcAdapter != null) {
            // Disabled before super.onPause, as foreground dispatch must be turned off before the
            // activity leaves the foreground.
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }


    // odczyt NFC
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getAction() != null ) {
            // Any of the three NFC discovery actions is handled the same way.
            if ((intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED))
                    || (intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED))
                    || (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED))
            )
            {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (tag != null) {
                    // The tag's UID bytes are turned into a hex string by Bin2Hex.
                    String idNFC = CommonFunctions.Bin2Hex(tag.getId());
                    // The wizard is first offered the ID through setNFC, and newReadNFC runs only
                    // when setNFC returns false.
                    if (!wizard.setNFC(idNFC)){
                        wizard.newReadNFC(idNFC);
                    }
                }
            }
        }
    }
}
