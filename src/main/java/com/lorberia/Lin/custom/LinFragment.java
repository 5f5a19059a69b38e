/*
 * Base fragment that logs onActivityCreated and onDestroy under the name given to setFragmentName;
 * a name set after a callback has run is missed there, and the line starts with the empty default.
 * Subclasses supply initData.
 */
package com.lorberia.Lin.custom;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorberia.Lin.tool.LinLog;

public abstract class LinFragment extends Fragment {
	private String fragment_name = "";
	
	public void setFragmentName(String fragment_name) {
		this.fragment_name = fragment_name;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LinLog.log(LinLog.LOG_FRAGMENT, fragment_name + " onActivityCreated");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LinLog.log(LinLog.LOG_FRAGMENT, fragment_name + " onDestroy");
	}
	
	/**
	 * Loads the fragment's first page.
	 */
	public abstract void initData();
}
