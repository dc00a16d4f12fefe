// Stand-in for the AltBeacon library's RangeNotifier: gets the beacons of a ranged region after every scan cycle.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
