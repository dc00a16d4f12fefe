// Stand-in for the AltBeacon library's Region: a named region; the app only makes regions without identifiers, which hold every beacon.
package org.altbeacon.beacon;

public class Region {
    private final String mUniqueId;

    public Region(String uniqueId, Object id1, Object id2, Object id3) {
        mUniqueId = uniqueId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Region && ((Region) o).mUniqueId.equals(mUniqueId);
    }

    @Override
    public int hashCode() {
        return mUniqueId.hashCode();
    }
}
