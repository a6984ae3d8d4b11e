// Stand-in for Baidu location: reports the device's last known location and its Geocoder city, or a failure.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private static Geocoder sGeocoder;
    private final Context mContext;
    private final List<BDLocationListener> mListeners = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private LocationClientOption mOption = new LocationClientOption();
    /** Counts start() and stop() calls, so an answer for an older start() is dropped. */
    private int mRun;

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    /** Looks the location up off the main thread and answers every listener on it once. */
    public void start() {
        final int run = ++mRun;
        final boolean needAddress = mOption.mIsNeedAddress;
        new Thread(() -> {
            final BDLocation location = locate(needAddress);
            mMainHandler.post(() -> {
                if (run == mRun) {
                    for (BDLocationListener listener : new ArrayList<>(mListeners)) {
                        listener.onReceiveLocation(location);
                    }
                }
            });
        }, "LocationClient").start();
    }

    public void stop() {
        mRun++;
    }

    /** The one Geocoder that every lookup asks; the device stand-in gives it its answers. */
    public static synchronized Geocoder getGeocoder(Context context) {
        if (sGeocoder == null) {
            sGeocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
        }
        return sGeocoder;
    }

    /**
     * Uses only the newest cached fix of the device's providers and never requests a new one, so a
     * device with none cached answers TypeCriteriaException, unlike Baidu's service, which works
     * out a current position.
     */
    private BDLocation locate(boolean needAddress) {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        try {
            for (String provider : manager.getProviders(false)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
        } catch (SecurityException e) {
            last = null;
        }
        if (last == null) {
            return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, null);
        }
        String city = null;
        try {
            List<Address> addresses = needAddress
                    ? getGeocoder(mContext).getFromLocation(last.getLatitude(), last.getLongitude(), 1) : null;
            if (addresses != null && !addresses.isEmpty()) {
                city = addresses.get(0).getLocality();
            }
        } catch (IOException e) {
            city = null;
        }
        // The coordinates are the device's own, not converted to Baidu's gcj02 or bd09ll systems.
        return new BDLocation(BDLocation.TypeNetWorkLocation, last.getLatitude(), last.getLongitude(), city);
    }
}
