/*
 * Binds message entities to list rows. The caller hands over a list with setMessageList, and
 * getView inflates item_message only for a new row, keeping its child views in a MessageHolder
 * stored as the row's tag. Each row gets the sender's avatar loaded asynchronously, a two-line
 * date, the nickname, a distance computed from the message and post coordinates, and the post
 * text. The message type decides whether comment text or a like/dislike icon is shown.
 */
package com.lorberia.Lin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorberia.Lin.R;
import com.lorberia.Lin.entity.LinMessageEntity;
import com.lorberia.Lin.tool.LinMath;
import com.lorberia.Lin.tool.LinTime;
import com.lorberia.image.AsynImageLoader;
import com.meg7.widget.CustomShapeImageView;

import java.util.ArrayList;

/**
 * 用户消息列表数据适配器
 * 
 */
public class LinMessageListAdapter extends BaseAdapter {
	private ArrayList<LinMessageEntity> messageList; // 消息列表数据
	private Context context = null;
	private LayoutInflater inflater = null; // 布局加载类

	/**
	 * 消息类型
	 */
	private interface MSG_TYPE {
		int TYPE_COMMENT = 0; // 评论类型
		int TYPE_LIKE = 1; // 点赞
		int TYPE_DISLIKE = 2; // 点踩
	}

	public LinMessageListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	public void setMessageList(ArrayList<LinMessageEntity> postList) {
		this.messageList = postList;
	}

	@Override
	public int getCount() {
		// Reads the list given to setMessageList with no null check, so that list must be set
		// before the adapter is attached to a view.
		return messageList.size();
	}

	@Override
	public Object getItem(int position) {
		return messageList.get(position);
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
		MessageHolder holder;
		LinMessageEntity messageEntity = messageList.get(position);

		// Only a new row pays for inflation and findViewById. A recycled row reuses the holder
		// saved in its tag.
		if (convertView == null) {
			holder = new MessageHolder();
			convertView = inflater.inflate(R.layout.item_message, parent, false);

			holder.avatarImageView = convertView
					.findViewById(R.id.avatarImageView);
			holder.dateTextView = convertView
					.findViewById(R.id.dateTextView);
			holder.nicknameTextView = convertView
					.findViewById(R.id.nicknameTextView);
			holder.distanceTextView = convertView
					.findViewById(R.id.distanceTextView);
			holder.commentTextView = convertView
					.findViewById(R.id.commentTextView);
			holder.feelImageView = convertView
					.findViewById(R.id.feelImageView);
			holder.postTextView = convertView
					.findViewById(R.id.postTextView);
			convertView.setTag(holder);
		} else {
			holder = (MessageHolder) convertView.getTag();
		}

		// 设置头像
		AsynImageLoader.getInstance().showImageAsyn(holder.avatarImageView,
				messageList.get(position).creator_avatar,
				R.drawable.default_avatar);
		// create_at is a numeric string, and parseLong throws NumberFormatException on anything
		// else. The formatted time is split on spaces and its first two pieces are joined by a
		// newline. The string must therefore contain at least one space, or times[1] is out of
		// range.
		String[] times = LinTime.getShowLocalTimeString(
				Long.parseLong(messageEntity.create_at)).split(" ");
		String str = times[0] + "\n" + times[1];

		holder.dateTextView.setText(str);
		holder.nicknameTextView.setText(messageEntity.creator_name);
		String distance = LinMath.getDistanceStr(messageEntity.lat,
				messageEntity.lon, messageEntity.post_lat,
				messageEntity.post_lon);
		holder.distanceTextView.setText(distance);

		if (messageEntity.type == MSG_TYPE.TYPE_COMMENT) { // 评论
			holder.commentTextView.setVisibility(View.VISIBLE);
			holder.feelImageView.setVisibility(View.INVISIBLE);
			holder.commentTextView.setText(messageEntity.text);
		} else { // 点赞 或 点踩
			holder.commentTextView.setVisibility(View.INVISIBLE);
			holder.feelImageView.setVisibility(View.VISIBLE);
			// A type other than 1 or 2 sets no background here, so a recycled row keeps the icon
			// of the message it showed before.
			if (messageEntity.type == MSG_TYPE.TYPE_LIKE) { // 点赞
				holder.feelImageView
						.setBackgroundResource(R.drawable.like_on);
			} else if (messageEntity.type == MSG_TYPE.TYPE_DISLIKE) { // 点踩
				holder.feelImageView
						.setBackgroundResource(R.drawable.dislike_on);
			}
		}
		holder.postTextView.setText(messageEntity.post_text);

		return convertView;
	}

	private class MessageHolder {
		private CustomShapeImageView avatarImageView;
		private TextView dateTextView;
		private TextView nicknameTextView;
		private TextView distanceTextView;

		// type == 0
		private TextView commentTextView;

		// type != 0
		private ImageView feelImageView;

		// 发表帖子内容
		private TextView postTextView;
	}
}
