/*
 * Integer message codes naming button clicks, choices, list refreshes and communication results.
 */
package pl.norvevia.Communication;

public class MessageType {

    public final static int COMMUNICATION_FRAME_SENT = 10;
    public final static int BUTTON_EVENT_CLICKED = 11;
    public final static int BUTTON_PLANNED_CONTROL_CLICKED = 12;
    public final static int BUTTON_BEACON_CLICKED = 13;
    public final static int BUTTON_GPS_CLICKED = 14;
    public final static int BUTTON_SHOW_MAP = 15;
    public final static int TEMP_DATA_CHOICE = 16;
    public final static int NUMBER_OF_INCIDENTS_INSPECTIONS_TO_SEND = 17;


    /**
     * Values are unique across both groups, so one switch over a message code can tell any two
     * apart; 998 and 999 sit apart from the small codes.
     */
    public static final int COMMUNICATION_ERROR = 0;
    public final static int COMMUNICATION_ERROR_CHECK_CONFIG = 1;
    public final static int COMMUNICATION_ERROR_CHECK_PASSWORD = 2;
    public final static int COMMUNICATION_ERROR_OTHER_ERROR = 3;
    public static final int COMMUNICATION_SUCCESSFULL = 999;

    public final static int MESSAGE_LIST_REFRESHED = 7;
    public final static int CONTROL_LIST_REFRESHED = 9;
    public final static int BUTTON_CLICKED = 4;
    public final static int BUTTON_INSP_CLICKED = 6;
    public final static int SCHEME_CHOICE = 5;
    public static final int COMMUNICATION_TIMEOUT = 998;
}
