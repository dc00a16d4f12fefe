/*
 * Queues outgoing questions in insertion order under one reentrant lock, mirrors additions and
 * removals in the database, and notifies a listener when the queue or a question's state changes.
 * GetNextQuestion counts an attempt on the next due question but keeps it queued until
 * RemoveQuestion. UpdateNextSendTime, Delay, SetTimeout and SetError reschedule or mark a question
 * by id. Incident and inspection questions can be counted and fetched by index for display.
 */
package pl.norvevia.Communication.QuestionBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import pl.norvevia.Common.Global;
import pl.norvevia.Communication.QuestionType;
import pl.norvevia.Data.Const;
import pl.norvevia.koios.koiosInspectionsPl.db.DBQuestion;

public class QuestionBuffer {

    private final ReentrantLock locker = new ReentrantLock();
    private final ArrayList<Question> questionList;
    /**
     * Notified after adds, removals, timeouts and errors; it is called without a null check, so
     * the constructor needs a non-null one.
     */
    private IInformNumberOfIncidentInspection iInformNumberOfIncidentInspection;

    public QuestionBuffer(IInformNumberOfIncidentInspection iInformNumberOfIncidentInspection) {
        this.questionList = new ArrayList<>();
        this.iInformNumberOfIncidentInspection = iInformNumberOfIncidentInspection;
    }

    /**
     * Counts only incident-save, incident-update and control-result questions, the same three
     * types that GetIncidentInspection indexes.
     */
    public int CountIncidentInspection() {
        int result = 0;
        locker.lock();
        try {
            for (Question q : questionList) {
                if (q.getQuestionType() == QuestionType.ANDRO_INCIDENT_SAVE ||
                        q.getQuestionType() == QuestionType.ANDRO_UPDATE_INCIDENT ||
                        q.getQuestionType() == QuestionType.AddControlResult) {
                    result++;
                }
            }
        } finally {
            locker.unlock();
        }
        return result;
    }

    /**
     * Zero-based index among those three types only, in list order; for example, for [control
     * result, other, incident save], index 1 returns the incident save. Returns null when the
     * index is negative or past the last match.
     */
    public Question GetIncidentInspection(int num) {
        Question result = null;
        locker.lock();
        try {
            Iterator<Question> it = questionList.iterator();
            int i = 0;
            while (it.hasNext()) {
                Question q = it.next();
                if (q.getQuestionType() == QuestionType.ANDRO_INCIDENT_SAVE ||
                        q.getQuestionType() == QuestionType.ANDRO_UPDATE_INCIDENT ||
                        q.getQuestionType() == QuestionType.AddControlResult) {
                    if (i == num) {
                        result = q;
                        break;
                    }
                    i++;
                }
            }
        } finally {
            locker.unlock();
        }
        return result;
    }

    /**
     * Pass toDB false for questions read from the database to avoid inserting them again. The
     * listener is informed while the lock is still held.
     */
    public void AddQuestion(Question question, boolean toDB) {
        locker.lock();
        try {
            questionList.add(question);
            if (toDB) {
                Global.dataSource.QuestionsInsert(question);
            }
            iInformNumberOfIncidentInspection.Inform();
        } finally {
            locker.unlock();
        }
    }

    /**
     * True whenever anything is queued, even if nothing is due yet.
     */
    public boolean IsAnyQuestionToSend() {
        boolean result = false;
        locker.lock();
        try {
            result = !questionList.isEmpty();
        }
        finally
        {
            locker.unlock();
        }
        return result;
    }

    /**
     * Returns the first due question and counts an attempt on it, leaving it queued.
     */
    public Question GetNextQuestion() {
        Question result = null;
        locker.lock();
        try {
            // A pending question of type 521 takes priority and blocks the others until it is sent.
            for (Question q: questionList) {
                if (q.getQuestionType() == QuestionType.LoginWithoutKeyExchange) {
                    if (q.isToSend()) {
                        result = q;
                        result.send();
                        return result;
                    } else {
                        // The blocking question is not due yet, so nothing is returned even when
                        // others are due; they stay blocked until it is removed.
                        result = null;
                        return result;
                    }
                }
            }

            for (Question q: questionList) {
                if (q.isToSend()) {
                    result = q;
                    result.send();
                    break;
                }
            }
        } finally {
            locker.unlock();
        }
        return result;
    }

    public void RemoveQuestion(UUID id) {
        locker.lock();
        try {
            for (Question q : questionList) {
                if (q.getId().equals(id)) {
                    // Breaking right after remove stops the for-each before its iterator sees the
                    // changed list and throws ConcurrentModificationException.
                    questionList.remove(q);
                    Global.dataSource.QuestionsDelete(q.getId().toString());
                    iInformNumberOfIncidentInspection.Inform();
                    break;
                }
            }
        } finally {
            locker.unlock();
        }
    }

    public void UpdateNextSendTime(UUID id) {
        locker.lock();
        try {
            for (Question q : questionList) {
                if (q.getId().equals(id)) {
                    q.updateNextSendTime();
                    break;
                }
            }
        } finally {
            locker.unlock();
        }
    }

    /**
     * Makes every queued question due now with a zeroed attempt count.
     */
    public void ReturnConnection() {
        locker.lock();
        try {
            for (Question q: questionList) {
                q.sendNow();
            }
        }
        finally
        {
            locker.unlock();
        }
    }

    public void Delay(UUID id) {
        locker.lock();
        try {
            for (Question q : questionList) {
                if (q.getId().equals(id)) {
                    q.delay();
                    break;
                }
            }
        } finally {
            locker.unlock();
        }
    }

    /**
     * The listener is informed even when no question has this id.
     */
    public void SetTimeout(UUID id) {
        locker.lock();
        try {
            for (Question q : questionList) {
                if (q.getId().equals(id)) {
                    q.setState(Const.QuestionState.TIMEOUT);
                    break;
                }
            }
            iInformNumberOfIncidentInspection.Inform();
        } finally {
            locker.unlock();
        }
    }

    public void SetError(UUID id, String errorMessage) {
        locker.lock();
        try {
            for (Question q : questionList) {
                if (q.getId().equals(id)) {
                    q.setErrorMessage(errorMessage);
                    break;
                }
            }
            iInformNumberOfIncidentInspection.Inform();
        } finally {
            locker.unlock();
        }
    }

    /**
     * Only the in-memory list is emptied and the listener is not called; stored rows remain, so
     * RecreateFromDB restores them.
     */
    public void Clear() {
        locker.lock();
        try {
            questionList.clear();
        }
        finally {
            locker.unlock();
        }
    }

    /**
     * AddQuestion locks again inside this lock, which the reentrant lock allows. The listener is
     * informed once per restored question and once more at the end, even when the database is
     * empty.
     */
    public void RecreateFromDB() {
        if (Global.dataSource != null) {
            ArrayList<DBQuestion> dbQuestions = Global.dataSource.QuestionsGetAll();
            locker.lock();
            try {
                for (DBQuestion q : dbQuestions) {
                    this.AddQuestion(new Question(q), false);
                }
                iInformNumberOfIncidentInspection.Inform();
            } finally {
                locker.unlock();
            }
        }
    }

    /**
     * Carries no count, so the receiver has to read it from the buffer, for example through
     * CountIncidentInspection.
     */
    public interface IInformNumberOfIncidentInspection {
        void Inform();
    }

}
