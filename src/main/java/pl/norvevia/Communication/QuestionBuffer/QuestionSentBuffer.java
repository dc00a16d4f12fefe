/*
 * Keeps the in-memory list of sent questions and mirrors it into the database through
 * Global.dataSource. It tells a listener through Inform when an added question is stored, when
 * expiry removes entries and after a reload. Every list access takes the same ReentrantLock, so
 * additions, lookups, expiry and clearing from different threads work on one consistent list.
 * RecreateFromDB appends stored rows at start-up. AddQuestion(Question) adds and persists new
 * ones, and RemoveOld drops day-old entries from both places.
 */
package pl.norvevia.Communication.QuestionBuffer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.TimeFunctions;
import pl.norvevia.koios.koiosInspectionsPl.db.DBQuestionSent;

public class QuestionSentBuffer {

	/**
	 * Callback that this buffer invokes while it still holds its lock, so a listener that reads
	 * Count or Get on the same thread re-enters the ReentrantLock instead of blocking.
	 */
	public interface IInformSentNumberOfIncidentInspection {
		public void Inform();
	}

	private IInformSentNumberOfIncidentInspection iInformSentNumberOfIncidentInspection;
	private final ArrayList<QuestionSent> questionList = new ArrayList<QuestionSent>();
	private final ReentrantLock locker = new ReentrantLock();
	/**
	 * Passed to every QuestionSent built from a Question so it can read the description and type
	 * string.
	 */
	private Context context;

	public QuestionSentBuffer(final IInformSentNumberOfIncidentInspection theInformSentNumberOfIncident,
			final Context theContext) {
		iInformSentNumberOfIncidentInspection = theInformSentNumberOfIncident;
		context = theContext;
	}

	public int Count() {
		locker.lock();
		try {
			return questionList.size();
		} finally {
			locker.unlock(); // zawsze
		}
	}

	/**
	 * Order under the lock is: add to the list, insert into the database, then Inform, so the
	 * listener already sees the new entry; rejected questions cause none of these.
	 */
	public void AddQuestion(final Question theQuestion) {
		locker.lock();
		try {

			// only questions meant for the sent buffer are saved to DB
			if (theQuestion.isQuestionSaveToSentBuffer()) {
				final QuestionSent questionSent = new QuestionSent(theQuestion, context);
				questionList.add(questionSent);
				Global.dataSource.QuestionSentInsert(questionSent);

				iInformSentNumberOfIncidentInspection.Inform();
			}
		} finally {
			locker.unlock(); // zawsze
		}
	}

	/**
	 * Appends to the list only, with no database insert and no Inform; RecreateFromDB uses it for
	 * rows that are already stored.
	 */
	public void AddQuestion(final QuestionSent questionSent) {
		locker.lock();
		try {
			questionList.add(questionSent);

		} finally {
			locker.unlock(); // zawsze
		}
	}

	/**
	 * An index at or past the size gives null instead of throwing, while a negative index still
	 * reaches ArrayList.get, which throws IndexOutOfBoundsException.
	 */
	public QuestionSent Get(int index) {
		locker.lock();
		try {
			if (questionList.size() > index) {
				return questionList.get(index);

			} else {
				return null;
			}
		} finally {
			locker.unlock(); // zawsze
		}
	}

	public void RemoveOld() {
		locker.lock();
		boolean needRefreshView = false;
		try {
			// remove questions older than one day
			for (final Iterator<QuestionSent> iterator = questionList.iterator(); iterator.hasNext(); ) {
				final QuestionSent question = iterator.next();
				// With times in seconds, 24*60*60 is 86400, so an entry stamped 1000 is removed
				// once the clock reads 87400 or more; the clock is read again for each entry.
				if (question.getTime() + 24 * 60 * 60 <= TimeFunctions.GetUnixNowTime()) {
					// Removing through the iterator keeps the loop valid while the list shrinks,
					// and the database row is deleted by the same UUID string.
					iterator.remove();
					Global.dataSource.QuestionSentDelete(question.getId().toString());
					needRefreshView = true;
				}
			}

			// Inform fires at most once per call, and only when at least one entry was removed.
			if (needRefreshView)
				iInformSentNumberOfIncidentInspection.Inform();

		} finally {
			locker.unlock(); // zawsze
		}
	}

	/**
	 * Empties only the in-memory list: database rows stay and no Inform is sent, so RecreateFromDB
	 * would bring them back.
	 */
	public void Clear() {
		locker.lock();
		try {
			questionList.clear();

		} finally {
			locker.unlock(); // zawsze
		}
	}

	/**
	 * Does nothing when Global.dataSource is null. The rows are read before the lock is taken, and
	 * each one goes through AddQuestion(QuestionSent), which re-enters the lock held here. Entries
	 * already in the list are not cleared first, so loaded rows are appended after them. Inform
	 * fires even when no rows were found.
	 */
	public void RecreateFromDB() {
		if (Global.dataSource != null) {
			final ArrayList<DBQuestionSent> listQuestionSentDB = Global.dataSource.QuestionSentGetAll();

			locker.lock();
			try {
				for (final DBQuestionSent questionSentDB : listQuestionSentDB) {
					final QuestionSent questionSent = new QuestionSent(questionSentDB);
					this.AddQuestion(questionSent);
				}

				iInformSentNumberOfIncidentInspection.Inform();

			} finally {
				locker.unlock(); // zawsze
			}
		}
	}

}
