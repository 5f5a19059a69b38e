/*
 * A lazily created singleton that shows short toasts through a Context kept in a static field.
 * init must run before show, because show passes that stored Context to Toast.makeText.
 */
package com.lorberia.Lin.tool;

import android.content.Context;
import android.widget.Toast;

public class LinToast {
	static LinToast mInstance;
    static final Object mInstanceSync = new Object();
    private static Context ctx;
    
    private LinToast(){}
    
    public static LinToast getInstance()
    {
        // Locking keeps concurrent first calls from creating two instances.
        synchronized (mInstanceSync)
        {
            if (mInstance != null)
            {
                return mInstance;
            }
            else
            {
                mInstance = new LinToast();
            }
            return mInstance;
        }
    }
    
    public void init(Context ctx) {
		LinToast.ctx = ctx;
	}
    
    public void show(String content) {
    	Toast.makeText(ctx, content, Toast.LENGTH_SHORT).show();
    }
    
}
