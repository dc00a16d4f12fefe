/*
 * Holds one entry of the sent-question buffer: a UUID, a creation time from
 * TimeFunctions.GetUnixNowTime, a text and a type string. It is built either from a live Question,
 * copying its id and reading its description and type string through the given Context, or from a
 * stored DBQuestionSent row, restoring its id, text, time and type.
 */
package pl.norvevia.Communication.QuestionBuffer;

import android.content.Context;

import java.util.UUID;

import pl.norvevia.Common.TimeFunctions;
import pl.norvevia.koios.koiosInspectionsPl.db.DBQuestionSent;

public class QuestionSent {

	private UUID id;
	private long time;
	private String text;
	private String type;

	/**
	 * Private, so only this class could build a blank entry: a random id, empty text and type, and
	 * the current time.
	 */
	private QuestionSent() {
		super();
		id = UUID.randomUUID();
		text = "";
		type = "";
		time = TimeFunctions.GetUnixNowTime();
	}

	public QuestionSent(Question q, Context theContext) {
		super();
		id = q.getId();
		text = q.getDescription(theContext);
		type = q.getQuestionTypeString(theContext);
		time = TimeFunctions.GetUnixNowTime();
	}

	public QuestionSent(DBQuestionSent questionSent) {
		// The stored buffer id must be a UUID string, because UUID.fromString throws
		// IllegalArgumentException on anything else.
		id = UUID.fromString(questionSent.getBufferId());
		text = questionSent.getText();
		time = questionSent.getTime();
		type = questionSent.getType();
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public long getTime() {
		return time;
	}

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}

}
