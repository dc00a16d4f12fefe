/*
 * Downloads the local database zone by zone and shows the progress of each zone. onCreate clears
 * the database, builds one icon-and-label row per entry in data_zones, then requests part 0 of the
 * first zone. Each reply reaches Answer, which either asks for the next part of the same zone,
 * moves to the next zone, or finishes with RESULT_OK once every zone is done. fZoneIterator and
 * lastPart are shared between the request and answer paths and carry the current position. An
 * error stops the chain until the user presses the reset button, which restarts from the first
 * zone.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.UUID;

import pl.norvevia.Common.ApplicationStyles;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.SyncResult;
import pl.norvevia.Communication.QuestionBuffer.IAnswerListener;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionFactory;
import pl.norvevia.Communication.QuestionType;
import pl.norvevia.Data.Const;

import safety.com.br.progressimageview.ProgressImageView;

public class DbSyncActivity extends AppCompatActivity implements IAnswerListener {
    private int fZoneIterator = 0;
    private int lastPart = -1;
    /**
     * Set to this activity in the constructor and passed with every sync question, so every reply
     * comes back to Answer.
     */
    private final IAnswerListener mListener;
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    private ProgressImageView currentImg = null;
    private LinearLayout layMain = null;
    private ImageView imageViewLogo;

    private final ArrayList<ProgressImageView> imgList;


    public DbSyncActivity() {
        imgList = new ArrayList<>();
        mListener = this;
    }


    private CustomResources customResources;

    /**
     * Two zones take their labels from CustomResources, so a custom setting can override the text.
     * The others come from string resources, and an unknown zone gets an empty label.
     * customResources must be set before this is called, which onCreate does before building the
     * rows.
     */
    private String getZoneLabel(String zone) {
        switch (zone) {
            case "obiekty_inspektorzy":
                return getResources().getString(R.string.zone_obiekty_inspektorzy);
            case "posterunki":
                return getResources().getString(R.string.zone_posterunki);
            case "posterunki_szablony":
                return getResources().getString(R.string.zone_posterunki_szablony);
            case "kontrola_szablon":
                return getResources().getString(R.string.zone_kontrola_szablon);
            case "kontrola_szablon_pola":
                return getResources().getString(R.string.zone_kontrola_szablon_pola);
            case "pracownicy":
                return getResources().getString(R.string.zone_pracownicy);
            case "ustawienia":
                return getResources().getString(R.string.zone_ustawienia);
            case "incydenty_status":
                return customResources.zoneIncidentStatuses;
            case "incydenty_rodzaje":
                return customResources.zoneIncidentTypes;
            default:
                return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        customResources = CustomResources.getInstance(this);

        setContentView(R.layout.activity_db_sync);
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
        managerCompat.cancel(Const.NotificationDbSync);
        Global.dataSource.clearDB();


        final Button b = findViewById(R.id.btn_reset_sync);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is hidden and disabled before the restart so a second tap cannot
                // queue a parallel sync. prResetSync sets fZoneIterator back to 0, so this request
                // is for part 0 of the first zone.
                b.setVisibility(View.GONE);
                b.setEnabled(false);
                prResetSync();
                prSendZoneSync(Global.dataSource.data_zones[fZoneIterator], 0);
            }
        });

        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        sl.setMargins(0, 10, 0, 10);

        // Side length of the square zone icon, used for both width and height below.
        int sync_wid = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.sync_check_width), getResources().getDisplayMetrics());

        LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(sync_wid, sync_wid);
        fl.setMargins(0, 0, 10, 0);

        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        layMain = findViewById(R.id.layMain);
        for (int i = 0; i < Global.dataSource.data_zones.length; i++) {
            ProgressImageView zaImg = new ProgressImageView(this);
            // Each icon is tagged with its zone name and each label with the zone name plus
            // "LABEL". prSendZoneSync and Answer find the row to update through these tags.
            zaImg.setTag(Global.dataSource.data_zones[i]);
            zaImg.setLayoutParams(fl);
            zaImg.setBackground(getResources().getDrawable(R.drawable.sync_check_empty));
            zaImg.withAutoHide(false);
            zaImg.withBorderColor(getResources().getColor(R.color.darkGrey_background)).withBorderSize(6);
            zaImg.showLoading();
            imgList.add(zaImg);

            String zoneLabel = getZoneLabel(Global.dataSource.data_zones[i]);

            TextView zaLab = new TextView(this);
            zaLab.setTag(Global.dataSource.data_zones[i] + "LABEL");
            zaLab.setText(zoneLabel);
            zaLab.setTextSize(18);
            zaLab.setLayoutParams(bl);

            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setLayoutParams(sl);

            line.addView(zaImg);
            line.addView(zaLab);

            layMain.addView(line);
        }

        prResetSync();

        // After the reset, which empties ustawienia, so that the downloaded logo's path is kept
        imageViewLogo = findViewById(R.id.imageViewLogo);
        Global.styles.refreshLogo(this, new ApplicationStyles.IApplicationStyles() {
            @Override
            public void Refresh() {
                if (!Global.styles.mobileLocalLogo.equals("")){
                    Bitmap myBitmap = BitmapFactory.decodeFile(Global.styles.mobileLocalLogo);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageViewLogo.setImageBitmap(myBitmap);
                        }
                    });
                }
            }
        });

        InitNFC();

        // Starts the chain of requests. Each later request is sent from Answer after the previous
        // reply.
        prSendZoneSync(Global.dataSource.data_zones[fZoneIterator], 0);
    }

    private void prResetSyncProgress() {
        for (int i = 0; i < imgList.size(); i++) {
            ProgressImageView zaImg = imgList.get(i);

            // Puts every zone icon back to the empty check mark with no spinner. This is used both
            // for a restart and after an error.
            zaImg.setBackground(getResources().getDrawable(R.drawable.sync_check_empty));
            zaImg.hideLoading();
        }
    }

    private void prResetSync() {
        // Empties the database and rewinds to the first zone, so a restarted sync never mixes rows
        // with a partial earlier run.
        Global.dataSource.clearDB();
        fZoneIterator = 0;

        prResetSyncProgress();


        TextView tv = findViewById(R.id.txtSyncHead);
        tv.setText(R.string.action_db_sync_header);
        tv.setTextColor(getResources().getColor(R.color.button_green_color));
    }

    private void prSendZoneSync(String zone, int part) {

        // Marks the zone being fetched with a spinner and a darker border. currentImg is kept so
        // Answer can mark this same icon as done.
        currentImg = layMain.findViewWithTag(zone);
        if (currentImg != null) {
            currentImg.withAutoHide(false);
            currentImg.setBackground(getResources().getDrawable(R.drawable.sync_check_empty));
            currentImg.withBorderColor(getResources().getColor(R.color.text_shadow)).withBorderSize(6);
            currentImg.showLoading();
        }

        // Remembered so the reply handler can compute the next part number as lastPart + 1.
        lastPart = part;
        Question soq = QuestionFactory.CreateQuestionDbSync(mListener, zone, part);
        AddQuestionToBuffer(soq);
    }

    private void AddQuestionToBuffer(Question question) {
        Global.communicationService.AddQuestion(question, false);
    }

    private void prBeepSyncError() {
        // The ToneGenerator is released after 1000 ms, the same length as the tone, so its audio
        // resources are freed once the beep ends.
        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        toneG.startTone(10, 1000);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                toneG.release();
            }
        }, 1000);

        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            // VibrationEffect needs API 26. Older devices use the plain 500 ms vibrate call.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //noinspection deprecation
                v.vibrate(500);
            }
        }
    }

    @Override
    public void Answer(final UUID idq, final int questionType, final String response, final boolean isError) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Posted to the main looper so all view changes below run on the UI thread, whatever
        // thread delivers the answer.
        handler.post(new Runnable() {
            public void run() {

                if (isError) {
                    // An error sends no further request, so the sync stops here. The red header,
                    // the cleared icons and the beep tell the user to press reset.
                    Button b = findViewById(R.id.btn_reset_sync);
                    b.setVisibility(View.VISIBLE);
                    b.setEnabled(true);

                    TextView tv = findViewById(R.id.txtSyncHead);
                    tv.setText(R.string.action_db_sync_error_header);
                    tv.setTextColor(getResources().getColor(R.color.button_red_color));

                    prResetSyncProgress();
                    prBeepSyncError();

                } else {
                    //MAIN ROUTINE

                    // 666: database sync answer
                    if (questionType == QuestionType.AndroDbSync) {
                        SyncResult res = QuestionFactory.AnalyseFrame_AndroDbSyncXML(response);

                        int part = lastPart + 1;
                        // A reply with fewer than 100 rows is taken as the last part of a zone.
                        // For example, with RowCount 250 the replies carry 100, 100 and then 50
                        // rows. After the first two the label reads "(1 / 3)" and then "(2 / 3)",
                        // where 3 comes from 250 / 100 + 1. The 50-row reply completes the zone.
                        if (res.SyncedRowCount < 100) {
                            if (currentImg != null) {
                                currentImg.hideLoading();
                                currentImg.setBackground(getResources().getDrawable(R.drawable.sync_check_checked));
                            }
                            String zoneLabel = getZoneLabel(Global.dataSource.data_zones[fZoneIterator]);
                            TextView zaLab = layMain.findViewWithTag(Global.dataSource.data_zones[fZoneIterator] + "LABEL");
                            if (zaLab != null) {
                                zaLab.setText(zoneLabel);
                            }

                            // Advances to the next zone and restarts paging at part 0. The check
                            // below stops indexing past the last zone.
                            fZoneIterator++;
                            part = 0;
                        } else {
                            String zoneLabel = getZoneLabel(Global.dataSource.data_zones[fZoneIterator]);
                            TextView zaLab = layMain.findViewWithTag(Global.dataSource.data_zones[fZoneIterator] + "LABEL");
                            if (zaLab != null) {
                                zaLab.setText(zoneLabel + " (" + part + " / " + (res.RowCount / 100 + 1) + ")");
                            }
                        }


                        if (fZoneIterator < Global.dataSource.data_zones.length) {
                            prSendZoneSync(Global.dataSource.data_zones[fZoneIterator], part);
                        } else {
                            // All zones are synced. Locations are updated, the sync flag is
                            // cleared and SyncDate is saved to default SharedPreferences before
                            // returning RESULT_OK to the caller.
                            Global.dataSource.prUpdateLocations();

                            Global.NeedSyncDatabase = false;
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor ed = sp.edit();
                            ed.putLong("SyncDate", Global.AppSettings.SyncDate);
                            ed.apply();

                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                }

            }
        });
    }

//NFC

    private void InitNFC() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP makes a tag scan re-deliver to this running activity through onNewIntent
        // instead of starting a new instance.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        nfcPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndef.addDataType("*/*");
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(nfcAdapter != null){
            // Foreground dispatch sends NFC tag intents to this activity only while it is in the
            // foreground. With null filters and tech lists it receives any tag.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        // Dispatch is turned off before super.onPause, because Android requires it to be disabled
        // before the activity leaves the foreground.
        if(nfcAdapter != null){
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents with no action, or with an action other than the three NFC discovery actions,
        // return at once. NFC intents also reach the end with no further work, so a scan during
        // sync changes nothing.
        if (intent.getAction() == null) return;
        if (		 !intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)
                && !intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)
                && !intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) return;

    }
}
