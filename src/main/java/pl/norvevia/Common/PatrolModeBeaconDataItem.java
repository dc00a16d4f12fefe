/*
 * Tracks one beacon for patrol mode, holding its times as epoch seconds.
 */
package pl.norvevia.Common;

// dane beacona śledzonego w trybie patrolu
public class PatrolModeBeaconDataItem {
    public String Id;
    public Long LastSeen = 0L;
    public double Distance = 0;
    public Long LeaveTime = 0L;
    public Long ShowTime = 0L;
    public Long Battery = 0L;
    public boolean Sent = false;

    /**
     * With BeaconObjectMaxSeen 10 and LastSeen 1000, isCurrent is true through second 1010 and
     * false from 1011.
     */
    public boolean isCurrent() {
        long currentTimeInSec = System.currentTimeMillis() / 1000L;
        long diffInSec = currentTimeInSec - LastSeen;
        return diffInSec <= Global.BeaconSettings.BeaconObjectMaxSeen;
    }
    public void prUpdate() {
        long currentTimeInSec = System.currentTimeMillis() / 1000L;
        LastSeen = currentTimeInSec;
    }
}
