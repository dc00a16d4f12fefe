/*
 * Chooses an incident kind for the point whose id arrives in the POINT_ID extra, loading the kinds
 * from the database. The choice goes back to the caller as KIND_ID and POINT_ID strings. With no
 * kinds the screen finishes at once with RESULT_CANCELED and COUNT "0"; with exactly one it picks
 * that kind with RESULT_OK and COUNT "1"; otherwise it shows a list of buttons. A tap reaches
 * ActivityHandler as a message of type 4, and its callback sets the result. NFC foreground
 * dispatch routes tags to this screen, where they are ignored.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import pl.norvevia.Common.FunctionButton;
import pl.norvevia.Common.FunctionButtonList;
import pl.norvevia.Common.KoiosActivity;
import pl.norvevia.Communication.MessageType;
import pl.norvevia.Data.IncidentKind;
import pl.norvevia.Data.IncidentKinds;

public class IncidentKindChoiceActivity extends KoiosActivity {

    /**
     * Stays 0 when no extras are given, which skips loading and leads to the empty-list cancel
     * below.
     */
    private int idPunktu = 0;
    private final IncidentKinds listIncidentKinds = new IncidentKinds();
    private ListView listViewKindChoice;
    private final FunctionButtonList IncidentKindBtnList = new FunctionButtonList();
    private ActivityHandler MessageInfo;
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incident_kind_choice);

        Bundle extras = getIntent().getExtras();

        idPunktu = 0;
        if (extras != null) {
            idPunktu = extras.getInt("POINT_ID");
        }

        listIncidentKinds.clear();

        if (idPunktu > 0) {

            listIncidentKinds.prLoadFromDbForPoint(idPunktu);

        }
        // Created before prRefreshKindsBtn because the button adapter is given this handler.
        MessageInfo = new ActivityHandler(new ActivityHandler.ActivityHandlerCallbackInterface() {
            @Override
            public void OnReturnResult(String pIdRodzaju) {
                Intent intent = new Intent();
                intent.putExtra("KIND_ID", pIdRodzaju);
                intent.putExtra("POINT_ID", Integer.toString(idPunktu));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        listViewKindChoice = findViewById(R.id.listViewKindChoice);
        prRefreshKindsBtn();


        // finish() does not end onCreate, so InitNFC below still runs in both early-exit cases.
        if (listIncidentKinds.size() <= 0) {
            Intent intent = new Intent();
            intent.putExtra("POINT_ID", Integer.toString(idPunktu));
            intent.putExtra("COUNT", Integer.toString(0));
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        } else if (listIncidentKinds.size() == 1) {
            IncidentKind oIncidentKind = listIncidentKinds.get(0);
            Intent intent = new Intent();
            intent.putExtra("KIND_ID", Integer.toString(oIncidentKind.KindId));
            intent.putExtra("POINT_ID", Integer.toString(idPunktu));
            intent.putExtra("COUNT", Integer.toString(1));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        InitNFC();
    }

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
            this.nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent,null, null);
        }
    }

    @Override
    protected void onPause() {
        if (this.nfcAdapter != null) {
            this.nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (null != intent.getAction()) {
            if (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED) ||
                    intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED) ||
                    intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
                // NFC tags are not handled on this screen
            }
        }
    }


    /**
     * Rebuilds the button list from scratch, one button per kind, using the kind id as its value
     * and the kind's own color.
     */
    private void prRefreshKindsBtn() {
        IncidentKindBtnList.clear();
        for (int i = 0; i < listIncidentKinds.size(); i++) {
            IncidentKind oIncidentKind = listIncidentKinds.get(i);
            FunctionButton oButton = new FunctionButton(Integer.toString(oIncidentKind.KindId), Integer.toString(oIncidentKind.KindId),
                    oIncidentKind.Name, true, R.color.button_green_color, oIncidentKind.Kolor);
            // Set to 4, the only message type ActivityHandler acts on.
            oButton.IntMessageType = MessageType.BUTTON_CLICKED;

            IncidentKindBtnList.add(oButton);
        }

        ButtonAdapter oAdapter = new ButtonAdapter(IncidentKindBtnList, MessageInfo, false);
        listViewKindChoice.setAdapter(oAdapter);
        listViewKindChoice.setVisibility(View.VISIBLE);


    }

    /**
     * Static, so it reaches the activity only through mCallback rather than through a hidden outer
     * reference.
     */
    private static class ActivityHandler extends Handler {
        interface ActivityHandlerCallbackInterface {
            void OnReturnResult(String Input);
        }

        private final ActivityHandlerCallbackInterface mCallback;

        ActivityHandler(ActivityHandlerCallbackInterface callback) {
            mCallback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages of any other type are ignored; msg.obj is expected to be the kind id as a
            // String.
            if (msg.what == MessageType.BUTTON_CLICKED) {
                String resultString = (String) msg.obj;
                mCallback.OnReturnResult(resultString);
            }

        }
    }
}
