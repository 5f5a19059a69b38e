/*
 * Receives each result from the Baidu client that LinBaiduGPSManager registers it with. A null
 * result only logs and shows a toast. A GPS or network fix is copied into LinUserInfo, persisted
 * with store(), and then reported through the manager's callbackOK if one is set. Results of any
 * other type are dropped without notice.
 */
package com.lorberia.Lin.gps;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.tool.LinLog;
import com.lorberia.Lin.tool.LinToast;

/**
 * 定位回调
 */
class MyLocationListener implements BDLocationListener {

	public MyLocationListener() {}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location == null)
		{
			LinLog.log("gps", "located failed, please reloacate");
			LinToast.getInstance().show("定位失败，请重新定位");
		}else{
			// GPS或网络定位结果
			if(location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation)
			{
	            double longitude = location.getLongitude();    //获取经度
	            double latitude = location.getLatitude();    //获取纬度
	            LinUserInfo.getInstance().setLongitude(longitude);
	            LinUserInfo.getInstance().setLatitude(latitude);
	            LinLog.log("activity","LinBaiduGPSManager onReceiveLocation");
	            // store() runs before callbackOK, so the callback already finds the new
	            // coordinates in LinUserInfo.
	            LinUserInfo.getInstance().store();
	            if( LinBaiduGPSManager.getInstance().callbackOK != null ){
	            	LinBaiduGPSManager.getInstance().callbackOK.run();
	            	LinLog.log("gps", "located ok, stop locate");
	            	LinLog.log("gps", "long = " + longitude + "; latitude = " + latitude);
	            }
		    }
		}
	}

}
