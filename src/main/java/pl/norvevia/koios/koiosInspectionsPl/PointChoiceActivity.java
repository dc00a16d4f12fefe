/*
 * Lists the posts from the local database that the user is permitted to use for the given TARGET
 * mode, lets the user narrow the list by typing, and passes the list to PointListViewAdapter. The
 * adapter has an object level and a point level. Back steps from points to objects before it
 * closes the screen. NFC foreground dispatch is held while the screen is in front, and tags that
 * arrive are ignored.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.KoiosActivity;
import pl.norvevia.Common.ObjectPoint;
import pl.norvevia.Common.PointListViewAdapter;

public class PointChoiceActivity extends KoiosActivity {
    /**
     * "INCIDENT" and "INSPECTION" pick which permission isPermissionToPost checks for each post.
     * Any other value passes false for both flags.
     */
    private String targetMode;
    ListView lvPoints;
    PointListViewAdapter adapter;
    EditText editsearch;
    /**
     * Built once in onCreate and handed to the adapter, which filters over it.
     */
    ArrayList<ObjectPoint> arraylistO = new ArrayList<ObjectPoint>();
    LinearLayout linearLayoutPointChoice;
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_choice);
        linearLayoutPointChoice = (LinearLayout) findViewById(R.id.linearLayoutPointChoice);
        Bundle bData = getIntent().getExtras();
        targetMode = "";
        if (bData != null) {

            targetMode = bData.getString("TARGET");
        }
        Cursor cPosterunki = Global.dataSource.get_posterunki();

        if (cPosterunki.moveToFirst()) {
            while (!cPosterunki.isAfterLast()) {
                // A row is kept only when isPermissionToPost allows its id for the current mode.
                // Each kept row becomes one ObjectPoint that carries both the post and its parent
                // object, so one object can appear in several entries.
                if (CommonFunctions.isPermissionToPost(cPosterunki.getInt(cPosterunki.getColumnIndex("id")), targetMode.equals("INCIDENT"), targetMode.equals("INSPECTION"))) {
                    ObjectPoint objectPoint = new ObjectPoint();
                    objectPoint.idPosterunku = cPosterunki.getInt(cPosterunki.getColumnIndex("id"));
                    objectPoint.Posterunek = cPosterunki.getString(cPosterunki.getColumnIndex("nazwa"));
                    objectPoint.Klient = cPosterunki.getString(cPosterunki.getColumnIndex("klient"));
                    objectPoint.idObiektu = cPosterunki.getInt(cPosterunki.getColumnIndex("id_obiektu"));
                    objectPoint.Obiekt = cPosterunki.getString(cPosterunki.getColumnIndex("obiekt"));
                    arraylistO.add(objectPoint);
                }
                cPosterunki.moveToNext();
            }
        }
        // The cursor is closed once the rows are copied, since the list keeps its own ObjectPoint
        // objects.
        if (!cPosterunki.isClosed())
            cPosterunki.close();

        adapter = new PointListViewAdapter(this, this, arraylistO);

        lvPoints = findViewById(R.id.lvPoints);
        lvPoints.setAdapter(adapter);

        /********* Szukanie ******/
        editsearch = findViewById(R.id.search);
        adapter.editsearch = editsearch;
        editsearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

                // The text is lowercased in the device locale, so typing "Gate" or "gate" passes
                // the same query to the adapter.
                String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
                adapter.filter(text);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
        });

        editsearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The hint is cleared while the field has focus and restored from
                    // point_search_hint when focus leaves.
                    editsearch.setHint("");
                } else {
                    editsearch.setHint(getResources().getString(R.string.point_search_hint));
                }
            }
        });

        linearLayoutPointChoice.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                linearLayoutPointChoice.getWindowVisibleDisplayFrame(r);
                int screenHeight = linearLayoutPointChoice.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;
                // Example: with a root view 2000 px tall, a visible frame ending at 1900 gives
                // 100. That is under the 300 threshold, so the keyboard counts as hidden and the
                // search box loses focus and gets its hint back. A frame ending at 1200 gives 800,
                // and focus stays.
                if (keypadHeight > screenHeight * 0.15) {
                    // keyboard is opened
                } else {
                    editsearch.clearFocus();
                }
            }
        });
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
            // Dispatch goes to a SINGLE_TOP pending intent for this activity, so tags scanned
            // while the list is visible land in onNewIntent here.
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

    @Override
    public void onBackPressed() {
        // While the adapter shows the points of one object, back returns to the object list and
        // reapplies the filter. Only at the object level does back close the screen.
        if(adapter.isPoints()){
            adapter.backToObjectList();
            adapter.filter();
        }
        else{
            super.onBackPressed();
        }
    }
}
