/*
 * Shows the event book for the current user's post as a list of buttons. A repeating timer and the
 * swipe gesture both queue an event-list question to the shared communication service. The reply
 * comes back through Answer, which posts its work to the main looper. There the text is wrapped in
 * a root element, parsed into EventList and turned into the list's adapter. The timer runs from
 * onAttach until onDetach, and a row tap reaches ActivityHandler, which routes message 11 to
 * prOpenEvent.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.UUID;

import pl.norvevia.Common.FunctionButtonList;
import pl.norvevia.Common.Global;
import pl.norvevia.Communication.MessageType;
import pl.norvevia.Communication.QuestionBuffer.IAnswerListener;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionFactory;
import pl.norvevia.Communication.QuestionType;
import pl.norvevia.Data.EventBookEntries;

public class FragmentEventBook extends Fragment implements IAnswerListener {

    private LinearLayout layActions;
    private TextView txtHeaderEvB;
    private SwipeRefreshLayout layMainEvents;
    private ListView layEvents;
    private FloatingActionButton fabAddEvent;
    private TextView txtNoEvents;
    /**
     * Holds the parsed events for the fragment's lifetime. Each successful answer reloads it
     * through prLoadXml, and fnCreateList then rebuilds the list from it.
     */
    private final EventBookEntries EventList= new EventBookEntries();;

    /**
     * Bound to the thread that creates the fragment. StartRefreshing and StopRefreshing post and
     * remove the same runnable, so removing it in onDetach ends the whole chain.
     */
    private final Handler refreshTimer = new Handler();
    private final Runnable refreshTimerRunnable = new Runnable() {

        @Override
        public void run() {
            // Without a connection no question is queued, but the runnable still re-posts itself
            // below, so polling carries on and works again once the connection is back.
            if (Global.HasConnection()) {
                if (layMainEvents != null) {
                    layMainEvents.setRefreshing(true);
                }
                prRefreshView(true);
            }
            // The re-post sits outside the connection check to keep the loop alive. Only
            // removeCallbacks in StopRefreshing ends it.
            refreshTimer.postDelayed(this, Global.EventsRefreshTime);
        }
    };

    /**
     * Given to each ButtonAdapter. A message with what 11 and a String obj is forwarded to
     * prOpenEvent with that id.
     */
    private final ActivityHandler MessageInfo = new ActivityHandler(new ActivityHandler.ActivityHandlerCallbackInterface() {
        @Override
        public void OnOpenEvent(String id) {
            prOpenEvent(id);
        }
    });
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fragment_event_book, container, false);
        layActions = view.findViewById(R.id.layActions);
        txtNoEvents = view.findViewById(R.id.txtNoEvents);
        txtHeaderEvB = view.findViewById(R.id.txtHeaderEvB);
        layEvents = view.findViewById(R.id.layEvents);
        layMainEvents = view.findViewById(R.id.layMainEvents);
        layEvents.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean scrollEnabled;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int i1, int i2) {
                // Offset of the first visible row's top edge. It is 0 when the list is empty, so
                // an empty list still counts as scrolled to the top.
                int topRowVerticalPosition =
                        (layEvents == null || layEvents.getChildCount() == 0) ? 0 : layEvents.getChildAt(0).getTop();

                // Pull-to-refresh is allowed only when the first row is fully in view. For
                // example, firstVisibleItem 0 with a top of -12 gives false, so a downward swipe
                // scrolls the list instead of refreshing.
                boolean enable = (firstVisibleItem == 0 && topRowVerticalPosition >= 0);

                // scrollEnabled caches the last applied value, so setEnabled runs only when the
                // state flips. It starts false, so the first onScroll at the top enables the
                // layout.
                if ((layMainEvents != null) && (scrollEnabled != enable)) {
                    layMainEvents.setEnabled(enable);
                    scrollEnabled = enable;
                }
            }
        });
        layMainEvents.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                prRefreshView(true);
            }
        });
        fabAddEvent = view.findViewById(R.id.fabAddEvent);
        fabAddEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        //ustaw kolory
        if (!Global.styles.mobileColor.equals("")) {
            txtHeaderEvB.setBackgroundColor(Color.parseColor(Global.styles.mobileColor));
        }
        if (!Global.styles.mobileTextColor.equals("")) {
            txtHeaderEvB.setTextColor(Color.parseColor(Global.styles.mobileTextColor));
        }
        // Initial request made when the view is built. The refresh flag is not read by
        // prRefreshView, so this behaves the same as a swipe.
        prRefreshView(false);
        return view;
    }

    private void prRefreshView(boolean refresh) {
        //refresh data
        if (Global.User.idPosterunku > 0) {
            AddQuestionToBuffer(QuestionFactory.CreateQuestionFrameEventList(this, Global.User.idPosterunku));
        } else if (layMainEvents != null) {
            // No post, no question: no answer comes to stop the spinner
            layMainEvents.setRefreshing(false);
        }
    }

    private void AddQuestionToBuffer(Question question) {
        // A null question from the factory is dropped. The false flag is passed through to the
        // service unchanged.
        if (question != null) Global.communicationService.AddQuestion(question, false);
    }

    private void fnCreateList() {
        // Answers can land after the fragment is detached; isAdded keeps the adapter from being
        // set on a view no longer shown.
        if (isAdded()) {
            FunctionButtonList lista = EventList.GetButtonList();
            ButtonAdapter adapter = new ButtonAdapter(lista, MessageInfo, false/*withImages*/);
            layEvents.setAdapter(adapter);
            if (lista.size() > 0) {
                layEvents.setVisibility(View.VISIBLE);
                txtNoEvents.setVisibility(View.GONE);
            } else {
                layEvents.setVisibility(View.GONE);
                txtNoEvents.setVisibility(View.VISIBLE);
            }
        }

    }

    private boolean AnalyseFrame_EventsList(String data) {
        // The answer is a run of elements with no single root, so it is wrapped in <d> before
        // parsing. For example "<e/><e/>" becomes "<d><e/><e/></d>".
        String xmlData = "<d>" + data + "</d>";
        return EventList.prLoadXml(xmlData);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Polling starts here, which is before onCreateView, so the runnable checks layMainEvents
        // for null.
        StartRefreshing();
    }

    @Override
    public void onDetach() {
        StopRefreshing();
        super.onDetach();
    }

    private void StartRefreshing() {
        refreshTimer.postDelayed(refreshTimerRunnable, 0);
    }

    private void StopRefreshing() {
        refreshTimer.removeCallbacks(refreshTimerRunnable);
    }

    @Override
    public void Answer(UUID questionGUID, int questionType, String data, boolean needConfirm) {

        final int _questionType = questionType;
        final String answer = data;

        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                // event list answer
                if (_questionType == QuestionType.ANDRO_EVENTS_LIST) {
                    if ((answer != null) && AnalyseFrame_EventsList(answer)) {
                        fnCreateList();
                    } else {
                        layEvents.setVisibility(View.GONE);
                        txtNoEvents.setVisibility(View.VISIBLE);
                    }
                    // Stops the spinner started by the timer or the swipe, whatever the outcome of
                    // the parse.
                    if (layMainEvents != null) layMainEvents.setRefreshing(false);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    private void prOpenEvent(String id)
    {
    };


    /**
     * Static, so it holds no implicit reference to the fragment and reaches it only through the
     * callback given to the constructor.
     */
    private static class ActivityHandler extends Handler {
        private final ActivityHandlerCallbackInterface mCallback;


        ActivityHandler(ActivityHandlerCallbackInterface callback) {
            mCallback = callback;
        }

        interface ActivityHandlerCallbackInterface {
            void OnOpenEvent(String id);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MessageType.BUTTON_EVENT_CLICKED)
            {
                String id = (String)msg.obj;
                mCallback.OnOpenEvent(id);
            }
        }
    }
}
