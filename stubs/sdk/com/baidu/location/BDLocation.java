// Stand-in for Baidu location's BDLocation: a position with its city, or a failure with no city.
package com.baidu.location;

public class BDLocation {
    /** A fix from the device's last known location. */
    public static final int TypeNetWorkLocation = 161;
    /** No location could be found. */
    public static final int TypeCriteriaException = 62;

    private final int mLocType;
    private final double mLatitude;
    private final double mLongitude;
    private final String mCity;

    BDLocation(int locType, double latitude, double longitude, String city) {
        mLocType = locType;
        mLatitude = latitude;
        mLongitude = longitude;
        mCity = city;
    }

    public int getLocType() {
        return mLocType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getCity() {
        return mCity;
    }
}
