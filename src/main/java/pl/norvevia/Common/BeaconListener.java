/*
 * Scans for Bluetooth beacons with the AltBeacon library and reports when each one appears or
 * disappears. Setup runs only while Global.AppSettings.BeaconOnMain is true, and registers four
 * beacon layouts. Monitoring covers every beacon; entering the region starts ranging. Each ranging
 * pass keys beacons by Bluetooth address in a shared BeaconDataManager, calls onBeaconEnter for
 * new ones, updates distance and battery for all, and hands each to PatrolMode. It then drops the
 * items that are no longer current, calling onBeaconLeave for each. Monitoring has an effect only
 * after setup has run, either in the constructor or later through bind.
 */
package pl.norvevia.Common;

import android.app.Notification;
import android.content.Context;
import android.os.RemoteException;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconListener {
    private final Context mContext;
    /**
     * Stays null when BeaconOnMain is false at setup; every public method then does nothing,
     * except bind, which retries setup.
     */
    private BeaconManager beaconManager = null;
    /**
     * Beacons seen so far, keyed by Bluetooth address; it persists across ranging passes, which is
     * how entries and exits are told apart.
     */
    private final BeaconDataManager oBeaconMgr = new BeaconDataManager();
    /**
     * Kept so that the range notifier is added only once, even though prStartBeaconRanging runs on
     * every region entry.
     */
    private RangeNotifier rangeNotifier = null;

    /**
     * Its matcher value is the same manufacturer code that the ranging callback checks to
     * recognise iNode beacons.
     */
    private static final String INODE_LAYOUT = "m:0-1=9294,i:2-2,p:3-3,d:4-5,d:6-7,d:8-8,d:9-9";
    private static final String APPLE_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    private int notifyIDForeground;
    private Notification notification;
    private final BeaconListener.BeaconListenerCallbackInterface mCallback;

    public interface BeaconListenerCallbackInterface {
        void onBeaconEnter (String beacon);
        void onBeaconLeave (String beacon);
    }

    public BeaconListener(Context context, BeaconListenerCallbackInterface cb, Notification notification, int notifyIDForeground) {
        mContext = context;
        mCallback = cb;
        this.notification = notification;
        this.notifyIDForeground = notifyIDForeground;

        // If BeaconOnMain is false here, beaconManager stays null until bind runs setup again.
        prInitBeacon();
    }

    private void prInitBeacon() {
        if (Global.AppSettings.BeaconOnMain) {
            beaconManager = BeaconManager.getInstanceForApplication(mContext);

            // The default parsers are cleared, so only the four layouts below are recognised.
            beaconManager.getBeaconParsers().clear();
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(INODE_LAYOUT)); //iNode
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25")); //Altbeacon
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v")); //eddystone
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(APPLE_LAYOUT)); //iBeacon

            // With a notification, scanning runs as a foreground service with scheduled scan jobs
            // turned off; without one, the library's default scheduling stays.
            if (notification != null) {
                beaconManager.enableForegroundServiceScanning(notification, notifyIDForeground);
                beaconManager.setEnableScheduledScanJobs(false);
            }
            // Both foreground and background scanning wait 1000 ms between scan cycles.
            beaconManager.setForegroundBetweenScanPeriod(1000L);
            beaconManager.setBackgroundBetweenScanPeriod(1000L);
        }
    }

    /**
     * The new values apply at once only if the manager exists; otherwise they are stored and used
     * by a later setup through bind.
     */
    public void setNotification(Notification notification, int id) {
        this.notification = notification;
        notifyIDForeground = id;

        if (beaconManager != null) {
            beaconManager.enableForegroundServiceScanning(notification, notifyIDForeground);
            beaconManager.setEnableScheduledScanJobs(false);
        }
    }

    public void prStartBeaconMonitoring() {
        if (beaconManager != null) {
            // Each call adds one more notifier. Only region entry acts, and it starts ranging in
            // that region; exits are found by the ranging pass instead.
            beaconManager.addMonitorNotifier(new MonitorNotifier() {
                @Override
                public void didEnterRegion(Region region) {
                    prStartBeaconRanging(region);
                }

                @Override
                public void didExitRegion(Region region) {
                }

                @Override
                public void didDetermineStateForRegion(int state, Region region) {

                }
            });

            // All identifiers are null, so the region matches any beacon.
            Region region = new Region("my-beacon-region", null, null, null);

            try {
                beaconManager.startMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                // The failure is only printed, so neither monitoring nor the ranging it would
                // start takes place.
                e.printStackTrace();
            }
        }
    }

    /**
     * The range notifier is registered on the first call only; every call starts ranging the
     * region.
     */
    public void prStartBeaconRanging(Region region) {
        if (beaconManager != null) {
            if (rangeNotifier == null) beaconManager.addRangeNotifier(rangeNotifier = new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                    BeaconDataItem item;
                    for (Beacon beacon : beacons) {
                        // An empty code means the beacon is not one of the four recognised kinds.
                        String code = "";

                        int manufacturer = beacon.getManufacturer();
                        int serviceUUId = beacon.getServiceUuid();

                        // Eddystone is matched by service UUID and frame type, AltBeacon by its
                        // beacon code; the others by manufacturer code. Any other beacon leaves
                        // code empty and is skipped.
                        if (serviceUUId == 0xfeaa && beacon.getBeaconTypeCode() == 0x10) { //eddystone
                            code = beacon.getBluetoothAddress();
                        } else if (manufacturer == 0x9294) { //iNode
                            code = beacon.getBluetoothAddress();
                        } else if (beacon.getBeaconTypeCode() == 0xbeac) { //altbeacon
                            code = beacon.getBluetoothAddress();
                        } else if (manufacturer == 0x4c) { //apple
                            code = beacon.getBluetoothAddress();
                        }

                        if (!code.isEmpty()) {
                            item = oBeaconMgr.fnHasBeacon(code);


                            // On a first sighting the item is added and onBeaconEnter fires once;
                            // on later sightings the distance is refreshed and prUpdate is called
                            // instead.
                            if (item == null) {
                                item = oBeaconMgr.prAddBeacon(code);

                                item.Distance = beacon.getDistance();
                                mCallback.onBeaconEnter(code);
                            } else {
                                item.Distance = beacon.getDistance();
                                item.prUpdate();
                            }
                            // The first data field is taken as the battery value. The iBeacon and
                            // Eddystone layouts declare no data fields, so those beacons get -1.
                            if (beacon.getDataFields().size() > 0) {
                                item.Battery = beacon.getDataFields().get(0);
                            } else {
                                item.Battery = -1L;
                            }
                            PatrolMode.beaconInRegion(item);
                        }
                    }//end for

                    // The loop walks backwards so that removing an item does not shift the items
                    // it has not yet visited.
                    for (int i = oBeaconMgr.beaconList.size() - 1; i >= 0; i--) {
                        item = oBeaconMgr.beaconList.get(i);
                        if (!item.isCurrent()) {
                            mCallback.onBeaconLeave(item.Id);
                            oBeaconMgr.beaconList.remove(item);
                        }
                    }

                    // This runs once per pass, after all enter and leave handling, even when no
                    // beacons were reported.
                    PatrolMode.beaconsOutRegion();
                }
            });

            try {
                // A null region falls back to one that matches every beacon.
                if (region == null) {
                    region = new Region("all-beacons-region", null, null, null);
                }
                beaconManager.startRangingBeacons(region);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the manager is null, setup is tried again; when BeaconOnMain is still false, nothing is
     * bound.
     */
    public void bind(BeaconConsumer activity){
        if(beaconManager != null){
            beaconManager.bind(activity);
        }else{
            prInitBeacon();
            if(beaconManager != null){
                beaconManager.bind(activity);
            }
        }
    }
}
