/*
 * Tracks the beacons seen so far and turns them, together with nearby GPS points, into a list of
 * function buttons.
 */
package pl.norvevia.Common;

import java.util.ArrayList;

import pl.norvevia.Communication.MessageType;
import pl.norvevia.koios.koiosInspectionsPl.R;

public class BeaconDataManager
{
    public ArrayList<BeaconDataItem> beaconList;
    
    public BeaconDataManager() {
        this.beaconList = new ArrayList<BeaconDataItem>();
    }
    
    /**
     * Linear search by Id that returns the first match, or null if none.
     */
    public BeaconDataItem fnHasBeacon(final String id) {
        for (int i = 0; i < this.beaconList.size(); ++i) {
            if (this.beaconList.get(i).Id.equals(id)) {
                return this.beaconList.get(i);
            }
        }
        return null;
    }
    
    /**
     * Adds without checking for an existing Id, so calling this twice with one Id leaves two
     * items.
     */
    public BeaconDataItem prAddBeacon(final String id) {
        final BeaconDataItem item = new BeaconDataItem();
        item.Id = id;
        item.LastSeen = System.currentTimeMillis() / 1000L;
        this.beaconList.add(item);
        return item;
    }
    
    /**
     * Rebuilds the list from scratch: GPS point buttons come first when enabled, then one entry
     * per beacon in list order. A beacon mapped to a post id above 0 gets a beacon button carrying
     * BUTTON_BEACON_CLICKED. An unmapped beacon becomes an inactive grey UNKNOWN button only when
     * ShowUnknownBeacons is set; otherwise it is left out. Beacons are included whether or not
     * isCurrent holds.
     */
    public void GetBeaconAndLocationButtonList(final FunctionButtonList list) {
        list.clear();
        if (Global.AppSettings.ShowPointsNearby) {
            list.fnPopulateByPoints(Global.GPSPointList, ButtonType.GPS_POINT);
        }
        for (int i = 0; i < this.beaconList.size(); ++i) {
            final BeaconDataItem beaconDataItem = this.beaconList.get(i);
            final int idPost = Global.dataSource.get_id_posterunku_beacon(beaconDataItem.Id);
            if (idPost > 0) {
                list.fnAddPointButton(idPost, ButtonType.BEACON, MessageType.BUTTON_BEACON_CLICKED);
            }
            else if (Global.AppSettings.ShowUnknownBeacons) {
                final FunctionButton button = new FunctionButton("", "", "UNKNOWN: " + beaconDataItem.Id, false, R.color.button_grey_color, "");
                button.Type = ButtonType.UNKNOWN_BEACON;
                button.Active = false;
                list.add(button);
            }
        }
    }
}
