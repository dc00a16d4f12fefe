/*
 * Carries one row of sent items between the database code and the screens that list them. Each
 * field has a getter and a setter except id, which can only be set. type is kept as a String here,
 * unlike the int questionType of a pending question.
 */
package pl.norvevia.koios.koiosInspectionsPl.db;

/**
 * Row of the QuestionsSent table: a sent inspection or incident shown for a day.
 */
public class DBQuestionSent {
    /**
     * Set when a row is loaded; nothing here reads it back.
     */
    private int id;
    private String bufferId;
    private String type;
    private String text;
    private long time;

    public void setId(int id) {
        this.id = id;
    }

    public String getBufferId() {
        return bufferId;
    }

    public void setBufferId(String bufferId) {
        this.bufferId = bufferId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
