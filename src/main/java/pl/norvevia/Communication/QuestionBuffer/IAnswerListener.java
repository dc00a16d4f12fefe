/*
 * Callback that receives a question's id, type, answer text and error flag.
 */
package pl.norvevia.Communication.QuestionBuffer;

import java.util.UUID;

public interface IAnswerListener {
    void Answer(UUID id, int type, String answer, boolean error);
}
