package com.lorberia.walnutlabs.android;

import android.content.Context;
import android.content.DialogInterface;

public class ProgressHUDManager {
	/**
	 * 单例模式开发
	 */
	static ProgressHUDManager mInstance;
    static final Object mInstanceSync = new Object();
    private ProgressHUD mProgressHUD;
    
    public boolean isProgressing = false;
    
    private ProgressHUDManager(){}
    
    public static ProgressHUDManager getInstance()
    {
        synchronized (mInstanceSync)
        {
            if (mInstance != null)
            {
                return mInstance;
            }
            else
            {
                mInstance = new ProgressHUDManager();
            }
            return mInstance;
        }
    }
    
    public void showProgressHUD(Context ctx,String content)
    {
    	// While a HUD is showing, further calls are ignored, even with new content; use setMessage
    	// instead.
    	if (mProgressHUD == null) {
    		mProgressHUD = ProgressHUD.show(ctx, content, true);
    		mProgressHUD.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					// When the user cancels, the state resets so the next show can open a new HUD.
					// A cancel that arrives after a newer HUD was shown leaves that one alone.
					if (dialog == mProgressHUD) cancelProgressHUD();
				}
        	});
    		isProgressing = true;
    	}
    }
    
    public void setMessage(String content){
    	if (mProgressHUD != null)
    		mProgressHUD.setMessage(content);
    }
    
    public void cancelProgressHUD()
    {
    	if (mProgressHUD != null)
    	{
	    	mProgressHUD.cancel();
	    	// Clearing the field lets the next show create a new HUD, and repeated cancels do
	    	// nothing.
	    	mProgressHUD = null;
	    	isProgressing = false;
    	}
    }
}
