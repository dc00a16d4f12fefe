/*
 * Runs the main actions list, where the user starts incidents and inspections. The work happens
 * either on the user's fixed idPosterunku or, when that is 0, on a point picked from nearby GPS
 * locations, beacons, QR or NFC codes. Row taps arrive as Handler messages at ButtonsHandler,
 * which calls back into the fragment. The fragment then starts chooser and form activities with
 * startActivityForResult, and onActivityResult routes each request code to the next step. State is
 * shared through Global: the current incident or inspection, the LockButtons flag that blocks a
 * second tap while a flow is open, and the user's access rights. Finished work is queued to
 * Global.communicationService as Question objects, and replies return through Answer.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import pl.norvevia.Common.ButtonAnimation;
import pl.norvevia.Common.ButtonType;
import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.FunctionButtonList;
import pl.norvevia.Common.FunctionButtonPatrolModeComparator;
import pl.norvevia.Common.GenericFileProvider;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.PatrolMode;
import pl.norvevia.Common.PatrolMode.PatrolModeRefreshList;
import pl.norvevia.Common.PointControlsBuffer.IncidentData;
import pl.norvevia.Common.PointControlsBuffer.PointControl;
import pl.norvevia.Common.PointControlsBuffer.PointControlFieldList;
import pl.norvevia.Common.QuestionTypes;
import pl.norvevia.Common.ReceiverConst;
import pl.norvevia.Common.Scheme;
import pl.norvevia.Common.SchemeList;
import pl.norvevia.Common.SystemLogEvents;
import pl.norvevia.Common.TemplatePriorityListType;
import pl.norvevia.Common.UserActivity;
import pl.norvevia.Communication.ErrorCode;
import pl.norvevia.Communication.MessageType;
import pl.norvevia.Communication.QuestionBuffer.IAnswerListener;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionFactory;
import pl.norvevia.Communication.QuestionType;
import pl.norvevia.Data.IncidentKinds;
import pl.norvevia.Data.PointType;
import pl.norvevia.koios.koiosInspectionsPl.databinding.FragmentActionsBinding;

/**
 * Implements IAnswerListener so that the incident-save question can name this fragment as its
 * listener; the server reply then arrives in Answer.
 */
public class ActionsFragment extends Fragment implements IAnswerListener {

    public static final int INSPECTION_MAP_POS 			= 9;
    public static final int TEMP_DATA_CHOICE 			= 10;

    /**
     * Request codes for startActivityForResult. onActivityResult picks its branch by this number
     * alone, so every code used here, including the public INSPECTION_REQUEST_CODE and
     * TEMP_DATA_CHOICE above, must stay distinct from the others.
     */
    private static final int REQUEST_ENABLE_BT 			= 1;
    private static final int OBJECT_CHOICE_INCIDENT 	= 2;
    private static final int OBJECT_CHOICE_INSPECTION 	= 3;
    private static final int POINT_QRCODE_REQUEST_CODE 	= 4;
    private static final int SAVE_INCIDENT 				= 5;
    private static final int INCIDENT_KIND_CHOICE 		= 6;
    private static final int ANYCONTROL_CHOOSE_SCHEME 	= 7;
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST= 100;
    public static final int INSPECTION_REQUEST_CODE 	= 8;

    /**
     * The mode only drives the title text and panel visibility in setMode; which buttons fill the
     * list is decided separately in showButtons from the user's rights and settings.
     */
    private enum ActionsMode {BEACONS_LOCATIONS, TYPES_INCIDENTS, TYPES_INSPECTION}

    private ActionsMode fMode                           = ActionsMode.BEACONS_LOCATIONS;

    //region FIELDS
    private int FAnalyseError                           = 0;
    /**
     * Set in startCameraIntent just before the camera opens and read back when
     * CAMERA_CAPTURE_IMAGE_REQUEST returns, so it always names the file of the most recently
     * requested photo.
     */
    private String photoFilePath                        = "";

    private TextView txtNoButtons, txtActionsTitle;
    private Button buttonEnableBT;

    private SwipeRefreshLayout laySwipe;

    private LinearLayout layBtInfo;
    /**
     * Created once, by whichever refresh method runs first, and bound to oList. Later refreshes
     * only call notifyDataSetChanged, so the flag given to the constructor is the one from that
     * first call.
     */
    private ButtonAdapter buttonAdapter;
    private ListView lvButtons;
    private MaterialButton btnNewIncident, btnNewInspection, btnTempDate;
    private SchemeList schemeList;
    // LISTY PRZYCISKOW
    private final FunctionButtonList oList = new FunctionButtonList();
    /**
     * Cleared and reloaded for the current point on every incident refresh, then copied into oList
     * as buttons.
     */
    private final IncidentKinds PostIncidentKinds = new IncidentKinds();

    private Main mainActivity;
    private CustomResources customResources;
    //endregion FIELDS

    private ButtonsHandler MessageHandler;
    /**
     * Captured in onCreateView; dialogs, the camera intent, the notification sound and preferences
     * all use it, so those paths need the view to have been created first.
     */
    private Context context;
    /**
     * Optional; it is only used after a patrol-end inspection when PatrolMode.AutomaticLogout is
     * set, and it is null-checked there.
     */
    private LogOutInterface logOutInterface;

    public interface LogOutInterface {
        void LogOut();
    }

    /**
     * All three modes show the swipe list and hide the Bluetooth info panel; they differ only in
     * the title. Custom titles come from customResources, so that must already be loaded, as
     * onCreateView ensures.
     */
    private void setMode(ActionsMode mode){
        fMode = mode;
        if (fMode == ActionsMode.BEACONS_LOCATIONS){
            laySwipe.setVisibility(View.VISIBLE);
            layBtInfo.setVisibility(View.GONE);
            txtActionsTitle.setText(R.string.actions_title_locations);
        }
        else if (fMode == ActionsMode.TYPES_INCIDENTS){
            laySwipe.setVisibility(View.VISIBLE);
            layBtInfo.setVisibility(View.GONE);
            txtActionsTitle.setText(customResources.actionsTitleIncidents);
        }
        else if (fMode == ActionsMode.TYPES_INSPECTION){
            laySwipe.setVisibility(View.VISIBLE);
            layBtInfo.setVisibility(View.GONE);
            txtActionsTitle.setText(customResources.titleInspections);
        }
    }

    public void SetLogOutInterface (LogOutInterface logOutInterface){
        this.logOutInterface = logOutInterface;
    }

    @Override
	public void onResume(){
        super.onResume();
        Context context = getContext();
        if (context != null){
            // The action strings must match whatever broadcasts them; the GPS one comes from
            // ReceiverConst, the others are literals.
            context.registerReceiver(mNotificationReceiver,         new IntentFilter("BEACON_REFRESH"));
            context.registerReceiver(mNotificationReceiverNewInc,   new IntentFilter("NEW_INCIDENT"));
            context.registerReceiver(mNotificationReceiverNewInsp,  new IntentFilter("NEW_INSPECTION"));
            context.registerReceiver(mNotificationReceiverPosition, new IntentFilter(ReceiverConst.GPS_REFRESH));
            context.registerReceiver(broadcastReceiverTempData,     new IntentFilter("TEMP_DATA"));
        }
        prUpdateTempBtn();
        showButtons();
	}

    @Override
    public void onPause(){
        super.onPause();
        Context context = getContext();
        if (context != null){
            context.unregisterReceiver(mNotificationReceiverPosition);
            context.unregisterReceiver(mNotificationReceiver);
            context.unregisterReceiver(mNotificationReceiverNewInc);
            context.unregisterReceiver(mNotificationReceiverNewInsp);
            context.unregisterReceiver(broadcastReceiverTempData);
        }
    }

    /**
     * Position updates matter only without a fixed point. Location buttons are rebuilt only when
     * prAskForLocations reports nearby points. The beacon refresh that follows runs either way and
     * refills the same shared oList when beacons are shown on the main screen.
     */
    private final BroadcastReceiver mNotificationReceiverPosition = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Global.User.idPosterunku == 0){
                boolean waitingForResponce = prAskForLocations();
                if (waitingForResponce) {
                    prRefreshLocationButtons();
                }
                prRefreshBTButtons();
            }
        }
    };

    /**
     * Beacon scan updates rebuild the beacon and location buttons.
     */
    private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            prRefreshBTButtons();
        }
    };

    /**
     * Draft data changed elsewhere, so the temp-data button is shown or hidden again.
     */
    private final BroadcastReceiver broadcastReceiverTempData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            prUpdateTempBtn();
        }
    };

    /**
     * An external NEW_INCIDENT broadcast opens the same point chooser as the new-incident button,
     * but without disabling that button first.
     */
    private final BroadcastReceiver mNotificationReceiverNewInc = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent in = new Intent(getContext(), ObjectChoiceActivity.class);
            in.putExtra("TARGET", "INCIDENT");
            startActivityForResult(in, OBJECT_CHOICE_INCIDENT);
        }
    };

    /**
     * Same as the incident receiver, but for inspections; the result lands in the
     * OBJECT_CHOICE_INSPECTION branch.
     */
    private final BroadcastReceiver mNotificationReceiverNewInsp = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent in = new Intent(getContext(), ObjectChoiceActivity.class);
            in.putExtra("TARGET", "INSPECTION");
            startActivityForResult(in, OBJECT_CHOICE_INSPECTION);
        }
    };

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The temp-data button is re-enabled whatever the result, because its click handler
        // disabled it. An id of null or "" is mapped to "0" before parsing; for example "" becomes
        // 0, and nothing is restored.
        if(requestCode == TEMP_DATA_CHOICE) {
                btnTempDate.setEnabled(true);
                if (resultCode == Activity.RESULT_OK) {
                    String sID = data.getStringExtra("ID");
                    if (sID == null || sID.equals("")) sID = "0";
                    int ID = Integer.parseInt(sID);
                    if (ID > 0) {
                        // kind stays -1 when no row matches the id; prOpenTempDataChoice acts only
                        // on 0 or 1, so a missing row opens nothing.
                        int kind = -1;
                        Cursor cursor = Global.dataSource.get_temp_data(Integer.toString(ID));
                        if (cursor.moveToFirst()) {
                            kind = cursor.getInt(cursor.getColumnIndex("rodzaj"));
                        }
                        if (!cursor.isClosed()){
                            cursor.close();
                        }
                        prOpenTempDataChoice(kind, ID);
                    }
                }
                // Re-checked because opening a draft may change the number of stored drafts.
                prUpdateTempBtn();
        }else if(requestCode == SAVE_INCIDENT){
            Global.LockButtons = false;
            if (resultCode == Activity.RESULT_OK){
                // zapisz do BD systemowego
                prSystemLog(SystemLogEvents.MOBILE_INCIDENT_SAVE, getString(R.string.log_point) + Global.CurrentIncident.getAccountName() + "<br>" + getString(R.string.log_incydent) + Global.CurrentIncident.getName());
                // wyslij zgloszenie na serwer
                UserActivity.sendingIncident(Global.CurrentIncident);
                Question question = QuestionFactory.CreateQuestionFrameSaveIncident(Global.CurrentIncident, this);
                AddQuestionToBuffer(question, true);
            } else if(resultCode == Activity.RESULT_CANCELED){
                prSystemLog(SystemLogEvents.MOBILE_INCIDENT_CANCELED, getString(R.string.log_point) + Global.CurrentIncident.getAccountName() + "<br>" + getString(R.string.log_incydent) + Global.CurrentIncident.getName());
            }
            // Cleared for every result code, including ones other than OK and CANCELED, so a later
            // flow never sees a stale incident.
            Global.CurrentIncident = null;
            prUpdateTempBtn();
        }else if(requestCode == INCIDENT_KIND_CHOICE){
            if(resultCode == Activity.RESULT_OK){
                String sKindID = data.getStringExtra("KIND_ID");
                if (sKindID == null || sKindID.equals("")) sKindID = "0";
                int KindID = Integer.parseInt(sKindID);
                String sPointID = data.getStringExtra("POINT_ID");
                if (sPointID == null || sPointID.equals("")) sPointID = "0";
                int PointID = Integer.parseInt(sPointID);
                prOpenNewIncident(KindID, PointID);
            } else {
                Global.LockButtons = false;
                String count = null;
                if( data != null ){
                    count = data.getStringExtra("COUNT");
                }
                if (count != null && count.equals("0")){
                    ShowInfo(customResources.noKindsForPost);
                }
            }
        }else if(requestCode == ANYCONTROL_CHOOSE_SCHEME){
            if(resultCode == Activity.RESULT_OK){
                String sKindID = data.getStringExtra("SCHEME_ID");
                if (sKindID == null || sKindID.equals("")) sKindID = "0";
                int KindID = Integer.parseInt(sKindID);
                String sPointID = data.getStringExtra("ID_POINT");
                if (sPointID == null || sPointID.equals("")) sPointID = "0";
                int PointID = Integer.parseInt(sPointID);
                if (PointID > 0 && KindID > 0) {
                    prOpenNewInspection(KindID, PointID);
                }
            } else {
                Global.LockButtons = false;
                String count = null;
                if( data  != null) count = data.getStringExtra("COUNT");
                if (count != null && count.equals("0")) {
                    ShowInfo(getResources().getText(R.string.Main_NoSchemesForPost).toString());
                }
            }
        }else if(requestCode == REQUEST_ENABLE_BT) {
            if(resultCode == Activity.RESULT_OK) {
                prCheckBluetooth();
            }
        }else if(requestCode == OBJECT_CHOICE_INCIDENT) {
            btnNewIncident.setEnabled(true);
            if(resultCode == Activity.RESULT_OK) {
                int pos = data.getIntExtra("TYPE", 0);
                if (pos == 1){ // postList
                    String sPoint = data.getStringExtra("OBJECT_ID");
                    if (sPoint == null || sPoint.equals("")) sPoint = "0";
                    int PointId = Integer.parseInt(sPoint);
                    String sPointID = data.getStringExtra("POINT_ID");
                    if (sPointID == null || sPointID.equals("")) sPointID = "0";
                    int PointID = Integer.parseInt(sPointID);
                    prOpenKindsChoice(PointID);
                } else if(pos == 2){ // QR
                    String sQR = data.getStringExtra("SITE_QRCODE");
                    prAskForIncidentKinds(PointType.QRCode, sQR);
                }else if(pos == 3){ // NFC
                    String sNFC = data.getStringExtra("SITE_NFC");
                    prAskForIncidentKinds(PointType.NFC, sNFC);
                }
            }
        }else if(requestCode == OBJECT_CHOICE_INSPECTION) {
            btnNewInspection.setEnabled(true);
            if(resultCode == Activity.RESULT_OK) {
                int pos = data.getIntExtra("TYPE", 0);
                if (pos == 1){ // postList
                    String sPointID = data.getStringExtra("SITE_ID");
                    if (sPointID == null || sPointID.equals("")) sPointID = "0";
                    prAskForInspectionTemplates(PointType.ID, sPointID);
                } else if(pos == 2){ // QR
                    String sQR = data.getStringExtra("SITE_QRCODE");
                    prAskForInspectionTemplates(PointType.QRCode, sQR);
                }else if(pos == 3){ // NFC
                    String sNFC = data.getStringExtra("SITE_NFC");
                    prAskForInspectionTemplates(PointType.NFC, sNFC);
                }
            }
        } else if(requestCode == INSPECTION_REQUEST_CODE){
            Global.LockButtons = false;
            if (resultCode == Activity.RESULT_CANCELED ){
                // zapisz do BD systemowego
                prSystemLog(SystemLogEvents.MOBILE_INSPECTION_CANCELED, getString(R.string.log_point) + Global.CurrentInspection.getAccountName() + "<br>" + customResources.logInspection+ Global.CurrentInspection.getName());
            }else{
                CheckPatrolModeInspectionSuccess(Global.CurrentInspection.getIdScheme());
            }
            Global.CurrentInspection = null;
            prUpdateTempBtn();
        }else if(requestCode == POINT_QRCODE_REQUEST_CODE){
            if(resultCode == Activity.RESULT_OK) {
                String res = data.getStringExtra("SCAN_RESULT");
                prAskForIncidentKinds(PointType.QRCode, res);
            }
        }else if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST){
            if (resultCode == Activity.RESULT_OK){
                if (Global.CurrentMultimediaInspection != null){
                    Global.CurrentMultimediaInspection.patrolModeAddImage(photoFilePath);
                    multimediaNextChoice();
                }
            }
        }
    }

    @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        customResources = CustomResources.getInstance(this.getContext());
        FragmentActionsBinding binding = FragmentActionsBinding.inflate(inflater, viewGroup, false);
        View root = binding.getRoot();
        binding.setCustomResources(customResources);

        context = getContext();
        // ButtonsHandler is static and reaches the fragment only through this callback; each
        // method just forwards to the matching fragment method.
        MessageHandler = new ButtonsHandler(new ButtonsHandler.ButtonsHandlerCallbackInterface() {
            @Override
            public void OnOpenNewIncident(int KindID, int PointID) {
                prOpenNewIncident(KindID, PointID);
            }
            @Override
            public void OnOpenNewInspection(int SchemeId, int PointID) {
                prOpenNewInspection(SchemeId, PointID);
            }
            @Override
            public void OnNewIncidentOnPointId(int PointID) {
                prOpenKindsChoice(PointID);
            }
            @Override
            public void OnNewInspectionOnPointId(int PointID) {
                prAskForInspectionTemplates(PointType.ID, Integer.toString(PointID));
            }
            @Override
            public void OnRefreshInspectionList(int PointID) {
                prRefreshInspectionsButtons(PointID);
            }

            @Override
            public void OnPatrolModeNewInspection(String message) {
                PatrolModeNewInspection(message, false);
            }

            @Override
            public void OnPatrolModeNewMultimediaInspection(int PointID) {
                PatrolModeNewMultimediaInspection(PointID);
            }
        }, context);

        txtNoButtons = root.findViewById(R.id.txtNoButtons);
        txtActionsTitle = root.findViewById(R.id.layActionsTitle);
        txtActionsTitle.setText(R.string.actions_title_locations);
        laySwipe = root.findViewById(R.id.laySwipe);
        layBtInfo = root.findViewById(R.id.layBtInfo);

        //region ListView moje polozenia
        lvButtons = root.findViewById(R.id.lvButtons);

        // Swipe-to-refresh is enabled only while the list is scrolled fully to the top. For
        // example, if the first row is partly scrolled off with top -20, b is false, so a pull
        // scrolls the list instead of refreshing it.
        lvButtons.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean scrollEnabled;
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int topRowVerticalPosition = (lvButtons == null || lvButtons.getChildCount() == 0) ? 0 : lvButtons.getChildAt(0).getTop();
                boolean b = (firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                if (laySwipe != null){
                    // scrollEnabled caches the last applied state, starting at false, so
                    // setEnabled is called only when the state actually changes, not on every
                    // scroll event.
                    if (this.scrollEnabled != b) {
                        laySwipe.setEnabled(b);
                        this.scrollEnabled = b;
                    }
                }
            }
        });
        //endregion ListView moje polozenia

        buttonEnableBT = root.findViewById(R.id.btnEnableBt);
        // Asks the system to turn Bluetooth on; the outcome is handled in the REQUEST_ENABLE_BT
        // branch.
        buttonEnableBT.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(new ButtonAnimation());
                Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBT, REQUEST_ENABLE_BT);
            }
        });

        //region Button Nowe zgłoszenie
        btnNewIncident = root.findViewById(R.id.btnNewIncident);
        // Without a fixed point, the button is disabled and the point chooser opens; the
        // OBJECT_CHOICE_INCIDENT branch re-enables it. With a fixed point the kinds chooser opens
        // directly for that point.
        btnNewIncident.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Global.User.idPosterunku == 0) {
                    v.startAnimation(new ButtonAnimation());
                    v.setEnabled(false);
                    Intent in = new Intent(getContext(), ObjectChoiceActivity.class);
                    in.putExtra("TARGET", "INCIDENT");
                    startActivityForResult(in, OBJECT_CHOICE_INCIDENT);
                }else{
                    prOpenKindsChoice(Global.User.idPosterunku);
                 }
            }
        });
        // Long press works like a click but asks the chooser to start in its QR mode, passing the
        // enum ordinal as an int. Returning true consumes the press, so the normal click does not
        // also fire.
        btnNewIncident.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (Global.User.idPosterunku == 0){
                    v.startAnimation(new ButtonAnimation());
                    v.setEnabled(false);
                    Intent in = new Intent(getContext(), ObjectChoiceActivity.class);
                    in.putExtra("TARGET", "INCIDENT");
                    in.putExtra("ObjectChoiceType", ObjectChoiceActivity.ObjectChoiceType.octQR.ordinal());
                    startActivityForResult(in, OBJECT_CHOICE_INCIDENT);
                }else{
                    prOpenKindsChoice(Global.User.idPosterunku);
                }

                return true;
            }
        });
        if (!Global.User.AccessInc){
            btnNewIncident.setVisibility(View.GONE);
        }else{
            btnNewIncident.setVisibility(View.VISIBLE);
        }
        //endregion Button Nowe zgłoszenie

        //region Button Nowy obchód
        btnNewInspection = root.findViewById(R.id.btnNewInspection);
        // Mirrors the incident button: without a fixed point the chooser opens, otherwise
        // inspection templates are looked up for the user's own point id.
        btnNewInspection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Global.User.idPosterunku == 0){
                    v.startAnimation(new ButtonAnimation());
                    v.setEnabled(false);
                    Intent in = new Intent(getContext(), ObjectChoiceActivity.class);
                    in.putExtra("TARGET", "INSPECTION");
                    startActivityForResult(in, OBJECT_CHOICE_INSPECTION);
                }else{
                    prAskForInspectionTemplates(PointType.ID, String.valueOf(Global.User.idPosterunku));
                }
            }
        });
        // Long-press variant that asks the chooser to start in QR mode; returning true keeps the
        // click handler from running too.
        btnNewInspection.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                if (Global.User.idPosterunku == 0){
                    view.startAnimation(new ButtonAnimation());
                    view.setEnabled(false);
                    Intent in = new Intent(getContext(), ObjectChoiceActivity.class);
                    in.putExtra("TARGET", "INSPECTION");
                    in.putExtra("ObjectChoiceType", ObjectChoiceActivity.ObjectChoiceType.octQR.ordinal());
                    startActivityForResult(in, OBJECT_CHOICE_INSPECTION);
                }else{
                    prAskForInspectionTemplates(PointType.ID, String.valueOf(Global.User.idPosterunku));
                }
                return true;
            }
        });
        if (!Global.User.AccessInsp){
            btnNewInspection.setVisibility(View.GONE);
        }else{
            btnNewInspection.setVisibility(View.VISIBLE);
        }
        // With a fixed point at most one button stays. With both rights, the list type decides:
        // when the list already shows inspection schemes (see showButtons), the new-inspection
        // button is hidden, otherwise the new-incident one. With fewer rights both are hidden.
        if (Global.User.idPosterunku > 0 ){
            if (Global.User.AccessInsp && Global.User.AccessInc ){
                if (TemplatePriorityListType.isInspections(Global.AppSettings.BeaconDefaultSchemesLists_Type)){
                    btnNewInspection.setVisibility(View.GONE);
                }else{
                    btnNewIncident.setVisibility(View.GONE);
                }
            }else{
                btnNewIncident.setVisibility(View.GONE);
                btnNewInspection.setVisibility(View.GONE);
            }
        }
        //endregion Button Nowy obchód

        btnTempDate = root.findViewById(R.id.btnTempDate);
        // The button is disabled on click to block double taps; the TEMP_DATA_CHOICE branch
        // enables it again.
        btnTempDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(new ButtonAnimation());
                v.setEnabled(false);
                prOpenTempDataList();
            }
        });
        prUpdateTempBtn();

        // Later code starts forms with this activity as their context, so the fragment must be
        // hosted by Main; the cast fails with ClassCastException otherwise.
        mainActivity = (Main)getActivity();
        // Follows the same decision tree as showButtons. With a fixed point but neither right,
        // setMode is never called and the default mode stays.
        if (Global.User.idPosterunku > 0 ){
            if (Global.User.AccessInsp && Global.User.AccessInc ){
                if (TemplatePriorityListType.isInspections(Global.AppSettings.BeaconDefaultSchemesLists_Type)){
                    setMode(ActionsMode.TYPES_INSPECTION);
                }else{
                    setMode(ActionsMode.TYPES_INCIDENTS);
                }
            }
            else if (Global.User.AccessInc ){
                setMode(ActionsMode.TYPES_INCIDENTS);
            }else if (Global.User.AccessInsp){
                setMode(ActionsMode.TYPES_INSPECTION);
            }
            txtNoButtons.setVisibility(View.GONE);
            lvButtons.setVisibility(View.VISIBLE);
        }else {
            setMode(ActionsMode.BEACONS_LOCATIONS);
            txtNoButtons.setVisibility(View.GONE);
            lvButtons.setVisibility(View.VISIBLE);
            // Bluetooth state matters only when beacons are shown on this screen.
            if (Global.AppSettings.BeaconOnMain) {
                // sprawdzenie czy wlaczony bluetooth
                prCheckBluetooth();
            }
        }

        // A long press and a pull both reload through showButtons. Every refresh path it reaches
        // ends by calling setRefreshing(false), which stops the spinner.
        laySwipe.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                showButtons();
                return true;
            }
        });

        laySwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                showButtons();
            }
        });

        // An empty style string keeps the layout's own colour; otherwise Color.parseColor is used,
        // which throws IllegalArgumentException for text it cannot parse.
        if (!Global.styles.mobileColor.equals("")){
            txtActionsTitle.setBackgroundColor(Color.parseColor(Global.styles.mobileColor));
        }
        if (!Global.styles.mobileTextColor.equals("")){
            txtActionsTitle.setTextColor(Color.parseColor(Global.styles.mobileTextColor));
        }

        return root;
    }

    /**
     * With a fixed point, the list holds inspection schemes or incident kinds according to the
     * rights and list type; with no rights only the spinner stops. Without a fixed point, nearby
     * locations load only when found, then beacons.
     */
    private void showButtons (){
        if (Global.User.idPosterunku > 0 ) {
            if (Global.User.AccessInsp && Global.User.AccessInc ){
                if (TemplatePriorityListType.isInspections(Global.AppSettings.BeaconDefaultSchemesLists_Type)){
                    prRefreshInspectionsButtons(Global.User.idPosterunku);
                }else{
                    prRefreshIncidentsButtons(Global.User.idPosterunku);
                }
            }
            else if (Global.User.AccessInc ){
                prRefreshIncidentsButtons(Global.User.idPosterunku);
            }else if (Global.User.AccessInsp){
                prRefreshInspectionsButtons(Global.User.idPosterunku);
            }else{
                laySwipe.setRefreshing(false);
            }
        }else{
            if (prAskForLocations()) {
                prRefreshLocationButtons();
            }
            prRefreshBTButtons();
        }
    }

    /**
     * The notification tag is "INCIDENT_" plus the id; every caller here passes 0, giving
     * "INCIDENT_0". Nothing is posted once the fragment is detached from its activity.
     */
    private void notifyIncident(int idPoster, String title, String message){
        FragmentActivity activity = getActivity();
        if (activity != null){
            CommonFunctions.notifyMake(activity, idPoster, title, message, "INCIDENT_" + idPoster);
        }
    }
    /**
     * Same as notifyIncident with an "INSPECTION_" tag, so the two kinds of notification do not
     * share a tag.
     */
    private void notifyinspection(int idPoster, String title, String message){
        FragmentActivity activity = getActivity();
        if (activity != null){
            CommonFunctions.notifyMake(activity, idPoster, title, message, "INSPECTION_" + idPoster);
        }
    }

    /**
     * The button shows only while stored drafts exist. clearAnimation stops the tap animation left
     * from the click, which also lets GONE hide the view.
     */
    private void prUpdateTempBtn(){
        if (Global.dataSource.get_temp_data_count() > 0){
            btnTempDate.clearAnimation();
            btnTempDate.setVisibility(View.VISIBLE);
        } else {
            btnTempDate.clearAnimation();
            btnTempDate.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the draft list; the chosen draft comes back in the TEMP_DATA_CHOICE branch.
     */
    public void prOpenTempDataList(){
        Intent in = new Intent(this.getContext(), TempDataActivity.class);
        startActivityForResult(in, TEMP_DATA_CHOICE);
    }

    /**
     * Kind 0 restores an incident draft and kind 1 an inspection draft; any other value, such as
     * -1 for a missing row, does nothing. The draft's position is replaced by the last GPS fix
     * when there is one, and the Global reference is set before the form starts.
     */
    private void prOpenTempDataChoice(int kind, int ID){
        if (kind == 0){ // incident
            IncidentData incident = new IncidentData();
            incident.fnLoadTempData(ID);
            if (Global.LastGPSLocation != null) {
                incident.setLatitude(Global.LastGPSLocation.getLatitude());
                incident.setLongitude(Global.LastGPSLocation.getLongitude());
            }
            Global.CurrentIncident = incident;
            prSystemLog(SystemLogEvents.MOBILE_INCIDENT_RESTORED, getString(R.string.log_point) + incident.getAccountName() + "<br>" + getString(R.string.log_incydent) + incident.getName());
            Intent i = new Intent(mainActivity, IncidentActivity.class);
            startActivityForResult(i, SAVE_INCIDENT);
        }else if (kind == 1){ // inspection
            PointControl controlData = new PointControl();
            controlData.fnLoadTempData(ID);
            if (Global.LastGPSLocation != null) {
                controlData.setLatitude(Global.LastGPSLocation.getLatitude());
                controlData.setLongitude(Global.LastGPSLocation.getLongitude());
            }
            Global.CurrentInspection = controlData;
            prSystemLog(SystemLogEvents.MOBILE_INSPECTION_RESTORED, getString(R.string.log_point) + Global.CurrentInspection.getAccountName() + "<br>" + customResources.logInspection+ Global.CurrentInspection.getName());
            Intent i = new Intent(mainActivity, InspectionActivity.class);
            startActivityForResult(i, INSPECTION_REQUEST_CODE);
        }
    }

    /**
     * Notifies the user and writes the confirmation to the system log; the server's acceptance has
     * already been checked in Answer.
     */
    private void React_ANDRO_INCIDENT_SAVE_Success(){
        String msg = customResources.incidentDataSuccessfullyAdded;
        notifyIncident(0, customResources.incidentDataSuccessfullyAddedTitle, msg);
        prSystemLog(SystemLogEvents.MOBILE_INCIDENT_CONFIRMED, msg);
    }

    private void React_ANDRO_INCIDENT_SAVE_Fail(){
        React_CommunicationError();
    }

    /**
     * Besides the message, it marks the user as no longer logged in, so a failed incident save
     * also ends the session flag.
     */
    private void React_CommunicationError(){
        ShowInfo(getResources().getText(R.string.Main_CommunicationError).toString());
        Global.User.userLogged = false;
    }

    /**
     * Replaces Global.CurrentInspection with a new control for the given point, loaded with the
     * given scheme; a caller's earlier inspection reference is discarded.
     */
    private static void fnLoadControlSchemeDetails(int IdPoster, int SchemeID){
        Global.CurrentInspection = new PointControl();
        Global.CurrentInspection.fnInitByPoint(IdPoster);
        Global.CurrentInspection.prLoadScheme(SchemeID);
    }

    // =============================================================================================
    // Kontrole
    // =============================================================================================
    void prAskForInspectionTemplates(int SignType, String Signature){
        int IdPoster;
        if (SignType == PointType.ID){ // 99 = point id given directly
            IdPoster = Integer.parseInt(Signature);
        }else {
            IdPoster = Global.dataSource.get_posterunek_id_by_digitalid(Signature);
        }
        if (IdPoster > 0){
            String sPointName = Global.dataSource.get_posterunek_name(IdPoster);
            if (Global.User.AccessInsp && CommonFunctions.isPermissionToPost(IdPoster, false, true)){
                Global.IdControl = 0;
                Global.CurrentInspection = null;
                Intent in = new Intent(getContext(), SchemeChoiceActivity.class);
                in.putExtra("ID_POINT", IdPoster);
                in.putExtra("POINT_NAME", sPointName);
                startActivityForResult(in, ANYCONTROL_CHOOSE_SCHEME);
            } else{
                ShowInfo(getString(R.string.txtNoAccessRights));
            }
        } else {
            React_AnyControlSchemes_Fail(ErrorCode.PostNotFound);
        }
    }

    /**
     * Start times in local and UTC format come from one Calendar instant, so both fields describe
     * the same moment. The form's result comes back in the INSPECTION_REQUEST_CODE branch.
     */
    private void React_ControlDetails_Success(){
        Calendar now = Calendar.getInstance();
        Global.CurrentInspection.InspectionStartTime = Global.dateTimeFormat.format(now.getTime());
        Global.CurrentInspection.InspectionStartTimeUTC = Global.dateTimeFormatUTC.format(now.getTime());
        prSystemLog(SystemLogEvents.MOBILE_INSPECTION_NEW, getString(R.string.log_point) + Global.CurrentInspection.getAccountName() + "<br>" + customResources.logInspection+ Global.CurrentInspection.getName());
        Intent i = new Intent(getContext(), InspectionActivity.class);
        i.putExtra("CheckPatrolMode", true);
        startActivityForResult(i, INSPECTION_REQUEST_CODE);
    }

    /**
     * PostNoTemplates keeps Global.CurrentInspection; every other code clears it. In patrol mode
     * the not-found text asks the user to read a point first. An unknown code is appended to the
     * generic error, for example code 7 gives that text followed by "7".
     */
    private void React_AnyControlSchemes_Fail(int code){
        if (code == ErrorCode.PostNoTemplates){
            ShowInfo(customResources.postNoTemplates);
        } else if (code == ErrorCode.PostNotAllowed){
            ShowInfo(customResources.noAccessToPost);
            Global.CurrentInspection = null;
        } else if (code == ErrorCode.PostNotFound){
            if (PatrolMode.Enabled){
                ShowInfo(getResources().getText(R.string.BeforeReadTurnOnPatrolMode).toString());
            }
            else{
                ShowInfo(getResources().getText(R.string.Main_UnknownPost).toString());
            }
            Global.CurrentInspection = null;
        } else {
            ShowInfo(getResources().getText(R.string.Main_UnknownError).toString() + code);
            Global.CurrentInspection = null;
        }
    }

    /**
     * Loads the point's schemes, copies them into oList and sorts them with the patrol-mode
     * comparator. A null scheme list leaves the previous buttons unchanged; the spinner stops in
     * every case.
     */
    private void prRefreshInspectionsButtons(int IdPoster){
        schemeList = Global.dataSource.getAll_posterunki_szablony(IdPoster, true);
        if (schemeList != null) {
            schemeList.GetButtonList(oList);
            Collections.sort(oList, new FunctionButtonPatrolModeComparator());
            if (buttonAdapter == null) {
                buttonAdapter = new ButtonAdapter(oList, MessageHandler, true);
                lvButtons.setAdapter(buttonAdapter);
            }else {
                buttonAdapter.notifyDataSetChanged();
            }
            if (oList.size() > 0) {
                lvButtons.setVisibility(View.VISIBLE);
                txtNoButtons.setVisibility(View.GONE);
            }else {
                lvButtons.setVisibility(View.GONE);
                txtNoButtons.setText(customResources.noInspectionForPoint);
                txtNoButtons.setVisibility(View.VISIBLE);
            }
        }
        laySwipe.setRefreshing(false);
    }

    //endregion

    // =============================================================================================
    // Zdarzenia
    // =============================================================================================
    private void prRefreshIncidentsButtons(int IdPoster){
        PostIncidentKinds.clear();
        PostIncidentKinds.prLoadFromDbForPoint(IdPoster);
        PostIncidentKinds.GetButtonList(oList);
        if (buttonAdapter == null) {
            buttonAdapter = new ButtonAdapter(oList, MessageHandler, false);
            lvButtons.setAdapter(buttonAdapter);
        }else {
            buttonAdapter.notifyDataSetChanged();
        }
        if (oList.size() > 0) {
            lvButtons.setVisibility(View.VISIBLE);
            txtNoButtons.setVisibility(View.GONE);
        }else {
            lvButtons.setVisibility(View.GONE);
            txtNoButtons.setText(customResources.noIncidentsForPoint);
            txtNoButtons.setVisibility(View.VISIBLE);
        }
        laySwipe.setRefreshing(false);
    }
    //endregion

    // =============================================================================================
    // Moje polozenia
    // =============================================================================================
    private boolean prAskForLocations(){
        if (Global.AppSettings.HideAccountsWithLocation){
            laySwipe.setRefreshing(false);
            return false;
        }else {
            if (Global.AppSettings.ShowPointsNearby && Global.LastGPSLocation != null) {
                if (Global.dataSource.get_posterunki_nearby(Global.LastGPSLocation.getLongitude(), Global.LastGPSLocation.getLatitude())){
                    return true;
                }
                laySwipe.setRefreshing(false);
                return false;
            }else {
                laySwipe.setRefreshing(false);
                return false;
            }
        }
    }

    /**
     * Acts only without a fixed point and with nearby points enabled. It rebuilds oList from
     * Global.GPSPointList and broadcasts CONTROL_LIST_REFRESHED, so listeners elsewhere know the
     * list changed. The spinner stops either way.
     */
    private void prRefreshLocationButtons() {
        if (Global.User.idPosterunku == 0) {
            if (Global.AppSettings.ShowPointsNearby ) {
                oList.clear();
                oList.fnPopulateByPoints(Global.GPSPointList, ButtonType.GPS_POINT);
                if (buttonAdapter == null) {
                    buttonAdapter = new ButtonAdapter(oList, MessageHandler, false);
                    lvButtons.setAdapter(buttonAdapter);
                }else{
                    buttonAdapter.notifyDataSetChanged();
                }
                if (oList.size() > 0) {
                    txtNoButtons.setVisibility(View.GONE);
                    lvButtons.setVisibility(View.VISIBLE);
                }else {
                    lvButtons.setVisibility(View.GONE);
                    txtNoButtons.setText(getString(R.string.no_locations_in_region));
                    txtNoButtons.setVisibility(View.VISIBLE);
                }
                // wyslij komunikat o ustawieniu listy
                Intent intent = new Intent("CONTROL_LIST_REFRESHED");
                Context context = this.getContext();
                if (context != null){
                    context.sendBroadcast(intent);
                }
            }
        }
        laySwipe.setRefreshing(false);
    }
    //endregion

    // =============================================================================================
    // Posterunki Bluetooth
    // =============================================================================================
    private void prCheckBluetooth(){
        BluetoothAdapter btAdd = BluetoothAdapter.getDefaultAdapter();
        if(btAdd == null){
            txtNoButtons.setTextColor(getResources().getColor(R.color.text_red));
            txtNoButtons.setText(R.string.device_no_bluetooth);
            txtNoButtons.setVisibility(View.VISIBLE);
            buttonEnableBT.setVisibility(View.GONE);
        }else if(btAdd.isEnabled()){
            txtNoButtons.setTextColor(getResources().getColor(R.color.text_color));
            txtNoButtons.setText(R.string.no_beacons_in_region);
            txtNoButtons.setVisibility(View.VISIBLE);
            buttonEnableBT.setVisibility(View.GONE);
            setMode(ActionsMode.BEACONS_LOCATIONS);
        }else{
            txtNoButtons.setTextColor(getResources().getColor(R.color.text_red));
            txtNoButtons.setText(R.string.bluetooth_disabled);
            // The disabled text is set but kept hidden, so only the enable button shows.
            txtNoButtons.setVisibility(View.GONE);
            buttonEnableBT.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only without a fixed point and with beacons on the main screen. It takes the beacon and
     * location buttons from Global.BeaconMgr into the shared oList, then broadcasts
     * CONTROL_LIST_REFRESHED like the location refresh.
     */
    private void prRefreshBTButtons(){
        if (Global.User.idPosterunku == 0) {
            if (Global.AppSettings.BeaconOnMain) {
                Global.BeaconMgr.GetBeaconAndLocationButtonList(oList); // shared list
                if (buttonAdapter == null) {
                    buttonAdapter = new ButtonAdapter(oList, MessageHandler, false);
                    lvButtons.setAdapter(buttonAdapter);
                }else{
                    buttonAdapter.notifyDataSetChanged();
                }
                if (oList.size() > 0) {
                    lvButtons.setVisibility(View.VISIBLE);
                    txtNoButtons.setVisibility(View.GONE);
                }else {
                    lvButtons.setVisibility(View.GONE);
                    txtNoButtons.setText(getString(R.string.no_beacons_in_region));
                    txtNoButtons.setVisibility(View.VISIBLE);
                }
                // wyslij komunikat o ustawieniu listy
                Intent intent = new Intent("CONTROL_LIST_REFRESHED");
                Context context = this.getContext();
                if (context != null){
                    context.sendBroadcast(intent);
                }
            }
        }
        laySwipe.setRefreshing(false);
    }
    //endregion

    //region Schowek
    private void AddQuestionToBuffer(Question question, boolean saveCache) {
        if (question != null){
            Global.communicationService.AddQuestion(question,saveCache);
        }
	}
    //endregion

    // =============================================================================================
    // Uniwersalne prOpen
    // =============================================================================================
    private void prAskForIncidentKinds(int SignType, String Signature){ // 0 = qr; 1 = nfc; 2 = ibeacon
        Cursor pCursor = null;
        if(SignType == PointType.NFC){ // NFC
            pCursor = Global.dataSource.get_posterunek_nfc(Signature);
        }else if(SignType == PointType.QRCode){ // QR
            pCursor = Global.dataSource.get_posterunek_qrcode(Signature);
        }else if(SignType == PointType.Beacon){ // iBeacon
            pCursor = Global.dataSource.get_posterunek_beacon(Signature);
        }

        int PointID = 0;
        if( pCursor != null ){
            if (pCursor.moveToFirst()) {
                PointID = pCursor.getInt(pCursor.getColumnIndex("id"));
            }
            if (!pCursor.isClosed()){
                pCursor.close();
            }
        }
        if (PointID > 0) {
            // The permission check is called with flags (true, false), while the inspection path
            // uses (false, true).
            if (CommonFunctions.isPermissionToPost(PointID, true, false)){
                prOpenKindsChoice(PointID);
            }else{
                ShowInfo(getString(R.string.txtNoAccessRights));
            }
        }
        else {
            ShowInfo(getResources().getText(R.string.NoPointByCodeFound).toString());
        }
    }

    /**
     * Loads the scheme into Global.CurrentInspection first, because the success step reads that
     * inspection to stamp times and build the log text.
     */
    private void prOpenNewInspection(int SchemeId, int IdPoster){
        fnLoadControlSchemeDetails(IdPoster, SchemeId);
        React_ControlDetails_Success();
    }

    /**
     * The object id for the point is resolved first, because the incident loads its point data by
     * both ids. If the object or kind loading throws either exception, the trace is printed,
     * Global.CurrentIncident is left unchanged, and no form opens.
     */
    private void prOpenNewIncident(int KindID, int PointID){
        int objectId = Global.dataSource.getIdObiektu(PointID);
        try {
            IncidentData incident = new IncidentData();
            incident.idObiektu = objectId;
            incident.prLoadPointData(objectId, PointID);
            incident.prLoadIncidentKind(KindID);
            if (Global.LastGPSLocation != null) {
                incident.setLatitude(Global.LastGPSLocation.getLatitude());
                incident.setLongitude(Global.LastGPSLocation.getLongitude());
            }
            Global.CurrentIncident = incident;
            prSystemLog(SystemLogEvents.MOBILE_INCIDENT_NEW, getString(R.string.log_point) + incident.getAccountName() + "<br>" + getString(R.string.log_incydent) + incident.getName());
            Intent i = new Intent(mainActivity, IncidentActivity.class);
            startActivityForResult(i, SAVE_INCIDENT);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    //endregion Uniwersalne prOpen

    // =============================================================================================
    // Complex
    // =============================================================================================
    private static class ButtonsHandler extends Handler {

        private final ButtonsHandlerCallbackInterface mCallback;

        interface ButtonsHandlerCallbackInterface {
            void OnOpenNewIncident(int KindID, int PointID);
            void OnOpenNewInspection(int SchemeId, int PointID);
            void OnNewIncidentOnPointId(int PointID);
            void OnNewInspectionOnPointId(int PointID);
            void OnRefreshInspectionList(int PointID);
            void OnPatrolModeNewInspection(String message);
            void OnPatrolModeNewMultimediaInspection(int PointID);
        }

        public Context context;

        public ButtonsHandler(ButtonsHandlerCallbackInterface callback, Context context) {
            mCallback = callback;
            this.context = context;
        }

        @Override
        public void handleMessage (Message msg) {
            super.handleMessage(msg);
            int SchemeID;
            switch (msg.what)
            {
                // A scheme tap takes one of three paths: a patrol-mode toggle scheme, the
                // multimedia scheme, or a normal inspection form. The lock is tested and set
                // first, so a second tap while a flow is open returns immediately.
                case MessageType.BUTTON_INSP_CLICKED:{ // open new inspection
                    if (Global.LockButtons == true) return;
                    Global.LockButtons = true;
                    SchemeID = Integer.parseInt(msg.obj.toString());
                    if (checkPatrolModeInspection(SchemeID, Global.User.idPosterunku)){

                        // When patrol mode is active, the end inspection is sent while KindScheme
                        // still holds the patrol scheme, and only then is the mode turned off and
                        // KindScheme set to -1. When starting, KindScheme is set before the start
                        // inspection is sent, since MakePatrolModeInspection loads
                        // PatrolMode.KindScheme.
                        if (PatrolMode.isActive()){
                            mCallback.OnPatrolModeNewInspection(this.context.getString(R.string.end_patroling));
                            PatrolMode.KindScheme = -1;
                            PatrolMode.setActive(false, new PatrolModeRefreshList() {
                                @Override
                                public void refreshList() {
                                    mCallback.OnRefreshInspectionList(Global.User.idPosterunku);
                                }
                            });
                            Toast.makeText(this.context, this.context.getString(R.string.PatrolModeInactive), Toast.LENGTH_LONG).show();
                        }
                        else{
                            PatrolMode.KindScheme = SchemeID;
                            PatrolMode.setActive(true, new PatrolModeRefreshList() {
                                @Override
                                public void refreshList() {
                                    mCallback.OnRefreshInspectionList(Global.User.idPosterunku);
                                }
                            });
                            Toast.makeText(this.context, this.context.getString(R.string.PatrolModeActive), Toast.LENGTH_LONG).show();
                            mCallback.OnPatrolModeNewInspection(this.context.getString(R.string.start_patroling));
                        }
                        // Refreshes the list right after the toggle as well as in the setActive
                        // callbacks, so the buttons show the new patrol state.
                        mCallback.OnRefreshInspectionList(Global.User.idPosterunku);
                        // The patrol toggle and the multimedia branch clear the lock here (the
                        // photo dialogs are modal); a normal inspection leaves it set until its
                        // form returns.
                        Global.LockButtons = false;
                    }
                    else if (checkPatrolModeInspectionMultimedia(SchemeID, Global.User.idPosterunku)){
                        if (PatrolMode.Enabled) {
                            mCallback.OnPatrolModeNewMultimediaInspection(Global.User.idPosterunku);
                        }
                        Global.LockButtons = false;
                    } else {
                        mCallback.OnOpenNewInspection(SchemeID, Global.User.idPosterunku);
                    }
                    break;
                }
                // Beacon and GPS taps open the incident flow when incident rights and the incident
                // list type match; otherwise they open the inspection flow when those match.
                // Incidents are checked first, and with neither match nothing opens.
                case MessageType.BUTTON_BEACON_CLICKED:
                case MessageType.BUTTON_GPS_CLICKED:{ // point buttons
                    if (Global.LockButtons == true) return;
                    Global.LockButtons = true;
                    String sPointId = (String)msg.obj;
                    if (sPointId.equals("")) break;
                    int PointID = Integer.parseInt(sPointId);
                    if (Global.User.AccessInc && TemplatePriorityListType.isIncidents(Global.AppSettings.BeaconDefaultSchemesLists_Type)) {
                        mCallback.OnNewIncidentOnPointId(PointID);
                    }
                    else if(Global.User.AccessInsp && TemplatePriorityListType.isInspections(Global.AppSettings.BeaconDefaultSchemesLists_Type)) {
                        mCallback.OnNewInspectionOnPointId(PointID);
                    }
                    break;
                }
                // A kind tap in the incident list opens a new incident of that kind on the user's
                // own fixed point.
                case MessageType.BUTTON_CLICKED: { // open new incident
                    if (Global.LockButtons == true)
                        return;
                    Global.LockButtons = true;
                    int KindID = Integer.parseInt(msg.obj.toString());
                    int PointID = Global.User.idPosterunku;
                    mCallback.OnOpenNewIncident(KindID, PointID);
                    break;
                }
            }
        }
    }

    // =============================================================================================
    // Uniwersalne View
    // =============================================================================================
    private void ShowInfo(String msg){
        FragmentActivity activity = getActivity();
        if (activity != null){
            final Dialog dialogInfo = new Dialog(activity);
            dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogInfo.setContentView(R.layout.info);
            dialogInfo.setCanceledOnTouchOutside(false);
            dialogInfo.setCancelable(false);

            TextView textViewText = dialogInfo.findViewById(R.id.textViewText);
            textViewText.setText(msg);
            Button btnOK = dialogInfo.findViewById(R.id.buttonAddImage);
            btnOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    view.startAnimation(new ButtonAnimation());
                    dialogInfo.dismiss();
                }
            });

            dialogInfo.show();
        }
    }
    //endregion

    // =============================================================================================
    // Multimedia PatrolMode
    // =============================================================================================
    public int getPointId(int SignType, String Signature){
        int IdPoster;
        if (SignType == PointType.ID){ // 99 = point id given directly
            IdPoster = Integer.parseInt(Signature);
        }else {
            IdPoster = Global.dataSource.get_posterunek_id_by_digitalid(Signature);
        }
        if (IdPoster <= 0){
            Cursor pCursor = Global.dataSource.get_pracownicy_digitalId(Signature);
            if (pCursor.moveToFirst()) {
                IdPoster = pCursor.getInt(pCursor.getColumnIndex("idPosterunku"));
            }
            if (!pCursor.isClosed()) {
                pCursor.close();
            }
        }
        if (IdPoster > 0 && IdPoster != Global.User.idPosterunku && Global.User.AccessInsp) {
            return IdPoster;
        } else{
            return -1;
        }
    }

    /**
     * Builds and sends a patrol inspection in one step, without opening a form. Sound errors are
     * caught and printed, so the save still goes ahead. When a point read is needed, params are
     * resolved to a point, with the user's own point as fallback on -1.
     */
    private void MakePatrolModeInspection(String params, boolean NeedPointRead){
        if (Global.AppSettings.SoundOnSave){
            try {
                Uri notification = Uri.parse("android.resource://" + context.getPackageName() + "/2131689492");
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int IdPoster = Global.User.idPosterunku;
        if (NeedPointRead){
            PatrolMode.patrolModeReadPoint(new PatrolModeRefreshList() {
                @Override
                public void refreshList() {
                    prRefreshInspectionsButtons(Global.User.idPosterunku);
                }
            });
            IdPoster = getPointId(1,params);
            if (IdPoster == -1){
                IdPoster = Global.User.idPosterunku;
            }
        }

        // The control is built from PatrolMode.KindScheme, so the toggle in ButtonsHandler must
        // have set it before this runs. The reply is sent to Global.mainHandler, not to this
        // fragment's Answer. The global reference is cleared once the save is queued.
        Global.CurrentInspection = new PointControl();
        Global.CurrentInspection.fnInitByPoint(IdPoster);
        Global.CurrentInspection.prLoadScheme(PatrolMode.KindScheme);
        Calendar now = Calendar.getInstance();
        Global.CurrentInspection.InspectionStartTime = Global.dateTimeFormat.format(now.getTime());
        Global.CurrentInspection.InspectionStartTimeUTC = Global.dateTimeFormatUTC.format(now.getTime());

        String logInfo = getString(R.string.log_point) + Global.CurrentInspection.getAccountName() + "<br>" + customResources.logInspection+ Global.CurrentInspection.getName();
        prSystemLog(SystemLogEvents.MOBILE_INSPECTION_NEW, logInfo);

        Global.CurrentInspection.makePatrolModeInspection(params);

        UserActivity.sendingInspection(Global.CurrentInspection);
        Question question = QuestionFactory.CreateQuestionFrameSaveControl(Global.CurrentInspection, Global.mainHandler);
        Global.communicationService.AddQuestion(question, true);

        prSystemLog(SystemLogEvents.MOBILE_INSPECTION_SAVE, logInfo);
        Global.CurrentInspection = null;
    }

    /**
     * Acts only with a fixed point. With both rights it runs only when the list type is
     * inspections; with insp rights alone it always runs; otherwise the request is silently
     * dropped.
     */
    public void PatrolModeNewInspection(String params, boolean NeedPointRead){
        if (Global.User.idPosterunku > 0 ){
            if (Global.User.AccessInsp && Global.User.AccessInc ){
                if (TemplatePriorityListType.isInspections(Global.AppSettings.BeaconDefaultSchemesLists_Type)){
                    MakePatrolModeInspection(params, NeedPointRead);
                }
            }
            else if (Global.User.AccessInsp){
                MakePatrolModeInspection(params, NeedPointRead);
            }
        }
    }

    /**
     * Schemes are listed for the user's own point, but the control is built for the IdPoster
     * argument. The first scheme matching PatrolMode.MultimediaTemplate is used; with no match
     * nothing happens. On a match the choice dialog opens and the capture flow continues from the
     * camera result.
     */
    public void PatrolModeNewMultimediaInspection(int IdPoster){
        SchemeList schemeList = Global.dataSource.getAll_posterunki_szablony(Global.User.idPosterunku, false);
        int idScheme = -1;
        for (int i=0; i<schemeList.size(); i++){
            if (schemeList.get(i).nameOrIdIsOk(PatrolMode.MultimediaTemplate)){
                idScheme = ((Scheme) schemeList.get(i)).IdScheme;
                break;
            }
        }
        if (idScheme != -1){
            Global.CurrentMultimediaInspection = new PointControl();
            Global.CurrentMultimediaInspection.fnInitByPoint(IdPoster);
            Global.CurrentMultimediaInspection.prLoadScheme(idScheme);
            Calendar now = Calendar.getInstance();
            Global.CurrentMultimediaInspection.InspectionStartTime = Global.dateTimeFormat.format(now.getTime());
            Global.CurrentMultimediaInspection.InspectionStartTimeUTC = Global.dateTimeFormatUTC.format(now.getTime());

            String logInfo = getString(R.string.log_point) + Global.CurrentMultimediaInspection.getAccountName() + "<br>" + customResources.logInspection + Global.CurrentMultimediaInspection.getName();
            prSystemLog(SystemLogEvents.MOBILE_INSPECTION_NEW, logInfo);
            multimediaChoice();
        }
    }

    /**
     * Records the photo count, queues the save with Global.mainHandler as listener, logs it and
     * clears the pending inspection. With nothing pending it does nothing.
     */
    public void PatrolModeNewMultimediaInspectionFinish(){
        if (Global.CurrentMultimediaInspection != null) {
            Global.CurrentMultimediaInspection.addNumberOfPhotos();
            UserActivity.sendingInspection(Global.CurrentMultimediaInspection);
            Question question = QuestionFactory.CreateQuestionFrameSaveControl(Global.CurrentMultimediaInspection, Global.mainHandler);
            Global.communicationService.AddQuestion(question, true);
            String logInfo = getString(R.string.log_point) + Global.CurrentMultimediaInspection.getAccountName() + "<br>" + customResources.logInspection + Global.CurrentMultimediaInspection.getName();
            prSystemLog(SystemLogEvents.MOBILE_INSPECTION_SAVE, logInfo);
            Global.CurrentMultimediaInspection = null;
        }
    }

    public void PatrolModeNewMultimediaInspectionCancel(){
        Global.CurrentMultimediaInspection = null;
    }

    /**
     * The multimedia layout needs exactly two fields: a QR code question first and a photo
     * question second. Three fields, or the same two in the other order, give false.
     */
    private static boolean checkPatrolModeMultimediaFields(PointControlFieldList fields){
        if (fields == null) return false;
        if (fields.size() != 2) return false; // multimedia warunek
        if (fields.get(0).getQuestionType() != QuestionTypes.QRCode) return false; // multimedia warunek
        if (fields.get(1).getQuestionType() != QuestionTypes.Photo) return false; // multimedia warunek
        return true;
    }

    /**
     * Full-screen dialog that cannot be dismissed by touch or back. The photo button opens the
     * camera; its result returns through CAMERA_CAPTURE_IMAGE_REQUEST, which opens
     * multimediaNextChoice.
     */
    private void multimediaChoice(){
        final Dialog dialogInfo = new Dialog(context,android.R.style.Theme_WallpaperSettings);
        dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogInfo.setContentView(R.layout.multimediaquestion);
        dialogInfo.setCanceledOnTouchOutside(false);
        dialogInfo.setCancelable(false);

        MaterialButton buttonPhoto = dialogInfo.findViewById(R.id.buttonPhoto);
        buttonPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startCameraIntent();
                dialogInfo.dismiss();
            }
        });
        MaterialButton buttonMovie = dialogInfo.findViewById(R.id.buttonMovie);
        buttonMovie.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialogInfo.dismiss();
            }
        });
        MaterialButton buttonAudio = dialogInfo.findViewById(R.id.buttonAudio);
        buttonAudio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialogInfo.dismiss();
            }
        });
        MaterialButton buttonCancel = dialogInfo.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialogInfo.dismiss();
            }
        });
        dialogInfo.show();
    }

    /**
     * Repeats after each photo: Next takes another picture and comes back here through the camera
     * result, Send queues the inspection with all photos so far, and Cancel drops the pending
     * inspection.
     */
    private void multimediaNextChoice(){
        final Dialog dialogInfo = new Dialog(context,android.R.style.Theme_WallpaperSettings);
        dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogInfo.setContentView(R.layout.multimediaquestion_next);
        dialogInfo.setCanceledOnTouchOutside(false);
        dialogInfo.setCancelable(false);

        MaterialButton buttonNext = dialogInfo.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startCameraIntent();
                dialogInfo.dismiss();
            }
        });

        MaterialButton buttonSend = dialogInfo.findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PatrolModeNewMultimediaInspectionFinish();
                dialogInfo.dismiss();
            }
        });
        MaterialButton buttonCancel = dialogInfo.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PatrolModeNewMultimediaInspectionCancel();
                dialogInfo.dismiss();
            }
        });
        dialogInfo.show();
    }

    /**
     * Runs only when some app can handle the capture intent and the image file could be created;
     * otherwise nothing happens and the multimedia inspection stays pending. The file name is
     * "IMG_" plus the local time in yyyyMMdd_HHmmss format, with ".jpg" at the end.
     */
    private void startCameraIntent(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String photoFileName = "IMG_" + timeStamp + ".jpg";

            File photoFile = CommonFunctions.createImageFile(context, photoFileName);
            if (photoFile != null) {
                Uri photoURI = GenericFileProvider.getUriForFile(context,
                        "pl.norvevia.koios.koiosInspectionsPl.provider",
                        photoFile);

                // The path is stored before launching because the camera writes to the
                // EXTRA_OUTPUT URI, and the result branch then reads the path from this field, not
                // from the returned Intent.
                photoFilePath = photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, CAMERA_CAPTURE_IMAGE_REQUEST);
            }
        }
    }

    //endregion

    // =============================================================================================
    // Inne
    // =============================================================================================
    @Override
    public void Answer(
            UUID ID,
            int requestType,
            String answerData,
            boolean result) {

        // The reply is copied into final locals for the Runnable and handled on the main looper,
        // because it shows dialogs and changes Global state; only two request types are handled,
        // and any other is ignored.
        final int FinalrequestType = requestType;
        final String FinalanswerData = answerData;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                FAnalyseError = 0;
                switch (FinalrequestType) {
                    case QuestionType.AddControlResult:{ // control result saved
                        // The answer text is wrapped in "<d>" and "</d>" before analysis, giving
                        // it a single root element.
                        if (QuestionFactory.AnalyseFrame_AddControlResult("<d>" + FinalanswerData + "</d>")) {
                            React_AddControlResult_Success();
                        }else{
                            React_AddControlResult_Fail(FAnalyseError);
                        }
                        break;
                    }
                    case QuestionType.ANDRO_INCIDENT_SAVE:{ // incident saved
                        // The incident-save reply releases the button lock whether the server
                        // accepted the frame or not.
                        Global.LockButtons = false;
                        if (QuestionFactory.AnalyseFrame_IncidentSave("<d>" + FinalanswerData + "</d>")) {
                            React_ANDRO_INCIDENT_SAVE_Success();
                        }else{
                            React_ANDRO_INCIDENT_SAVE_Fail();
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * The numeric error is appended to the generic error text in the dialog.
     */
    private void React_AddControlResult_Fail(int error){
        ShowInfo(getResources().getText(R.string.Main_UnknownError).toString() + error);
    }

    /**
     * A positive Global.IdControl names a buffered control, which is removed once the server
     * confirms it; the id is also written to the log entry.
     */
    private void React_AddControlResult_Success(){
        if (Global.IdControl > 0){
            Global.pointControlsBuffer.prRemoveControl(Global.IdControl);
        }
        String msg = customResources.inspectionDataSuccessfullyAdded;
        notifyinspection(0, customResources.inspectionDataSuccessfullyAddedTitle, msg);
        prSystemLog(SystemLogEvents.MOBILE_INSPECTION_CONFIRMED, msg + " ID: " + Global.IdControl);
    }

    /**
     * A start-template scheme marks the patrol as started; an end-template scheme marks it as
     * ended. Each state is also stored as the PatrolModeStarted preference. After the end, the
     * user is logged out when AutomaticLogout is set, otherwise the list refreshes. Any other
     * scheme changes nothing here.
     */
    public void CheckPatrolModeInspectionSuccess(int idScheme){
        if (checkPatrolModeInspectionStart(idScheme, Global.User.idPosterunku)){
            PatrolMode.setStarted(true, new PatrolModeRefreshList() {
                @Override
                public void refreshList() {
                    prRefreshInspectionsButtons(Global.User.idPosterunku);
                }
            });
            SharedPreferences pPrefs;
            pPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = pPrefs.edit();
            prefsEditor.putBoolean("PatrolModeStarted", true);
            prefsEditor.apply();
            prefsEditor.commit();
            Global.LockButtons = false;
        }
        else if (checkPatrolModeInspectionEnd(idScheme, Global.User.idPosterunku)){
            PatrolMode.setStarted(false, new PatrolModeRefreshList() {
                @Override
                public void refreshList() {
                    prRefreshInspectionsButtons(Global.User.idPosterunku);
                }
            });
            SharedPreferences pPrefs;
            pPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = pPrefs.edit();
            prefsEditor.putBoolean("PatrolModeStarted", false);
            prefsEditor.apply();
            prefsEditor.commit();
            if (PatrolMode.AutomaticLogout){
                if (logOutInterface != null) logOutInterface.LogOut();
            }
            else{
                prRefreshInspectionsButtons(Global.User.idPosterunku);
            }
            Global.LockButtons = false;
        }
    }

    /**
     * The start, end and inspection checks each build a throwaway PointControl for the point and
     * scheme and compare it with a PatrolMode template. All of them return false while patrol mode
     * is not enabled.
     */
    private static boolean checkPatrolModeInspectionStart(int SchemeID, int IdPoster){
        if (!PatrolMode.Enabled) return false;
        PointControl controlData = new PointControl();
        controlData.fnInitByPoint(IdPoster);
        controlData.prLoadScheme(SchemeID);
        return controlData.nameOrIdIsOk(PatrolMode.StartTemplate);
    }

    private static boolean checkPatrolModeInspectionEnd(int SchemeID, int IdPoster){
        if (!PatrolMode.Enabled) return false;
        PointControl controlData = new PointControl();
        controlData.fnInitByPoint(IdPoster);
        controlData.prLoadScheme(SchemeID);
        return controlData.nameOrIdIsOk(PatrolMode.EndTemplate);
    }

    /**
     * A patrol toggle scheme must match PatrolMode.InspectionName and also have the three-field
     * layout that checkPatrolModeFields requires.
     */
    private static boolean checkPatrolModeInspection(int SchemeID, int IdPoster){
        if (!PatrolMode.Enabled) return false;
        PointControl controlData = new PointControl();
        controlData.fnInitByPoint(IdPoster);
        controlData.prLoadScheme(SchemeID);
        if (!controlData.nameOrIdIsOk(PatrolMode.InspectionName)) return false;
        if (!checkPatrolModeFields(controlData.Fields)) return false;
        return true;
    }

    private static boolean checkPatrolModeInspectionMultimedia(int SchemeID, int IdPoster){
        if (!PatrolMode.Enabled) return false;
        PointControl controlData = new PointControl();
        controlData.fnInitByPoint(IdPoster);
        controlData.prLoadScheme(SchemeID);
        if (!controlData.nameOrIdIsOk(PatrolMode.MultimediaTemplate)) return false;
        if (!checkPatrolModeMultimediaFields(controlData.Fields)) return false;
        return true;
    }

    /**
     * Incident counterpart of checkPatrolModeInspection: it loads the kind on the point, then
     * needs PatrolMode.InspectionName and the three-field layout. Either caught exception gives
     * false.
     */
    private static boolean checkPatrolModeIncident(int KindID, int IdPoster){
        if (!PatrolMode.Enabled) return false;
        int objectId = Global.dataSource.getIdObiektu(IdPoster);
        try {
            IncidentData incident = new IncidentData();
            incident.idObiektu = objectId;
            incident.prLoadPointData(objectId, IdPoster);
            incident.prLoadIncidentKind(KindID);
            if (!incident.nameOrIdIsOk(PatrolMode.InspectionName)) return false;
            if (!checkPatrolModeFields(incident.fFields)) return false;
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Exactly three fields are needed, in order: a QR code question, then two value questions. For
     * example, a QR question followed by only one value question fails the size test.
     */
    private static boolean checkPatrolModeFields(PointControlFieldList fields){
        if (fields == null) return false;
        if (fields.size() != 3) return false;

        if (fields.get(0).getQuestionType() != QuestionTypes.QRCode) return false;
        if (fields.get(1).getQuestionType() != QuestionTypes.Value) return false;
        if (fields.get(2).getQuestionType() != QuestionTypes.Value) return false;
        return true;
    }

    /**
     * Each event is written to the local system log and also queued to the server with caching on,
     * so the two records stay in step.
     */
    private void prSystemLog(int logType, String logInfo){
        Global.dataSource.systemLogInsert(logType, logInfo);
        Question question = QuestionFactory.CreateQuestionFrameSystemLog(logType, logInfo);
        AddQuestionToBuffer(question, true);
    }

    /**
     * The application context is used to build the intent; the chosen kind and point come back in
     * the INCIDENT_KIND_CHOICE branch.
     */
    private void prOpenKindsChoice(int PointID){
        Intent intent = new Intent(mainActivity.getApplicationContext(), IncidentKindChoiceActivity.class);
        intent.putExtra("POINT_ID", PointID);
        startActivityForResult(intent, INCIDENT_KIND_CHOICE);
    }

}
