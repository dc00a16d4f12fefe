package pl.norvevia.Common;

/**
 * This class is a container of all constants used by Global Receiver
 *
 */
public class ReceiverConst
{
    /**
     *  Handling GPS refresh signal messages
     */
    public  static String GPS_REFRESH = "GPS_REFRESH";
}
