// Stand-in for Baidu's location SDK: the listener that LocationClient hands its fixes to.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
