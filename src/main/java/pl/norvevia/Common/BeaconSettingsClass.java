package pl.norvevia.Common;

/**
 * Fixed scan settings; the periods are in milliseconds, matching the values the listener passes to
 * BeaconManager.
 */
public class BeaconSettingsClass {
    public final int BeaconScanPeriod = 1000;
    public final int BeaconScanPeriodBack = 1000;
    public final int BeaconDistance = 0;
    public final int BeaconTimeout = 5;
    /** Seconds a patrol beacon still counts as present after it was last seen. */
    public final int BeaconObjectMaxSeen = 5;
    public final String BeaconStartStr = "http://tags.example/";
}
