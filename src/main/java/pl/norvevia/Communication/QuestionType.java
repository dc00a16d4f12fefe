/*
 * Integer question codes carried in a frame's qt element, naming request kinds such as scheme,
 * message, incident, settings and sync operations.
 */
package pl.norvevia.Communication;

public class QuestionType {
    public final static int Error = 0;

    public final static int SchemeDetails = 505;

    public final static int AnyControlSchemes = 504;

    public final static int GetMessages = 512;
    public final static int SetMessageReaded = 552;
    public final static int AddControlResult = 551;

    public final static int KeyExchange = 520;
    public final static int LoginWithoutKeyExchange = 521;

    /**
     * Frame.Parse assigns XmlError when the XML cannot be read and succeeds only for positive
     * codes, so both Error and XmlError count as failure.
     */
    public final static int XmlError = -1;
    public final static int ErrorEmptyFrame = 950;

    public final static int ANDRO_UPDATE_INCIDENT = 604;
    public final static int ANDRO_SETTINGS = 606;
    public final static int ANDRO_PASS_REMINDER = 607;

    public final static int ANDRO_INCIDENT_STATUS = 599;
    public final static int ANDRO_INCIDENT_KINDS = 600;
    public final static int ANDRO_INCIDENT_LIST = 601;
    public final static int ANDRO_INCIDENT_SAVE = 602;

    public final static int ANDRO_EVENTS_LIST = 667;

    public final static int AndroDbSync = 666;
    public final static int AndroGetLastSyncDate = 665;

    public final static int ANDRO_REFRESH = 660;
    public final static int ANDRO_SYSTEM_LOG = 672;
}
