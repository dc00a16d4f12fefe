/*
 * Integer codes for system log events raised by the mobile app: login and logout, then the steps
 * of the inspection and incident lifecycles, with zero used for errors.
 */
package pl.norvevia.Common;

/**
 * SystemLog event codes
 *
 */
public class SystemLogEvents {
    public static final int MOBILE_LOGIN = 500;
    public static final int MOBILE_LOGOUT = 600;
    public static final int MOBILE_INSPECTION_NEW = 501;
    public static final int MOBILE_INSPECTION_CANCELED = 502;
    public static final int MOBILE_INSPECTION_OPEN = 503;
    public static final int MOBILE_INSPECTION_SAVE = 504;
    public static final int MOBILE_INSPECTION_CONFIRMED = 505;
    public static final int MOBILE_INSPECTION_SAVE_TEMP = 506;

    public static final int MOBILE_ERROR = 0;

    /**
     * The inspection codes are 501 to 506 plus 509, while the incident codes use 507, 508 and 511
     * to 515, so the two sets interleave.
     */
    public static final int MOBILE_INSPECTION_RESTORED = 509;

    public static final int MOBILE_INCIDENT_SAVE_TEMP = 507;
    public static final int MOBILE_INCIDENT_RESTORED = 508;
    public static final int MOBILE_INCIDENT_NEW = 511;
    public static final int MOBILE_INCIDENT_CANCELED = 512;
    public static final int MOBILE_INCIDENT_OPEN = 513;
    public static final int MOBILE_INCIDENT_SAVE = 514;
    public static final int MOBILE_INCIDENT_CONFIRMED = 515;
}
