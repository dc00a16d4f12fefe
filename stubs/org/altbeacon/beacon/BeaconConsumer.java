// Stand-in for the AltBeacon library's BeaconConsumer: what binds to the BeaconManager and hears that scanning is ready.
package org.altbeacon.beacon;

public interface BeaconConsumer {
    void onBeaconServiceConnect();
}
