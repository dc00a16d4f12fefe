/*
 * Checks that a new PointControl takes its latitude from the static Global.LastGPSLocation only
 * while that fix is not flagged as mock, and reads 0 otherwise.
 */
package pl.norvevia.Common;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.norvevia.Common.PointControlsBuffer.PointControl;

/**
 * A new inspection takes the last fix only when it is approved; a mock fix leaves 0,0.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationApprovalTest {

    @Test
    public void onlyARealFixIsStampedOnAnInspection() {
        Location location = new Location("gps");
        location.setLatitude(52.2297);
        location.setLongitude(21.0122);
        Global.LastGPSLocation = location;
        assertEquals(52.2297, new PointControl().getLatitude(), 1e-9);

        // The same object is still held in Global.LastGPSLocation, so flagging it is enough to
        // change what the next PointControl reads.
        location.setMock(true);
        assertEquals(0, new PointControl().getLatitude(), 1e-9);
        // Cleared because the fix is static and would otherwise carry into later tests.
        Global.LastGPSLocation = null;
    }
}
