/*
 * Lists the planned inspections and starts them. prSendControlsQuestion fetches a schedule from
 * yesterday through tomorrow over Retrofit into Global.pointControlsBuffer. prRefreshControlList
 * then rebuilds the list from that buffer for yesterday and today, and a CONTROL_LIST_REFRESHED
 * broadcast reaches registered receivers, including this fragment's own while it is resumed. A row
 * tap arrives through ActivityHandler: message 12 opens an inspection, either by asking the server
 * for its scheme (answer type 505) or, offline, by loading it from the buffer. Message 15 opens
 * MapRouteActivity. Global.CurrentInspection and Global.IdControl are the shared state set before
 * InspectionActivity is started.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Calendar;
import java.util.UUID;

import me.leolin.shortcutbadger.ShortcutBadger;

import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.FunctionButtonList;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.PointControlsBuffer.PointControl;
import pl.norvevia.Communication.ErrorCode;
import pl.norvevia.Communication.MessageType;
import pl.norvevia.Communication.QuestionBuffer.IAnswerListener;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionFactory;
import pl.norvevia.Communication.QuestionType;
import pl.norvevia.Data.InspectionsSchedule;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentInspections extends Fragment implements IAnswerListener {
    /**
     * Captured in onCreateView and used by notifyMake and prUpdateBadge, which run from the
     * Retrofit callback.
     */
    private Context mContext;

    private SwipeRefreshLayout laySwipe;
    private ListView lvInspections;
    /**
     * Replaced, not edited, on every prRefreshControlList. Count needs at least one refresh to
     * have assigned it.
     */
    private FunctionButtonList FInspectionList;

    private CustomResources customResources = null;
    /**
     * Error code of the latest scheme answer. It is reset to 0 at the start of each answer run on
     * the main thread.
     */
    private int FAnalyseError = 0;


    /**
     * Registered only between onResume and onPause. Broadcasts sent while paused are not received,
     * and onResume refreshes from the buffer directly instead.
     */
    private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            prRefreshControlList();
        }
    };
    private ActivityHandler MessageInfo;

    public final int Count() {
        return FInspectionList.size();
    }

    private void prRefreshControlList() {
        // Builds the display window from midnight yesterday to 23:59:59 today. For example, at
        // 14:30 on the 10th, dateFrom is the 9th 00:00:00. Setting 23:59:59 and adding one day
        // then gives dateTo as the 10th 23:59:59.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.add(Calendar.DATE, -1);
        // Cloned because cal keeps being changed to build the end of the window.
        Calendar dateFrom = (Calendar) cal.clone();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.add(Calendar.DATE, 1);
        Calendar dateTo = (Calendar) cal.clone();
        FInspectionList = Global.pointControlsBuffer.GetPointControlsButtonList(dateFrom, dateTo);
        ButtonAdapter adapter = new ButtonAdapter(FInspectionList, MessageInfo, false/*withImages*/);
        lvInspections.setAdapter(adapter);
        // Ends any pull-to-refresh spinner, so a swipe's spinner stops here once a schedule
        // response has been loaded.
        laySwipe.setRefreshing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        customResources = CustomResources.getInstance(getContext());

        View view = inflater.inflate(R.layout.fragment_inspections, container, false);
        mContext = this.getContext();
        MessageInfo = new ActivityHandler();
        // Row tap handler for message 12. It clears the previous inspection, then loads online or
        // offline. id must parse as an int, or parseInt throws on the main thread.
        MessageInfo.mCallback = new ActivityHandler.MessageListenerCallbackInterface() {
            @Override
            public void onMessage(int typeOfMessage, String id) {
                Global.IdControl = 0;
                Global.CurrentInspection = null;
                int idControl = Integer.parseInt(id);
                if (Global.HasConnection()) {
                    prAskInspectionDetails(idControl);
                } else {
                    if (fnLoadPlannedControlDetails(idControl)) {
                        React_ControlDetails_Success();
                    } else {
                        React_SchemeDetails_Fail(203);
                    }
                }
            }
        };
        // Map handler for message 15. It needs the control in the buffer for its address,
        // coordinates and names; a missing control reports code 203.
        MessageInfo.mCallbackMap = new ActivityHandler.MessageListenerCallbackInterface() {
            @Override
            public void onMessage(int typeOfMessage, String id) {
                Global.IdControl = 0;
                Global.CurrentInspection = null;
                int idControl = Integer.parseInt(id);
                PointControl pc = Global.pointControlsBuffer.GetPointControl(idControl);
                if (pc != null) {

                    Intent mapIntent = new Intent(getContext(), MapRouteActivity.class);
                    mapIntent.putExtra("OBJECT_ADDRESS", pc.getAddress());
                    mapIntent.putExtra("OBJECT_LON", Double.valueOf(pc.getObjectLon()));
                    mapIntent.putExtra("OBJECT_LAT", Double.valueOf(pc.getObjectLat()));
                    mapIntent.putExtra("OBJECT_NAME", pc.getAccountName());
                    mapIntent.putExtra("POST_NAME", pc.getPostName());
                    startActivityForResult(mapIntent, ActionsFragment.INSPECTION_MAP_POS);
                } else {
                    React_SchemeDetails_Fail(203);
                }
            }
        };
        laySwipe = view.findViewById(R.id.laySwipe);
        laySwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prRefreshControlList turns the spinner off once a schedule response arrives;
                // prSendControlsQuestion turns it off when none can come.
                laySwipe.setRefreshing(true);
                prSendControlsQuestion();
            }
        });
        lvInspections = view.findViewById(R.id.lvInspections);
        TextView tvFragmentCaption = view.findViewById(R.id.fragmentCaption);
        //ustaw kolory
        if (!Global.styles.mobileColor.equals("")) {
            tvFragmentCaption.setBackgroundColor(Color.parseColor(Global.styles.mobileColor));
        }
        if (!Global.styles.mobileTextColor.equals("")) {
            tvFragmentCaption.setTextColor(Color.parseColor(Global.styles.mobileTextColor));
        }
        // Starts a fetch on every view creation. The list itself is filled in onResume from
        // whatever the buffer already holds.
        prSendControlsQuestion();
        return view;
    }

    private void React_ControlDetails_Success() {
        // Stamps the start time in local and UTC formats, then opens InspectionActivity with
        // request code 8, which onActivityResult checks. Global.CurrentInspection must already be
        // set, by fnLoadPlannedControlDetails or AnalyseFrame_SchemeDetails.
        Calendar cal = Calendar.getInstance();
        Global.CurrentInspection.InspectionStartTime = Global.dateTimeFormat.format(cal.getTime());
        Global.CurrentInspection.InspectionStartTimeUTC = Global.dateTimeFormatUTC.format(cal.getTime());
        startActivityForResult(new Intent(getContext(), InspectionActivity.class), ActionsFragment.INSPECTION_REQUEST_CODE);
    }

    private void AddQuestionToBuffer(Question q) {
        Global.communicationService.AddQuestion(q, false);
    }

    private void prAskInspectionDetails(int idControl) {
        Question q = QuestionFactory.CreateQuestionFrameControlSchemeDetails(idControl, this);
        AddQuestionToBuffer(q);
    }

    /**
     * Offline path: the buffered PointControl object itself becomes the current inspection. Its
     * GPS data is refreshed and Fields is cleared, so the scheme load starts from an empty list.
     * Returns false only when the id is not buffered.
     */
    private boolean fnLoadPlannedControlDetails(int idControl) {
        PointControl pc = Global.pointControlsBuffer.GetPointControl(idControl);
        if (pc == null) return false;
        Global.CurrentInspection = pc;
        Global.CurrentInspection.prUpdateGPS();
        Global.CurrentInspection.Fields.clear();
        Global.CurrentInspection.prLoadScheme(pc);
        Global.IdControl = pc.getIdPointControl();
        return true;
    }

    private void ShowInfo(String text) {
        // The dialog needs a live activity; when the fragment is detached the message is not
        // shown.
        FragmentActivity faActivity = getActivity();
        if (faActivity != null) {
            final Dialog dialogInfo = new Dialog(faActivity);
            dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogInfo.setContentView(R.layout.info);
            dialogInfo.setCanceledOnTouchOutside(false);
            dialogInfo.setCancelable(false);
            TextView textViewText = (TextView) dialogInfo.findViewById(R.id.textViewText);
            textViewText.setText(text);
            Button buttonAddImage = (Button) dialogInfo.findViewById(R.id.buttonAddImage);
            buttonAddImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogInfo.dismiss();
                }
            });
            dialogInfo.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity faActivity = getActivity();
        if (faActivity != null)
            faActivity.registerReceiver(mNotificationReceiver, new IntentFilter("CONTROL_LIST_REFRESHED"));
        // Refreshing on each resume covers broadcasts that arrived while paused.
        prRefreshControlList();
    }
    @Override
    public void onPause() {
        super.onPause();
        Activity faActivity = getActivity();
        if (faActivity != null) faActivity.unregisterReceiver(mNotificationReceiver);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful InspectionActivity result clears the current inspection and reloads
        // the list. Any other result leaves Global.CurrentInspection as it was.
        if (requestCode == ActionsFragment.INSPECTION_REQUEST_CODE) {//InspectionActivity
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Global.CurrentInspection = null;
                    prRefreshControlList();
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    ///region Receiving messages from Communication service
    @Override
    public void Answer(UUID questionGUID, final int questionType, final String data, boolean needConfirm) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                FAnalyseError = 0;
                switch (questionType) {
                    case QuestionType.SchemeDetails: // control scheme details
                        // A result of 0 means the scheme loaded. Any other value, including -1 for
                        // empty data, goes to React_SchemeDetails_Fail.
                        FAnalyseError = AnalyseFrame_SchemeDetails(data);
                        if (FAnalyseError == 0) {
                            React_ControlDetails_Success();
                        } else {
                            React_SchemeDetails_Fail(FAnalyseError);
                        }
                        break;
                    case QuestionType.AddControlResult: // add control result
                        if (QuestionFactory.AnalyseFrame_AddControlResult("<d>" + data + "</d>")) {
                            React_AddControlResult_Success();
                        } else {
                            React_AddControlResult_Fail(FAnalyseError);
                        }
                        break;
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    private void React_AddControlResult_Fail(int code) {
        ShowInfo(getResources().getText(R.string.Main_UnknownError).toString() + code);
    }

    private void React_AddControlResult_Success() {
        // Global.IdControl is positive only after a scheme was loaded. In that case the finished
        // control is removed from the buffer before the list is rebuilt.
        if (Global.IdControl > 0) {
            Global.pointControlsBuffer.prRemoveControl(Global.IdControl);
            prRefreshControlList();
        }
        String message = customResources.inspectionDataSuccessfullyAdded;
        notifyinspection(0, customResources.inspectionDataSuccessfullyAddedTitle, message);
    }

    private void React_SchemeDetails_Fail(int code) {
        // Code 201 gets its own text, drops the current inspection and refreshes the list. Every
        // other code, for example 203, is appended to the generic error text.
        if (code == ErrorCode.SameControlExists) {
            ShowInfo(customResources.controlAlreadyWas);
            Global.CurrentInspection = null;
            prRefreshControlList();
        } else
            ShowInfo(getResources().getText(R.string.Main_UnknownError).toString() + code);
    }

    private void notifyinspection(int id, String title, String text) {
        FragmentActivity faActivity = getActivity();
        // The notification tag is built from id, so id 0 gives INSPECTION_0.
        if (faActivity != null)
            CommonFunctions.notifyMake(faActivity, id, title, text, "INSPECTION_" + id);
    }

    ///endregion

    ///****************** Analyse

    private int AnalyseFrame_SchemeDetails(String data) {
        // Returns -1 for empty input (or none, when the question failed) without touching the
        // globals. Otherwise a new PointControl replaces Global.CurrentInspection whatever
        // prLoadFromXml returns.
        int res = -1;
        if (data != null && data.length() > 0) {
            Global.CurrentInspection = new PointControl();
            res = Global.CurrentInspection.prLoadFromXml("<d>" + data + "</d>");
            Global.IdControl = Global.CurrentInspection.getIdPointControl();
        }
        return res;
    }

    private void prSendControlsQuestion() {
        if (Global.HasConnection()) {

            // The query window runs from midnight yesterday to 23:59:59 tomorrow, because two days
            // are added after setting the time. On the 10th it is the 9th 00:00:00 to the 11th
            // 23:59:59.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.add(Calendar.DATE, -1);
            String DateFrom = Global.dateTimeFormat.format(cal.getTime());
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.add(Calendar.DATE, 2);
            String DateTo = Global.dateTimeFormat.format(cal.getTime());

            try {
                Call<InspectionsSchedule> call = Global.APIClientDemoDev.getAPIService()
                        .schedulingInspections(Global.AppSettings.AgencyName, Global.User.IdEmployee, DateFrom, DateTo);
                call.enqueue(new Callback<InspectionsSchedule>() {
                    @Override
                    public void onResponse(Call<InspectionsSchedule> call, Response<InspectionsSchedule> response) {
                        // loadControls returns a count. When it is positive, notifyMake shows it
                        // under fixed id 99 with sound and vibration.
                        int c = Global.pointControlsBuffer.loadControls(response.body());
                        prRefreshControlList();
                        // The launcher badge shows the buffer size, and a size of 0 removes it.
                        prUpdateBadge(Global.pointControlsBuffer.getCount());

                        Intent intent = new Intent("CONTROL_LIST_REFRESHED");
                        // getContext is null once the fragment is detached, and then no broadcast
                        // is sent.
                        Context ctx = getContext();
                        if (ctx != null) {
                            ctx.sendBroadcast(intent);
                        }
                        if (c > 0) {
                            notifyMake(customResources.newInspection,
                                    customResources.newInspectionMsg + " " + c,
                                    99, true, true);
                        }
                    }

                    @Override
                    public void onFailure(Call<InspectionsSchedule> call, Throwable t) {
                        Log.i("KOIOS", "Failure");
                        laySwipe.setRefreshing(false);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            laySwipe.setRefreshing(false);
        }

    }

    //Powiadomienie
    private void notifyMake(String title, String text, int idNotification, boolean notifySound, boolean notifyVibrate) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        String CHANNEL_ID;
        int id = idNotification;
        NotificationCompat.Builder builder;

        // An id of 0 is replaced by one taken from the clock, so such notifications do not replace
        // each other. The channel id still uses the passed value, for example KOIOS_0.
        if (id == 0) id = (int) System.currentTimeMillis();

        CHANNEL_ID = "KOIOS_" + idNotification;
        builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true).setSmallIcon(R.drawable.icon);

        Intent intent = new Intent(mContext, Main.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification here share one
        // PendingIntent that opens Main.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pIntent);

        // From API 26, sound and vibration belong to the channel, so they are set on
        // notifyChannel. Creating a channel whose id already exists keeps that channel's earlier
        // sound and vibration settings.
        if (Build.VERSION.SDK_INT >= 26) //Android 8.0
        {
            NotificationChannel notifyChannel = new NotificationChannel(CHANNEL_ID, "koios_channel", NotificationManager.IMPORTANCE_HIGH);
            notifyChannel.enableLights(true);
            int notificationColor = Color.RED;
            builder.setLights(notificationColor, 1000, 1000);

            if (notifyVibrate) {
                notifyChannel.enableVibration(true);
                // Pattern in milliseconds: start at once, vibrate 400, pause 250, vibrate 400.
                builder.setVibrate(new long[]{0, 400, 250, 400});
            }

            if (notifySound) {
                AudioAttributes attribute = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                // The sound is the app's raw resource, addressed by its resource id. USAGE_ALARM
                // plays it as an alarm sound.
                Uri soundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.speciallemon);
                notifyChannel.setSound(soundUri, attribute);
            }

            builder.setChannelId(CHANNEL_ID);
            notificationManager.createNotificationChannel(notifyChannel);
        } else {
            final int notificationColor = Color.RED;
            builder.setLights(notificationColor, 1000, 1000);

            if (notifyVibrate)
                builder.setVibrate(new long[]{0, 400, 250, 400});

            // Before API 26 the sound is played directly through a Ringtone, apart from the
            // notification itself. A failure there is only logged.
            if (notifySound) {
                try {
                    Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.speciallemon);
                    Ringtone r = RingtoneManager.getRingtone(mContext, uri);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        if (notificationManager != null) {
            notificationManager.notify(id, builder.build());
        }
    }

    /**
     * Sets or clears the launcher icon count through ShortcutBadger; with no context nothing
     * changes.
     */
    private void prUpdateBadge(int val) {
        if (mContext != null) {
            if (val > 0) {
                ShortcutBadger.applyCount(mContext, val);
            } else {
                ShortcutBadger.removeCount(mContext);
            }
        }
    }

    //Handlers
    private static class ActivityHandler extends Handler {
        /**
         * Callback for message 12, and mCallbackMap for message 15. Both are assigned in
         * onCreateView after construction; other what values are ignored.
         */
        private MessageListenerCallbackInterface mCallback;
        private MessageListenerCallbackInterface mCallbackMap;

        interface MessageListenerCallbackInterface {
            void onMessage(int typOfMessage, String id);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // msg.obj must be a String holding the control id, since both callbacks parse it as an
            // int.
            if (msg.what == MessageType.BUTTON_PLANNED_CONTROL_CLICKED) {
                String id = (String) msg.obj;
                this.mCallback.onMessage(msg.what, id);
            } else if (msg.what == MessageType.BUTTON_SHOW_MAP) {
                String id = (String) msg.obj;
                this.mCallbackMap.onMessage(msg.what, id);
            }
        }
    }

}
