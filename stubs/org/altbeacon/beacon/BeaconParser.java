// Stand-in for the AltBeacon library's BeaconParser: keeps the beacon layout it is given (no radio frames are parsed here).
package org.altbeacon.beacon;

public class BeaconParser {
    private String mLayout;

    public BeaconParser setBeaconLayout(String layout) {
        mLayout = layout;
        return this;
    }
}
