/*
 * Binds participation entities to list rows the same way as the message adapter.
 * setParticipateList supplies the data, and getView inflates item_participate only when no row is
 * recycled, keeping the looked-up views in a ParticipateHolder tag. Each row shows the post
 * creator's avatar loaded asynchronously, the creation time on one line, the creator's name, the
 * distance between the entity's and the post's coordinates, and the post text.
 */
package com.lorberia.Lin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorberia.Lin.R;
import com.lorberia.Lin.entity.LinParticipateEntity;
import com.lorberia.Lin.tool.LinMath;
import com.lorberia.Lin.tool.LinTime;
import com.lorberia.image.AsynImageLoader;
import com.meg7.widget.CustomShapeImageView;

import java.util.ArrayList;

/**
 * 用户参与列表数据适配器
 * 
 */
public class LinParticipateListAdapter extends BaseAdapter {
	private ArrayList<LinParticipateEntity> participateList; // 参与列表数据
	private Context context = null;
	private LayoutInflater inflater = null; // 布局加载类

	public LinParticipateListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	public void setParticipateList(ArrayList<LinParticipateEntity> postList) {
		this.participateList = postList;
	}

	@Override
	public int getCount() {
		// There is no null check, so setParticipateList must run before the list view first asks
		// for a count.
		return participateList.size();
	}

	@Override
	public Object getItem(int position) {
		return participateList.get(position);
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
		ParticipateHolder holder;
		LinParticipateEntity participateEntity = participateList.get(position);

		// convertView is null only when the list has no row to recycle. Otherwise the holder from
		// the tag already points at this row's views.
		if (convertView == null) {
			holder = new ParticipateHolder();
			convertView = inflater.inflate(R.layout.item_participate, parent,
					false);

			holder.avatarImageView = convertView
					.findViewById(R.id.avatarImageView);
			holder.nicknameTextView = convertView
					.findViewById(R.id.nicknameTextView);
			holder.dateTextView = convertView
					.findViewById(R.id.dateTextView);
			holder.distanceTextView = convertView
					.findViewById(R.id.distanceTextView);
			holder.postTextView = convertView
					.findViewById(R.id.postTextView);
			convertView.setTag(holder);
		} else {
			holder = (ParticipateHolder) convertView.getTag();
		}

		// 设置头像
		AsynImageLoader.getInstance().showImageAsyn(holder.avatarImageView,
				participateEntity.post_creator_avatar, R.drawable.default_avatar);
		// create_at must parse as a long. Unlike the message list, the formatted time is shown
		// unsplit on one line.
		String str = LinTime.getShowLocalTimeString(Long.parseLong(participateEntity.create_at));
		holder.dateTextView.setText(str);
		holder.nicknameTextView.setText(participateEntity.post_creator_name);
		// Two coordinate pairs go to LinMath.getDistanceStr, and the string it returns is shown as
		// it is.
		String distance = LinMath.getDistanceStr(participateEntity.lat,
				participateEntity.lon, participateEntity.post_lat,
				participateEntity.post_lon);
		holder.distanceTextView.setText(distance);

		holder.postTextView.setText(participateEntity.post_text);

		return convertView;
	}

	private class ParticipateHolder {
		private CustomShapeImageView avatarImageView;
		private TextView nicknameTextView;
		private TextView dateTextView;
		private TextView distanceTextView;

		private TextView postTextView;
	}
}
