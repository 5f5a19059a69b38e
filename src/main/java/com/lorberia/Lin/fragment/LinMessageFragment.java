/*
 * Shows the user's messages in a pull-to-refresh list and opens the related post when a row is
 * tapped. Each load runs fetchMessage on a background thread, which posts only a status string to
 * the handler. On success the handler reads the JSON payload from LinUserInfo, fills messageList
 * and refreshes the adapter. The list view's refreshing flag is set before a fetch and cleared by
 * the handler, so only one fetch is in flight at a time.
 */
package com.lorberia.Lin.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorberia.Lin.R;
import com.lorberia.Lin.activity.LinPostDetailActivity;
import com.lorberia.Lin.adapter.LinMessageListAdapter;
import com.lorberia.Lin.custom.LinFragment;
import com.lorberia.Lin.entity.LinMessageEntity;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.tool.LinLog;
import com.lorberia.Lin.tool.LinStatus;
import com.lorberia.Lin.tool.LinToast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinMessageFragment extends LinFragment {

	private String fragment_name = "lin_message_fragment";
	
	private PullToRefreshListView messageListView;
	private LinMessageListAdapter messageAdapter;
	private ArrayList<LinMessageEntity> messageList;
	/**
	 * Page size for every fetch: the first load, a pull-down refresh and each pull-up load all
	 * request 10 items.
	 */
	private int messageLoadCount = 10;
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 		
		View layout = inflater.inflate(R.layout.fragment_message, container, false); 
		return layout; 
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) { 		
		super.setFragmentName(fragment_name);
		super.onActivityCreated(savedInstanceState);
		
		init();
		initData();
	}
	
	/**
	 * Finds the list through the activity's view hierarchy, so it runs from onActivityCreated
	 * rather than onCreateView.
	 */
	private void init() {
		messageListView = getActivity().findViewById(R.id.messageListView); 
		messageListView.setMode(PullToRefreshBase.Mode.BOTH);
		messageListView.getRefreshableView().setDividerHeight(0);
		// Only the end (footer) loading layout gets these load-more labels; the header's labels
		// are not changed here.
		messageListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
		messageListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
		messageListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load_message));
		messageListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override 
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Ignores a pull while a fetch is still pending; the handler clears the flag when
				// a result arrives.
				if (!messageListView.getIsRefreshing()) {
					messageListView.setIsRefreshing(true);
					int position = 0;
					// A pull-up shows the footer and loads the next page from the current size,
					// e.g. 20 loaded rows fetch items from 20 onward; a pull-down restarts at 0.
					if (messageListView.isFooterShown()) {
						position = messageList.size();
					}
					getMessages(position, messageLoadCount);
				}
			}
		});
		
		messageAdapter = new LinMessageListAdapter(getActivity());
		messageList = new ArrayList<LinMessageEntity>();
		messageAdapter.setMessageList(messageList);
		messageListView.setAdapter(messageAdapter);
		
		messageListView.setOnItemClickListener(itemClickListener);
	}
	
	@Override
	public void initData() {
		initMessage();
	}
	
	private void initMessage() {
		messageListView.setIsRefreshing(true);
		getMessages(0, messageLoadCount);
	}
	
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs the fragment, and its callbacks touch views on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the status string from the fetch; String.valueOf turns a null result into
			// "null", which matches no status and leaves the list untouched.
			if (String.valueOf(msg.obj).equals(LinStatus.FETCH_MESSAGE_OK)) {
				updateMessageList();
				messageListView.setIsRefreshing(false);
				messageListView.onRefreshComplete();
			} else if (String.valueOf(msg.obj).equals(LinStatus.FETCH_MESSAGE_FAILED) || 
					String.valueOf(msg.obj).equals(LinStatus.FETCH_MESSAGE_EXCEPTION)) {
				// No toast once the fragment has left its activity or while the activity is finishing.
				if (getActivity() != null && !getActivity().isFinishing()) LinToast.getInstance().show("获取消息失败");
				messageListView.setIsRefreshing(false);
				messageListView.onRefreshComplete();
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Row 0 of the ListView is treated as the pull-to-refresh header, so tapping the first
			// message gives position 1, which maps to index 0 in messageList.
			position -= 1;
			
			Intent intent = new Intent();
			intent.setClass(getActivity(), LinPostDetailActivity.class);
			intent.putExtra("post_id", messageList.get(position).pid);
			intent.putExtra("creator_id", messageList.get(position).creator_id);
			intent.putExtra("content", messageList.get(position).post_text);
			startActivity(intent); 
		}
	};
	
	private void getMessages(final int position, final int messageLoadCount) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String res = LinHttpManager.getInstance().fetchMessage(position, messageLoadCount, 
						LinUserInfo.getInstance().getAccessToken());
				Message msg = handler.obtainMessage();
				msg.obj = res;
				handler.sendMessage(msg);
			}
		});
		t.start();
	}
	
	/**
	 * Reads the JSON kept in LinUserInfo rather than the handler message. An empty array shows a
	 * toast saying nothing more exists and keeps the current rows.
	 */
	private void updateMessageList() {
		JSONArray jsonArray = null;
		int count = 0;
		String messages = LinUserInfo.getInstance().getMessages();
		if (messages == null || messages.equals("")) {
			return;
		}
		try {
			JSONObject jsonObj = new JSONObject(messages);
			jsonArray = jsonObj.getJSONArray("messages");
			count = jsonArray.length();
			if (count == 0) {
				LinToast.getInstance().show("没有更多信息了!");
				return;
			}
			// The stored payload is cleared only after it has parsed into a non-empty array, so an
			// empty reply leaves it in place.
			LinUserInfo.getInstance().clearMessages();
		} catch (JSONException e) {
			LinLog.log("fragment", "LinMessageFragment get messages error: " + e.getMessage());
		}
		
		if (jsonArray != null) {
			// A shown footer means this was a load-more, so rows are appended; otherwise the list
			// is replaced by the fresh first page.
			if (!messageListView.isFooterShown()) {
				messageList.clear();
			}
			for (int i = 0; i < count; i++) {
				// Each element is parsed on its own: a bad element is logged and skipped while the
				// rest are still added, and absent keys leave field defaults (null or 0).
				try {
					LinMessageEntity messageEntity = new LinMessageEntity();
					JSONObject jo = jsonArray.getJSONObject(i);
					if (jo.has("mid")) messageEntity.mid = jo.getString("mid");
					if (jo.has("creator_avatar")) messageEntity.creator_avatar = jo.getString("creator_avatar");
					if (jo.has("creator_id")) messageEntity.creator_id = jo.getString("creator_id");
					if (jo.has("creator_name")) messageEntity.creator_name = jo.getString("creator_name");
					if (jo.has("lat")) messageEntity.lat = jo.getDouble("lat");
					if (jo.has("lon")) messageEntity.lon = jo.getDouble("lon");
					if (jo.has("text")) messageEntity.text = jo.getString("text");
					if (jo.has("type")) messageEntity.type = jo.getInt("type");
					if (jo.has("pid")) messageEntity.pid = jo.getString("pid");
					if (jo.has("post_lat")) messageEntity.post_lat = jo.getDouble("post_lat");
					if (jo.has("post_lon")) messageEntity.post_lon = jo.getDouble("post_lon");
					if (jo.has("post_text")) messageEntity.post_text = jo.getString("post_text");
					if (jo.has("create_at")) messageEntity.create_at = jo.getString("create_at");
					messageList.add(messageEntity);
				} catch (JSONException e) {
					LinLog.log("fragment", "LinMessageFragment set messageEntity error: " + e.getMessage());
				}
			}
			try {
				messageAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LinLog.log("fragment", "LinMessageFragment update messageListView error: " + e.getMessage());
			}
		}
	}
}
