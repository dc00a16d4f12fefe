/*
 * Holds a message's id and text, both fixed at construction, and an acknowledge time, the only
 * field that changes later, through its setter.
 */
package pl.norvevia.Data;

import java.util.Date;

/**
 * A dispatcher message; a null acknowledge time means it is not confirmed yet.
 */
public class Message {
    private final int id;
    private final String contents;
    private Date acknowledgeTime;

    public Message(int id, String contents, Date acknowledgeTime) {
        this.id = id;
        this.contents = contents;
        this.acknowledgeTime = acknowledgeTime;
    }

    public int getId() {
        return id;
    }

    public String getContents() {
        return contents;
    }

    public Date getAcknowledgeTime() {
        return acknowledgeTime;
    }

    /**
     * Passing null marks the message as unconfirmed again.
     */
    public void setAcknowledgeTime(Date acknowledgeTime) {
        this.acknowledgeTime = acknowledgeTime;
    }
}
