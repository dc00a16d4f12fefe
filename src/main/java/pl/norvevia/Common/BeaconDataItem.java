package pl.norvevia.Common;

public class BeaconDataItem
{
    public String Id;
    public Long LastSeen;
    public double Distance;
    public Long LeaveTime;
    public Long ShowTime;
    public Long Battery;
    
    public BeaconDataItem() {
        this.LastSeen = 0L;
        this.Distance = 0.0;
        this.LeaveTime = 0L;
        this.ShowTime = 0L;
        this.Battery = 0L;
    }
    
    // A beacon counts as current if it was seen within the last 5 seconds.
    public boolean isCurrent() {
        return System.currentTimeMillis() / 1000L - this.LastSeen <= 5L;
    }
    
    public void prUpdate() {
        this.LastSeen = System.currentTimeMillis() / 1000L;
    }
}
