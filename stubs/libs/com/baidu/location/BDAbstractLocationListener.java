// Stand-in for the Baidu location SDK (BaiduLBS_Android / com.baidu.lbsyun:BaiduMapSDK_Location), written from its
// callers in this project: only the members they use. Receives the results of a LocationClient on the main thread.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
