/*
 * Lays out a user's posts as a timeline. setPostList supplies the entries, and getView fills
 * item_post_array rows with month, day, post text and hour/minute, reusing recycled rows through a
 * PostHolder tag. The month and day labels appear only on the first row and wherever a post's
 * full_time differs from the row above, so posts that share a date sit under one header. Rows are
 * for display only.
 */
package com.lorberia.Lin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorberia.Lin.R;
import com.lorberia.Lin.entity.LinPostEntity;

import java.util.ArrayList;

/**
 * 帖子列表数据适配器
 * 
 */
public class LinPostListAdapter extends BaseAdapter {
	private ArrayList<LinPostEntity> postList; // 帖子数据
	private Context context = null;
	private LayoutInflater inflater = null; // 布局加载类

	public LinPostListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	public void setPostList(ArrayList<LinPostEntity> postList) {
		this.postList = postList;
	}

	@Override
	public int getCount() {
		return postList.size();
	}

	@Override
	public Object getItem(int position) {
		return postList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PostHolder holder;
		LinPostEntity postEntity = postList.get(position);

		if (convertView == null) {
			holder = new PostHolder();
			convertView = inflater
					.inflate(R.layout.item_post_array, parent, false);

			holder.dateMonthTextView = convertView
					.findViewById(R.id.dateMonthTextView);

			holder.dateDayTextView = convertView
					.findViewById(R.id.dateDayTextView);

			holder.postContentTextView = convertView
					.findViewById(R.id.postContentTextView);

			holder.createAtTextView = convertView
					.findViewById(R.id.createAtTextView);

			convertView.setTag(holder);
		} else {
			holder = (PostHolder) convertView.getTag();
		}

		// 设置日期
		if (position == 0) {
			holder.dateMonthTextView.setVisibility(View.VISIBLE);
			holder.dateDayTextView.setVisibility(View.VISIBLE);
			holder.dateMonthTextView.setText(postEntity.month + "月");
			holder.dateDayTextView.setText(postEntity.day + "日");
		} else
			// 与上一条日期相同则隐藏日期
			if (postEntity.full_time.equals(postList.get(position - 1).full_time)) {
				// INVISIBLE rather than GONE keeps the labels' space in the layout.
				holder.dateMonthTextView.setVisibility(View.INVISIBLE);
				holder.dateDayTextView.setVisibility(View.INVISIBLE);

			} else {
				holder.dateMonthTextView.setVisibility(View.VISIBLE);
				holder.dateDayTextView.setVisibility(View.VISIBLE);
				holder.dateMonthTextView.setText(postEntity.month + "月");
				holder.dateDayTextView.setText(postEntity.day + "日");
			}

		holder.postContentTextView.setText(postEntity.text);
		holder.createAtTextView.setText(postEntity.hour_min);

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	private class PostHolder {
		private TextView dateMonthTextView; // 日期-月
		private TextView dateDayTextView; // 日期-日
		private TextView postContentTextView; // 帖子正文
		private TextView createAtTextView; // 发表时间
	}
}
