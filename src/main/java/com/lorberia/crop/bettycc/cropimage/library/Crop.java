/*
 * Reads the Throwable a crop result Intent carries under "error".
 */
package com.lorberia.crop.bettycc.cropimage.library;

import android.content.Intent;

public class Crop {
	
	public static Throwable getError(Intent result) {
		return (Throwable)result.getSerializableExtra("error");
	}
}
