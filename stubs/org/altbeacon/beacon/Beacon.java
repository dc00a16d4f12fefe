// Stand-in for the AltBeacon library's Beacon: one beacon as a scan reports it, made with Beacon.Builder.
package org.altbeacon.beacon;

import java.util.ArrayList;
import java.util.List;

public class Beacon {
    private String mBluetoothAddress;
    private int mManufacturer;
    private int mServiceUuid = -1;
    private int mBeaconTypeCode;
    private int mRssi;
    private int mTxPower;
    private List<Long> mDataFields = new ArrayList<>();

    public String getBluetoothAddress() {
        return mBluetoothAddress;
    }

    public int getManufacturer() {
        return mManufacturer;
    }

    public int getServiceUuid() {
        return mServiceUuid;
    }

    public int getBeaconTypeCode() {
        return mBeaconTypeCode;
    }

    public List<Long> getDataFields() {
        return mDataFields;
    }

    /**
     * Metres, from the received signal and the beacon's calibrated power at one metre (free-space
     * path loss: ten times the distance costs 20 dB).
     */
    public double getDistance() {
        // The AltBeacon library computes this with its configured distance calculator, a fitted
        // model by default, so figures differ; here txPower -59 and rssi -79 give 10^(20/20) = 10
        // m.
        return Math.pow(10.0, (mTxPower - mRssi) / 20.0);
    }

    public static class Builder {
        private final Beacon mBeacon = new Beacon();

        public Builder setBluetoothAddress(String address) {
            mBeacon.mBluetoothAddress = address;
            return this;
        }

        public Builder setManufacturer(int manufacturer) {
            mBeacon.mManufacturer = manufacturer;
            return this;
        }

        public Builder setServiceUuid(int serviceUuid) {
            mBeacon.mServiceUuid = serviceUuid;
            return this;
        }

        public Builder setBeaconTypeCode(int beaconTypeCode) {
            mBeacon.mBeaconTypeCode = beaconTypeCode;
            return this;
        }

        public Builder setRssi(int rssi) {
            mBeacon.mRssi = rssi;
            return this;
        }

        public Builder setTxPower(int txPower) {
            mBeacon.mTxPower = txPower;
            return this;
        }

        public Builder setDataFields(List<Long> dataFields) {
            mBeacon.mDataFields = dataFields;
            return this;
        }

        public Beacon build() {
            return mBeacon;
        }
    }
}
