/*
 * App-wide static numbers, which are not final, and the QuestionState enum.
 */
package pl.norvevia.Data;

public class Const {

	public static int AppVersion = 1;

	public static int NotificationDbSync = 98765;
	public static enum QuestionState {
		ADD_TO_LIST,
		SENDING,
		TIMEOUT,
		ERROR
	}
}
