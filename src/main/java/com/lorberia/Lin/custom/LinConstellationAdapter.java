/*
 * List adapter that shows each string of the public constellations array as one row inflated from
 * item_constellation, reusing recycled rows through a holder stored in the view tag.
 */
package com.lorberia.Lin.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorberia.Lin.R;

public class LinConstellationAdapter extends BaseAdapter {
    private Context context;
    /**
     * Must be assigned before the adapter is queried, since getCount and getView read it directly.
     */
    public String[] constellations;
    
	public LinConstellationAdapter(Context context) {
		this.context = context;
	}
	
	@Override 
	public int getCount() {
		return constellations.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) { 
		ConstellationHolder holder;
        // A null convertView means there is no recycled row: inflate one and cache its TextView in
        // the tag; otherwise reuse the cached holder.
        if (convertView == null) {
        	holder = new ConstellationHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_constellation, parent, false);
            holder.constellationItemTextView = convertView.findViewById(R.id.constellationItemTextView);
            convertView.setTag(holder);
        } else {
        	holder = (ConstellationHolder) convertView.getTag();
        } 
        holder.constellationItemTextView.setText(constellations[position]);
		return convertView;
	}

	private class ConstellationHolder {
        private TextView constellationItemTextView;
    }
}
