// Stand-in for the AltBeacon library's BeaconManager: binds consumers, keeps parsers, regions and notifiers; the radio's part is deliverScan.
package org.altbeacon.beacon;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {
    private static BeaconManager sInstance;

    private final Context mContext;
    private final List<BeaconParser> mParsers = new CopyOnWriteArrayList<>();
    private final List<BeaconConsumer> mConsumers = new CopyOnWriteArrayList<>();
    private final List<RangeNotifier> mRangeNotifiers = new CopyOnWriteArrayList<>();
    private final List<MonitorNotifier> mMonitorNotifiers = new CopyOnWriteArrayList<>();
    private final List<Region> mRangedRegions = new CopyOnWriteArrayList<>();
    private final List<Region> mMonitoredRegions = new CopyOnWriteArrayList<>();
    private final List<Region> mRegionsInside = new CopyOnWriteArrayList<>();
    private Notification mForegroundNotification;
    private int mForegroundNotificationId;
    private boolean mScheduledScanJobs = true;
    private long mForegroundBetweenScanPeriod;
    private long mBackgroundBetweenScanPeriod;

    private BeaconManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (sInstance == null) {
            sInstance = new BeaconManager(context);
        }
        return sInstance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return mParsers;
    }

    public void enableForegroundServiceScanning(Notification notification, int notificationId) {
        mForegroundNotification = notification;
        mForegroundNotificationId = notificationId;
    }

    public void setEnableScheduledScanJobs(boolean enabled) {
        mScheduledScanJobs = enabled;
    }

    public void setForegroundBetweenScanPeriod(long millis) {
        mForegroundBetweenScanPeriod = millis;
    }

    public void setBackgroundBetweenScanPeriod(long millis) {
        mBackgroundBetweenScanPeriod = millis;
    }

    /**
     * The scanning service connects on the main looper; binding a consumer that is already bound
     * changes nothing.
     */
    public void bind(final BeaconConsumer consumer) {
        if (mConsumers.contains(consumer)) {
            return;
        }
        mConsumers.add(consumer);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mConsumers.contains(consumer)) {
                    consumer.onBeaconServiceConnect();
                }
            }
        });
    }

    /**
     * With the last consumer gone the scanning service stops, and with it ranging and monitoring.
     */
    public void unbind(BeaconConsumer consumer) {
        mConsumers.remove(consumer);
        if (mConsumers.isEmpty()) {
            mRangedRegions.clear();
            mMonitoredRegions.clear();
            mRegionsInside.clear();
        }
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        mRangeNotifiers.add(notifier);
    }

    public boolean removeRangeNotifier(RangeNotifier notifier) {
        return mRangeNotifiers.remove(notifier);
    }

    public void addMonitorNotifier(MonitorNotifier notifier) {
        mMonitorNotifiers.add(notifier);
    }

    public void startRangingBeacons(Region region) {
        if (!mRangedRegions.contains(region)) {
            mRangedRegions.add(region);
        }
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        if (!mMonitoredRegions.contains(region)) {
            mMonitoredRegions.add(region);
        }
    }

    /**
     * The radio's part: hands in the beacons seen in one scan cycle, on the caller's thread. While
     * a consumer is bound, every range notifier gets the beacons of every ranged region (also an
     * empty cycle), and the monitor notifiers hear of each monitored region that gains its first
     * beacon or loses its last one. Regions here hold every beacon.
     */
    public void deliverScan(Collection<Beacon> beacons) {
        if (mConsumers.isEmpty()) {
            return;
        }
        for (Region region : mMonitoredRegions) {
            boolean inside = !beacons.isEmpty();
            if (inside == mRegionsInside.contains(region)) {
                continue;
            }
            if (inside) {
                mRegionsInside.add(region);
            } else {
                mRegionsInside.remove(region);
            }
            for (MonitorNotifier notifier : mMonitorNotifiers) {
                if (inside) {
                    notifier.didEnterRegion(region);
                } else {
                    notifier.didExitRegion(region);
                }
                notifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
            }
        }
        for (Region region : mRangedRegions) {
            for (RangeNotifier notifier : mRangeNotifiers) {
                notifier.didRangeBeaconsInRegion(new ArrayList<>(beacons), region);
            }
        }
    }
}
