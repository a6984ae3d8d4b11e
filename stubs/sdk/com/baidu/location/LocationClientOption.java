// Stand-in for Baidu location's LocationClientOption: whether the city is looked up with the fix.
package com.baidu.location;

public class LocationClientOption {
    boolean mIsNeedAddress;

    public void setIsNeedAddress(boolean needAddress) {
        mIsNeedAddress = needAddress;
    }
}
