/*
 * Shows the shared Global.messageBuffer as a bordered table, one row per message, and lets the
 * user confirm unread ones. The table is rebuilt from the buffer when the view is created, and
 * again whenever the handler registered with the communication service gets
 * MESSAGE_LIST_REFRESHED. Pressing confirm queues a SetMessageReaded question with this fragment
 * as its listener. Answer moves the reply to the main thread, where it is parsed, the read time is
 * written back into the buffer and the table is rebuilt.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Date;
import java.util.UUID;

import org.w3c.dom.NodeList;

import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.XmlDomParser;
import pl.norvevia.Communication.MessageType;
import pl.norvevia.Communication.QuestionBuffer.IAnswerListener;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionFactory;
import pl.norvevia.Communication.QuestionType;
import pl.norvevia.Data.Message;

public class FragmentMessages extends Fragment implements IAnswerListener {

    /**
     * The fragment itself, kept in a field so the anonymous click listener in RefreshMessages can
     * hand it to the question factory; inside that listener, this would mean the listener object.
     */
    private final IAnswerListener mListner = this;

    private Button btnGetMoreMessages;

    private LinearLayout layMessages;
    private LinearLayout layMessagesRows;

    @Override
    public void Answer(UUID taskID, int taskFunction, String answer, boolean result) {
        // The reply is posted to the main looper because the follow-up rebuilds views, which must
        // happen on the UI thread whatever thread calls Answer.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only SetMessageReaded answers are acted on; other task functions are dropped.
                // Wrapping the reply in a d element gives its sibling elements one shared root, so
                // it parses as a single document.
                if (taskFunction == QuestionType.SetMessageReaded){
                    // prepare answer in form of xml
                    AnalyseAndReactFrame_SetMessageReaded("<d>" + answer + "</d>");
                }
            }
        });
    }

    public FragmentMessages() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once per fragment: the communication service reports each answer of the messages
        // question (message 7) until Main clears its handlers.
        Global.communicationService.prSetEventHandler(new ActivityHandler(new ActivityHandler.ActivityHandlerCallbackInterface() {
            @Override
            public void OnRefreshMessages() {
                if (isAdded()) RefreshMessages();
            }
        }));
    }

    /**
     * Rebuilds the whole table from the buffer, and removing all rows first means repeated calls
     * never duplicate rows. With messages A (unread) and B (acknowledged) the result is: a line,
     * row 1 with a confirm button, a line, row 2 greyed with the confirmed label, and a closing
     * line.
     */
    private void RefreshMessages(){
        // clear
        layMessagesRows.removeAllViews();

        // show messages in table
        Message message;
        for(int i=0; i<Global.messageBuffer.Count(); i++){
            message = Global.messageBuffer.Get(i);

            // add horizontal line
            AddHorizontalLine(layMessagesRows);

            // add linear layout which will be used as a rows of question list
            LinearLayout multiLayout = new LinearLayout(getContext());
            // Inside the row the cells have width 0, so weights 0.1, 0.65 and 0.25 split what the
            // four 1 px separators leave. On a 1000 px row that is 996 px, giving cells of about
            // 100, 647 and 249 px.
            multiLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            multiLayout.setOrientation(LinearLayout.HORIZONTAL);
            multiLayout.setBaselineAligned(false);
            layMessagesRows.addView(multiLayout);

            // add vertical line
            AddVerticalLine(multiLayout);

            // ordinal number
            TextView txtNr = new TextView(getContext());
            txtNr.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.1f));
            if (message.getAcknowledgeTime() != null){
                txtNr.setTextColor(getResources().getColor(R.color.text_grey_color));
            }
            // Numbering is 1-based by position in the buffer, not by message id.
            txtNr.setText(String.valueOf(i+1));
            multiLayout.addView(txtNr);

            // add vertical line
            AddVerticalLine(multiLayout);

            // contents
            TextView txtContents = new TextView(getContext());
            txtContents.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.65f));
            if (message.getAcknowledgeTime() != null){
                txtContents.setTextColor(getResources().getColor(R.color.text_grey_color));
            }
            txtContents.setText(message.getContents());
            multiLayout.addView(txtContents);

            // add vertical line
            AddVerticalLine(multiLayout);

            if (message.getAcknowledgeTime() == null){
                Button btnConfirm = new Button(getContext());
                // The message id doubles as the button's view id, so the click handler can tell
                // which message to confirm from v.getId() alone.
                btnConfirm.setId(message.getId());
                btnConfirm.setText(getResources().getString(R.string.Main_BtnConfirmMessage));
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // send info to server
                        Question question = QuestionFactory.CreateQuestionFrameSetMessageReaded(v.getId(), new Date(), mListner);
                        // The question is queued only when a connection exists; otherwise the
                        // click has no effect and the row keeps its button.
                        if (Global.HasConnection()){
                            AddQuestionToBuffer(question, true);
                        }
                    }
                });
                btnConfirm.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.25f));
                multiLayout.addView(btnConfirm);
            } else{
                TextView txtConfirmed = new TextView(getContext());
                txtConfirmed.setText(getResources().getString(R.string.Main_Messages_Confirmed));
                txtConfirmed.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.25f));
                txtConfirmed.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                txtConfirmed.setTextColor(getResources().getColor(R.color.text_grey_color));
                multiLayout.addView(txtConfirmed);
            }

            // add vertical line
            AddVerticalLine(multiLayout);
        }

        // add horizontal line
        if(Global.messageBuffer.Count() > 0){
            // The closing line is drawn only when there is at least one row, so an empty buffer
            // leaves the table empty.
            AddHorizontalLine(layMessagesRows);
        }
    }

    private void AddQuestionToBuffer(Question q, boolean isFast){
        if(q!=null){
            Global.communicationService.AddQuestion(q, isFast);
        }
    }

    private void AddHorizontalLine(LinearLayout lay){
        View horizontalLine = new View(getContext());
        horizontalLine.setBackgroundColor(Color.BLACK);
        lay.addView(horizontalLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    private void AddVerticalLine(LinearLayout lay){
        View verticalLine = new View(getContext());
        verticalLine.setBackgroundColor(Color.BLACK);
        lay.addView(verticalLine, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    /**
     * Reads the root's children named Result, idMessage and readedTime, matched in any letter
     * case, and ignores other children. For example, Result True, idMessage 5 and an empty
     * readedTime give a positive answer for message 5 with a null read time. Only a positive
     * answer changes the buffer.
     */
    private void AnalyseAndReactFrame_SetMessageReaded(String frame){
        boolean isPositiveAnswer = false;
        int idMessage = -1;
        Date messageReadedTime = null;

        XmlDomParser xmlParser;
        NodeList xmlNodes;
        if(frame.length()>0){
            xmlParser = new XmlDomParser("");
            try{
                // set xml from string
                if (xmlParser.ReadFromString(frame)){
                    // get list of all elements
                    xmlNodes = xmlParser.getXmlDoc().getDocumentElement().getChildNodes();
                    if (xmlNodes != null){
                        for(int i=0;i<xmlNodes.getLength();i++){
                            if (xmlNodes.item(i).getNodeName().equalsIgnoreCase("Result")){
                                if(xmlNodes.item(i).getTextContent().equalsIgnoreCase("True")){
                                    isPositiveAnswer = true;
                                }
                            } else if (xmlNodes.item(i).getNodeName().equalsIgnoreCase("idMessage")){
                                idMessage = Integer.parseInt(xmlNodes.item(i).getTextContent());
                            } else if (xmlNodes.item(i).getNodeName().equalsIgnoreCase("readedTime")){
                                String stringMessageReadedTime = xmlNodes.item(i).getTextContent();
                                // An empty readedTime becomes null; any other text must match
                                // Global.dateTimeFormat, and a parse failure ends the loop through
                                // the catch below.
                                messageReadedTime = stringMessageReadedTime.length() == 0 ? null : Global.dateTimeFormat.parse(stringMessageReadedTime);
                            }
                        }
                    }
                }
            }catch (Exception ex){
                // errors keep the values read so far
            }

        }

        if (isPositiveAnswer){
            // set acknowledge (confirm message readed) in global messages buffer and refresh messages list
            Message message = Global.messageBuffer.GetById(idMessage);
            // The parsed time replaces the stored one. A null time clears it, so after the rebuild
            // the row shows its confirm button again.
            message.setAcknowledgeTime(messageReadedTime);
            Global.messageBuffer.AddOrUpdate(message);
            // refresh messages list while the page is attached; it is rebuilt from the buffer when
            // it comes back
            if (isAdded()) RefreshMessages();
        }
    }


    /**
     * Being a static nested class, it holds no implicit reference to the fragment; it reaches the
     * fragment only through what the callback captures.
     */
    private static class ActivityHandler extends Handler {
        public interface ActivityHandlerCallbackInterface {
            void OnRefreshMessages();
        }

        private final FragmentMessages.ActivityHandler.ActivityHandlerCallbackInterface mCallback;

        public ActivityHandler(FragmentMessages.ActivityHandler.ActivityHandlerCallbackInterface callback) {
            mCallback = callback;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            if (msg.what == MessageType.MESSAGE_LIST_REFRESHED) {
                // refresh messages list
                mCallback.OnRefreshMessages();
                // For this message type, msg.obj must be an Integer count of new messages, or the
                // cast fails. The list is refreshed first; the sound plays only for a count above
                // zero.
                int newMessagesCount = (int)msg.obj;
                if (newMessagesCount > 0){
                    // play sound
                    CommonFunctions.PlayNotificationSound();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_messages, container, false);

        btnGetMoreMessages = (Button)view.findViewById(R.id.btnGetMoreMessages);
        layMessages = (LinearLayout) view.findViewById(R.id.layMessages);
        layMessagesRows = (LinearLayout) view.findViewById(R.id.layMessagesRows);

        btnGetMoreMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        TextView fragmentCaption = (TextView) view.findViewById(R.id.fragmentCaption);
        // An empty style string keeps the layout's caption colours; a non-empty one must be in a
        // format Color.parseColor accepts, or it throws.
        if (!Global.styles.mobileColor.equals("")){
            fragmentCaption.setBackgroundColor(Color.parseColor(Global.styles.mobileColor));
        }
        if (!Global.styles.mobileTextColor.equals("")){
            fragmentCaption.setTextColor(Color.parseColor(Global.styles.mobileTextColor));
        }
        // The messages that came before the page was shown
        RefreshMessages();

        return view;
    }
}
