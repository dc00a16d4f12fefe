/*
 * Holds one request waiting to be sent to the server, its answer or error, and the listeners to be
 * told about the answer. It uses the same retry schedule and counter as KronosSignal.
 * QuestionBuffer picks due questions with isToSend and send, then reschedules them with
 * updateNextSendTime, delay or sendNow. InformAboutAnswer passes whatever answer and error are
 * currently set. Incident and inspection questions also provide a type name, a description and a
 * state text for display.
 */
package pl.norvevia.Communication.QuestionBuffer;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.PointControlsBuffer.IncidentData;
import pl.norvevia.Common.PointControlsBuffer.PointControl;
import pl.norvevia.Common.TimeFunctions;
import pl.norvevia.Communication.QuestionType;
import pl.norvevia.Data.Const;
import pl.norvevia.Data.UploadImage;
import pl.norvevia.koios.koiosInspectionsPl.R;
import pl.norvevia.koios.koiosInspectionsPl.db.DBQuestion;

public class Question implements Cloneable{

    private UUID id;

    private int questionType;
    /**
     * Images that belong to this question; allImagesSent checks their isSent flags.
     */
    public ArrayList<UploadImage> uploadImages;

    private String question;
    private String answer;

    private boolean error;
    private String errorMessage;

    private final ArrayList<IAnswerListener> listenerList;

    /**
     * Every constructor sets this to true; only setReadyToSend changes it.
     */
    private boolean readyToSend;

    /**
     * The database constructor leaves this at 0, so a restored question is due at once.
     */
    private long nextSendTime;
    /**
     * Attempt counter from 0 to 3, with the same send, delay and sendNow rules as KronosSignal.
     */
    private int tryToSend;

    /**
     * Display state read by getStateString; setErrorMessage switches it to ERROR.
     */
    private Const.QuestionState state;

    private long questionTime;

    /**
     * Defaults for new questions: a fresh random id, due now, no attempts, ADD_TO_LIST state and
     * the creation time.
     */
    private Question(){
        this.id = UUID.randomUUID();
        listenerList = new ArrayList<>();
        nextSendTime = TimeFunctions.GetUnixNowTime();
        tryToSend = 0;
        state = Const.QuestionState.ADD_TO_LIST;
        questionTime = TimeFunctions.GetUnixNowTime();
        readyToSend = true;
        uploadImages = new ArrayList<>();
    }

    /**
     * A null listener is not registered, so the question can still be sent with no one told about
     * the answer.
     */
    public Question(int questionType, String question, IAnswerListener answerListener) {
        this();
        this.questionType = questionType;
        this.question = question;
        nextSendTime = TimeFunctions.GetUnixNowTime();
        tryToSend = 0;
        state = Const.QuestionState.ADD_TO_LIST;
        readyToSend = true;
        uploadImages = new ArrayList<>();
        questionTime = TimeFunctions.GetUnixNowTime();
        if (answerListener != null){
            listenerList.add(answerListener);
        }
    }

    /**
     * Restores a stored question under its saved id and time. No listeners are attached, so
     * InformAboutAnswer on it reaches no one.
     */
    public Question(DBQuestion dbQuestion) {
        this.id = UUID.fromString(dbQuestion.getBufferId());
        this.questionType = dbQuestion.getQuestionType();
        this.question = dbQuestion.getQuestion();
        questionTime = dbQuestion.getQuestionTime();
        state = Const.QuestionState.ADD_TO_LIST;
        this.listenerList = new ArrayList<>();
        this.readyToSend = true;
        uploadImages = new ArrayList<>();
    }
    /**
     * Object.clone copies fields shallowly: the copy keeps the same id and shares the listener and
     * image lists. Because the class implements Cloneable, the null branch is not reached.
     */
    public Question cloneQuestion(){
        try {
            return (Question) clone();
        }
        catch (CloneNotSupportedException e){
            return null;
        }
    }

    /**
     * True for an empty image list.
     */
    public boolean allImagesSent() {
        for (UploadImage image:uploadImages) {
            if (!image.isSent)
                return false;
        }
        return true;
    }

    public boolean isReadyToSend() {
        return readyToSend;
    }

    public void setReadyToSend(boolean readyToSend) {
        this.readyToSend = readyToSend;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public int getQuestionType() {
        return questionType;
    }

    public void setQuestionType(int questionType) {
        this.questionType = questionType;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public boolean getError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Setting a message also moves the state to ERROR; the error flag is left as it is.
     */
    public void setErrorMessage(String errorMessage) {
        this.state = Const.QuestionState.ERROR;
        this.errorMessage = errorMessage;
    }

    /**
     * Returns false for exactly the three types that isQuestionSaveToSentBuffer accepts.
     */
    public boolean canRemoveQuestion(){
        return getQuestionType() != QuestionType.AddControlResult &&
                getQuestionType() != QuestionType.ANDRO_INCIDENT_SAVE &&
                getQuestionType() != QuestionType.ANDRO_UPDATE_INCIDENT;
    }

    /**
     * Passes the answer and error flag currently set, so they must be filled in before this call;
     * null entries are skipped.
     */
    public void InformAboutAnswer(){
        for (IAnswerListener listener :listenerList){
            if (listener != null){
                listener.Answer(id, questionType, answer, error);
            }
        }
    }

    public long getQuestionTime() {
        return questionTime;
    }

    public void setQuestionTime(long questionTime) {
        this.questionTime = questionTime;
    }

    public boolean isToSend() {
        return nextSendTime <= TimeFunctions.GetUnixNowTime();
    }

    /**
     * Same schedule as KronosSignal.delay: the counter is forced to 3 and the question is held
     * back for 60 units.
     */
    public void delay() {
        tryToSend = 3;
        nextSendTime = TimeFunctions.GetUnixNowTime() + 5 * 12;
    }

    /**
     * Wraps from 3 to 1 after a delay; otherwise adds one.
     */
    public void send() {
        if (tryToSend == 3)
            tryToSend = 1;
        else
            tryToSend++;
    }

    public void updateNextSendTime() {
        nextSendTime = TimeFunctions.GetUnixNowTime() + 5;
    }

    public int getTryToSend() {
        return tryToSend;
    }

    public boolean is3TimesToSend() {
        return tryToSend >= 3;
    }

    public void sendNow() {
        tryToSend = 0;
        nextSendTime = TimeFunctions.GetUnixNowTime();
    }

    public void setState(Const.QuestionState state) {
        this.state = state;
    }

    /**
     * Both incident types share one label; any other type gives an empty string.
     */
    public String getQuestionTypeString(Context context) {
        String result = "";

        switch (questionType) {
            case QuestionType.ANDRO_INCIDENT_SAVE:
                result = context.getResources().getString(R.string.incident);
                break;
            case QuestionType.ANDRO_UPDATE_INCIDENT:
                result = context.getResources().getString(R.string.incident);
                break;
            case QuestionType.AddControlResult:
                result = context.getResources().getString(R.string.inspection);
                break;
            default:
                break;
        }
        return result;
    }

    public boolean isQuestionSaveToSentBuffer() {
        return questionType  == QuestionType.AddControlResult ||
                questionType == QuestionType.ANDRO_INCIDENT_SAVE ||
                questionType == QuestionType.ANDRO_UPDATE_INCIDENT;
    }

    /**
     * Builds date and time on two lines from questionTime, scaled from seconds to milliseconds,
     * then a state code and the attempt count; for example, SENDING with two attempts ends in
     * "(S)[2]". A state outside the four listed drops the time as well, leaving just "[2]".
     */
    public String getStateString() {
        String result = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss", Locale.getDefault());
        result = dateFormat.format(getQuestionTime() * 1000) + "\n";

        switch (state) {
            case ADD_TO_LIST:
                result = result + "(TS)";
                break;
            case SENDING:
                result = result + "(S)";
                break;
            case TIMEOUT:
                result = result + "(T)";
                break;
            case ERROR:
                result = result + "(E)";
                break;
            default:
                result = "";
                break;
        }
        result = result + "[" + tryToSend + "]";
        return result;
    }

    /**
     * Incident and inspection payloads are stored without a root element, so the text is wrapped
     * in <d> before parsing. The ids read from it are turned into names, giving "post name (kind
     * name)". Any other type gives an empty string.
     */
    public String getDescription(Context context) {
        String result = "";
        PointControl pc;
        IncidentData incidentData;

        switch (this.questionType) {
            case QuestionType.ANDRO_INCIDENT_SAVE:
                incidentData = new IncidentData();
                incidentData.prLoadXml("<d>" + this.question + "</d>");
                result = Global.dataSource.get_posterunek_name(incidentData.getIdPosterunku()) +
                        " (" +
                        Global.dataSource.get_incydent_rodzaj_name(incidentData.getIdRodzaju()) +
                        ")";
                break;
            case QuestionType.ANDRO_UPDATE_INCIDENT:
                result = context.getResources().getString(R.string.update);
                break;
            case QuestionType.AddControlResult:
                pc = new PointControl();
                pc.prLoadFromXml("<d>" + this.question + "</d>");
                result = Global.dataSource.get_posterunek_name(pc.getIdPost()) +
                        " (" +
                        Global.dataSource.get_scheme_name(pc.getIdScheme()) +
                        ")";
                break;
            default:
                break;
        }
        return result;
    }

}
