/*
 * Adapts a list of post comments to rows of list_item_post_comment. Each row shows the commenter's
 * avatar, name, formatted creation time and comment text. The constructor starts with an empty
 * list, so getCount returns 0 until setComnentList replaces it with the caller's list. getView
 * reuses recycled rows through a CommentHolder kept in the view tag.
 */
package com.lorberia.Lin.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorberia.Lin.R;
import com.lorberia.Lin.post.LinPostComment;
import com.lorberia.image.AsynImageLoader;
import com.meg7.widget.CustomShapeImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * <p>Description: 帖子评论列表Adapter 实现</p>
 *
 */
public class LinPostCommentAdapter extends BaseAdapter  {
	private List<LinPostComment> comnentList = null;
	private Context context;
	 static int curPosition;
	  
	 private final int TYPE_COUNT = 1; // type 数量
	 public LinPostCommentAdapter(Context ctx){
		 this.context = ctx;
		 // Starting with an empty list lets the adapter be attached before any comments arrive.
		 comnentList = new ArrayList<LinPostComment>();
	 }
	 
	public void setComnentList(List<LinPostComment> comnentList) {
		this.comnentList = comnentList;
	}


	@Override
	public int getCount() {
		return comnentList.size();
	}
 

	@Override
	public Object getItem(int position) {
		return comnentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentHolder holder;
		if (convertView == null) {
			holder = new CommentHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item_post_comment, parent, false);
			 
			holder.avatarImageView = convertView.findViewById(R.id.avatarImageView);			
			holder.creatorName = convertView.findViewById(R.id.creatorName);
			holder.createAt = convertView.findViewById(R.id.createAt);
			holder.contentTxt = convertView.findViewById(R.id.contentTxt);
			
			convertView.setTag(holder);
		} else {
			holder = (CommentHolder) convertView.getTag();
		}
		
		LinPostComment comment = comnentList.get(position);
		holder.creatorName.setText(comnentList.get(position).getCreator_name());
		// A new formatter is built for each row. SimpleDateFormat uses the device's default locale
		// and time zone, and this pattern prints year-month-day followed by 24-hour hours and
		// minutes.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Date reads the value from getCreate_at as milliseconds since the epoch.
		holder.createAt.setText(format.format(new Date(comment.getCreate_at())));
		holder.contentTxt.setText(comment.getContent());
		// The avatar loads asynchronously, with default_avatar passed as the fallback image.
		AsynImageLoader.getInstance().showImageAsyn(holder.avatarImageView,
				comment.getCreator_avatar(), R.drawable.default_avatar);

		
	 
		return convertView;
	}
	
	 

	private class CommentHolder {
		private CustomShapeImageView avatarImageView; // 头像展示组件
		private TextView creatorName; // 昵称展示组件
		private TextView createAt; // 时间展示组件
		private TextView contentTxt; //评论内容
	}


 

}
