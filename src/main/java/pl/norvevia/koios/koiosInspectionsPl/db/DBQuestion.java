/*
 * Holds one row for the database code to fill and read. Every column except id has a getter and a
 * setter; id can only be set, so callers never read it back through this class.
 */
package pl.norvevia.koios.koiosInspectionsPl.db;

/**
 * Row of the Questions table: a question waiting to be sent.
 */
public class DBQuestion {
    /**
     * Written through setId but never read here.
     */
    private int id;
    private String bufferId;
    private int questionType;
    private String question;
    private long questionTime;

    public void setId(int id) {
        this.id = id;
    }

    public String getBufferId() {
        return bufferId;
    }

    public void setBufferId(String bufferId) {
        this.bufferId = bufferId;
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

    public long getQuestionTime() {
        return questionTime;
    }

    public void setQuestionTime(long questionTime) {
        this.questionTime = questionTime;
    }
}
