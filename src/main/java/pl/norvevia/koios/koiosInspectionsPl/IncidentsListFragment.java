/*
 * Shows a pull-to-refresh list of incidents fetched from the server, lets the user open one for
 * editing and sends the edited incident back. prRefreshView queues an incident-list question with
 * this fragment as listener, and Answer moves each reply onto the main thread. There the reply is
 * parsed into listIncidents, missing colours are filled from the local database, and fnCreateList
 * binds a new adapter. A button click arrives as a Message through ActivityHandler, which opens
 * the Incident activity with the chosen incident in Global.ViewIncident; on RESULT_OK an update
 * question is queued, and a successful update answer triggers a fresh list request.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.UUID;

import org.w3c.dom.NodeList;

import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.IncidentButton;
import pl.norvevia.Common.PointControlsBuffer.IncidentData;
import pl.norvevia.Common.PointControlsBuffer.IncidentsList;
import pl.norvevia.Common.SystemLogEvents;
import pl.norvevia.Common.XmlDomParser;
import pl.norvevia.Communication.MessageType;
import pl.norvevia.Communication.QuestionBuffer.IAnswerListener;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionFactory;
import pl.norvevia.Communication.QuestionType;
import pl.norvevia.koios.koiosInspectionsPl.databinding.FragmentIncidentsListBinding;

public class IncidentsListFragment extends Fragment implements IAnswerListener
{
    /**
     * Shared store filled by list answers and read by fnCreateList and prOpenPointControl; it is
     * final, so each load reuses the same object.
     */
    private final IncidentsList listIncidents = new IncidentsList();
    private ListView layButtons;
    private SwipeRefreshLayout layMain;
    private CustomResources customResources;

    /**
     * Request code that ties the Incident activity's result back to onActivityResult.
     */
    private static final int UPDATE_INCIDENT = 400;

    /**
     * Handed to every adapter built in fnCreateList, so button clicks come back here as
     * BUTTON_CLICKED messages.
     */
    private IncidentsListFragment.ActivityHandler MessageInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        customResources = CustomResources.getInstance(getContext());
        MessageInfo = new IncidentsListFragment.ActivityHandler(new IncidentsListFragment.ActivityHandler.ActivityHandlerCallbackInterface() {
            @Override
            public void OnReturnResult(String AccountName) {
                prOpenPointControl(AccountName);
            }
        });

        FragmentIncidentsListBinding binding = FragmentIncidentsListBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        binding.setCustomResources(customResources);

        layMain = (SwipeRefreshLayout) root.findViewById(R.id.layMainRoute);
        layButtons = (ListView) root.findViewById(R.id.layButtons);

        // Lets the swipe gesture start a refresh only when the list is at its very top, so a
        // downward drag in the middle scrolls the list instead.
        layButtons.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean scrollEnabled;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With no child views the offset counts as 0, so an empty list still allows
                // pull-to-refresh.
                int topRowVerticalPosition =
                        (layButtons == null || layButtons.getChildCount() == 0) ?
                                0 : layButtons.getChildAt(0).getTop();
                boolean enabled = firstVisibleItem == 0 && topRowVerticalPosition >= 0;

                // scrollEnabled starts false, so the first onScroll at the top calls
                // setEnabled(true); after that setEnabled runs only when the state flips, e.g.
                // scrolling to item 3 disables it and returning to item 0 with top 0 enables it
                // again.
                if (layMain!=null && scrollEnabled != enabled) {
                    layMain.setEnabled(enabled);
                    scrollEnabled = enabled;
                }
            }
        });

        layMain.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                         @Override
                                         public void onRefresh() {
                                             prRefreshView();
                                         }
                                     });

        TextView txtHeader = (TextView) root.findViewById(R.id.txtHeaderInc);

        // An empty style string keeps the layout's own colour; any other value goes to
        // Color.parseColor.
        if (!Global.styles.mobileColor.equals("")) {
            txtHeader.setBackgroundColor(Color.parseColor(Global.styles.mobileColor));
        }
        if (!Global.styles.mobileTextColor.equals("")) {
            txtHeader.setTextColor(Color.parseColor(Global.styles.mobileTextColor));
        }

        // Only queues the request; rows appear once the answer arrives and fnCreateList runs.
        prRefreshView();
        return root;
    }

    private void prRefreshView()
    {
        // Without a connection nothing is queued and lastRefreshTime stays unchanged, so the timer
        // will try again on its next pass.
        if (Global.HasConnection()){
            Question question;
            question = QuestionFactory.CreateQuestionFrameIncidentList(IncidentsListFragment.this);
            AddQuestionToBuffer(question, false);
            // Stamped when the question is queued, not when the answer arrives; CanRefresh
            // measures the interval from here.
            lastRefreshTime = CommonFunctions.getTime(); // время последнего обновления
        }
    }

    private void AddQuestionToBuffer(final Question question, boolean HighPriority)
    {
        // List requests go in with normal priority, incident updates and log entries with high
        // priority.
        Global.communicationService.AddQuestion(question, HighPriority);
    }

    private void fnCreateList() {
        // Answers can come back after the fragment is detached; without this guard the adapter
        // would be built for a fragment with no context.
        if (!isAdded()){
            return;
        }

        ArrayList<IncidentButton> lstItem = listIncidents.GetButtonList();      // получим список кнопок инцидентов
        IncidentsButtonAdapter adapter = new IncidentsButtonAdapter(lstItem, MessageInfo, MessageType.BUTTON_CLICKED);   // и привяжем к адаптеру
        layButtons.setAdapter(adapter);
    }

    /**
     * Looks only at direct children of the root element named Result, ignoring case. The result is
     * true when at least one Result says True and no Result before it says anything else. For
     * example, Result True then Result False gives false, because the loop stops on False. An
     * empty frame, unparsable XML, a thrown exception or no Result element at all each give false.
     */
    private boolean AnalyseFrame_IncidentsUpdate(String Frame)
    {
        boolean result = false;
        if (Frame.length() > 0)
        {
            XmlDomParser xml = new XmlDomParser("");
            try
            {
                if (xml.ReadFromString(Frame)) {
                    NodeList nlChilds = xml.getXmlDoc().getDocumentElement().getChildNodes();
                    if (nlChilds != null) {
                        for (int i = 0; i < nlChilds.getLength(); i++) {
                            if (nlChilds.item(i).getNodeName().equalsIgnoreCase("Result")) {
                                if (nlChilds.item(i).getTextContent().equalsIgnoreCase("True")) {
                                    result = true;
                                } else {
                                    result = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception Error) {
            }
        }
        return result;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the list from whatever listIncidents already holds, so returning to the
        // fragment shows the last loaded data before any new answer.
        fnCreateList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and non-OK results are ignored, which leaves Global.ViewIncident set
        // after a cancelled edit.
        if (requestCode == UPDATE_INCIDENT) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The save is logged locally and to the server before the update itself is
                    // queued.
                    prSystemLog(SystemLogEvents.MOBILE_INCIDENT_SAVE, getString(R.string.log_point)+Global.ViewIncident.getAccountName() + "<br>" +
                                     getString(R.string.log_incydent)+Global.ViewIncident.Incident_Rodzaj + "<br>" +
                                     getString(R.string.log_number)+Global.ViewIncident.Incident_Number);
                    Question question;
                    question = QuestionFactory.CreateQuestionFrameUpdateIncident(Global.ViewIncident, this);
                    AddQuestionToBuffer(question, true);
                    // Cleared only after the update question has been built from it; if an
                    // exception is caught above, the incident stays in Global.ViewIncident.
                    Global.ViewIncident = null;         // удаляем точку просмотра
                }
                catch (IllegalArgumentException ex)
                {
                    ex.printStackTrace();
                }
                catch (IllegalStateException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    private boolean AnalyseFrame_IncidentsList(String Frame)
    {
        // The reply is wrapped in a single <d> root so a frame holding several top-level incident
        // elements parses as one document.
        boolean loaded = listIncidents.prLoadIncidentsXml("<d>"+ Frame +"</d>");

        for (int i = 0; i < listIncidents.getCount(); i++)
        {
            IncidentData pointData = listIncidents.GetIncidentIndex(i);
            // получим цвет родзчая, если его нет
            if (pointData.idRodzaju > 0 && pointData.ColorStr.isEmpty()) {
                // Incidents that have a type id but no colour take the colour stored in the local
                // "kolor" column for that type.
                Cursor cursor = Global.dataSource.get_incydenty_rodzaj(pointData.idRodzaju);
                // When the lookup finds no row, ColorStr stays empty.
                if (cursor.moveToFirst())
                    pointData.ColorStr = cursor.getString(cursor.getColumnIndex("kolor"));
                if (!cursor.isClosed())
                    cursor.close();
            }
        }
        return loaded;
    }


    /**
     * Starting at 0 makes the first CanRefresh check succeed.
     */
    private long lastRefreshTime = 0;

    // таймер периодического обновления списка инцидентов
    private final  Handler  refreshTimer = new Handler();
    /**
     * Reschedules itself on every pass, even when it skipped the refresh, until StopRefreshing
     * removes it.
     */
    private final  Runnable refreshTimerRunnable = new Runnable()  {
        @Override
        public void run()
        {
            if (Global.HasConnection() && CanRefresh()){
                // onAttach starts this timer before onCreateView creates layMain, so the first
                // pass can find it null.
                if (layMain!=null) {
                    layMain.setRefreshing(true);
                }
                prRefreshView();
            }
            // Запланировать следующую проверку
            refreshTimer.postDelayed(this, Global.IncidentsRefreshTime);
        }
    };

    public void StartRefreshing()
    {
        // A positive rate runs the timer at once, and its first pass refreshes because
        // lastRefreshTime is 0; otherwise a single request is sent.
        if (Global.AppSettings.IncidentsRefreshRate > 0) {
            refreshTimer.postDelayed(refreshTimerRunnable, 0);
        } else {
            prRefreshView();
        }
    }

    public void StopRefreshing()
    {
        refreshTimer.removeCallbacks(refreshTimerRunnable);
    }

    private boolean CanRefresh() {
        // Adds the rate times 60 to the last request time and compares that with the current
        // getTime value; with rate 5 and lastRefreshTime 1000, a refresh is allowed once getTime
        // passes 1300.
        return lastRefreshTime + Global.AppSettings.IncidentsRefreshRate * 60 < CommonFunctions.getTime();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        StartRefreshing();
    }

    @Override
    public void onDetach() {
        // Removing the pending runnable keeps the timer from firing into a detached fragment.
        StopRefreshing();
        super.onDetach();
    }

    ////////////////////////////
    //Обработчик ответов
    ///////////////////////////

    @Override
    public void Answer(UUID uuidId, int questionType, final String answer, boolean success) {
        // Whatever thread calls Answer, parsing and view updates run on the main thread through
        // this handler.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // Any other question type, such as system log answers, is ignored.
                switch (questionType)
                {
                    case QuestionType.ANDRO_INCIDENT_LIST:
                        if (answer != null)
                        {
                            if (AnalyseFrame_IncidentsList(answer))
                            {
                                // Прорисуем точки со списками
                                fnCreateList();
                            }
                        }
                        // The spinner stops even when the answer is null or fails to load, so a
                        // failed refresh does not spin forever.
                        if (layMain!=null) {
                            layMain.setRefreshing(false);
                        }
                        break;
                    case QuestionType.ANDRO_UPDATE_INCIDENT:
                        // A successful update shows the spinner, requests the list again and shows
                        // a short toast; a null or rejected answer opens a blocking dialog
                        // instead.
                        if ((answer != null) && (AnalyseFrame_IncidentsUpdate("<d>"+ answer + "</d>")))
                        {
                            if (layMain!=null) {
                                layMain.setRefreshing(true);
                            }
                            prRefreshView();

                            ToastInfo(customResources.controlDataSuccessfullyUpdated);
                        } else {
                            ShowInfo(customResources.incidentDataUpdateError);
                        }
                        break;
                }
            }
        });


    }
    private void ToastInfo(String Info)
    {
        // After detach there is no activity, and the toast is silently skipped.
        Activity activity =  getActivity();
        if (activity != null) {
            Toast.makeText(activity.getBaseContext(), Info, Toast.LENGTH_SHORT).show();
        }
    }

    private void ShowInfo(String Info)
    {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            final Dialog dialogWindow;

            dialogWindow = new Dialog(activity);

            dialogWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogWindow.setContentView(R.layout.info);

            // Both touches outside and the back key are ignored, so the close button is the only
            // way out of the dialog.
            dialogWindow.setCanceledOnTouchOutside(false);
            dialogWindow.setCancelable(false);

            TextView tvInfo = (TextView) dialogWindow.findViewById(R.id.textViewText);
            tvInfo.setText(Info);

            // получим кнопку и установим ей обработчик закрытия
            Button btnClose = ((Button) dialogWindow.findViewById(R.id.buttonAddImage));
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogWindow.dismiss();
                }
            });
            dialogWindow.show();
        }
    }

    ///////////////////////////////////
    //Обработчик нажатий на кнопки инцидентов
    //////////////////////////////////
    private static class ActivityHandler extends Handler
    {
        /**
         * Holds only the callback, not the fragment, and forwards clicks to it.
         */
        private final ActivityHandlerCallbackInterface mCallback;
        public ActivityHandler(ActivityHandlerCallbackInterface aCallback)
        {
            mCallback = aCallback;
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Other message codes are ignored; msg.obj must be the incident's account name as a
            // String.
            if (msg.what == MessageType.BUTTON_CLICKED)
            {
                String accountName = (String) msg.obj;
                mCallback.OnReturnResult(accountName);
            }
        }
        ////////////////////////
        public interface ActivityHandlerCallbackInterface
        {
            void OnReturnResult(String AccountName);
        }
    }

    private void prSystemLog(int Type, String LogText)
    {
        // Each event is stored in the local log table and also queued to the server.
        Global.dataSource.systemLogInsert(Type, LogText);
        final Question question;
        question = QuestionFactory.CreateQuestionFrameSystemLog(Type, LogText);
        AddQuestionToBuffer(question, true);        //TODO: нужно ли вставлять в высокий приоритет
    }

    ///////////////////////////////////
    //Открытие формы редактирования инцидента
    //////////////////////////////////

    private void prOpenPointControl(String AccountName)
    {
        FragmentActivity activity  = getActivity();
        if (activity != null) {
            // The incident is looked up by account name in listIncidents and kept in
            // Global.ViewIncident, which onActivityResult later sends as the update.
            Global.ViewIncident = listIncidents.GetIncident(AccountName);
            prSystemLog(SystemLogEvents.MOBILE_INCIDENT_OPEN, getString(R.string.log_point)+Global.ViewIncident.getAccountName() + "<br>" +
                             getString(R.string.log_incydent)+Global.ViewIncident.Incident_Rodzaj + "<br>" +
                             getString(R.string.log_number)+Global.ViewIncident.Incident_Number);
            Intent nextActivity = new Intent(activity.getApplicationContext(), Incident.class);

            // The result returns to onActivityResult with UPDATE_INCIDENT as its request code.
            startActivityForResult(nextActivity, UPDATE_INCIDENT);
        }
    }
}
