// Stand-in for Baidu location's BDLocationListener: receives each location answer on the main thread.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
