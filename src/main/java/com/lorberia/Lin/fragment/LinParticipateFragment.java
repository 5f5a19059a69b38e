/*
 * Lists the posts the user has taken part in, in a pull-to-refresh list whose rows open the post's
 * detail screen. The first load and every pull start a thread that calls fetchParticipates and
 * sends back only a status string. The handler runs on the thread that built the fragment and, on
 * success, parses the JSON cached in LinUserInfo into participateList; on failure it shows a
 * toast. The refreshing flag on the list view is set before each fetch and cleared by the handler,
 * which keeps one request in flight.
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
import com.lorberia.Lin.adapter.LinParticipateListAdapter;
import com.lorberia.Lin.custom.LinFragment;
import com.lorberia.Lin.entity.LinParticipateEntity;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.tool.LinLog;
import com.lorberia.Lin.tool.LinStatus;
import com.lorberia.Lin.tool.LinToast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinParticipateFragment extends LinFragment {

	private String fragment_name = "lin_participate_fragment";
	
	private PullToRefreshListView participateListView;
	private LinParticipateListAdapter participateAdapter;
	private ArrayList<LinParticipateEntity> participateList;
	/**
	 * Items requested per fetch, used both for the initial page and for each later pull.
	 */
	private int participateLoadCount = 10;
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 		
		View layout = inflater.inflate(R.layout.fragment_participate, container, false); 
		return layout; 
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) { 		
		// The name is passed to LinFragment before its onActivityCreated runs.
		super.setFragmentName(fragment_name);
		super.onActivityCreated(savedInstanceState);
		
		init();
		initData();
	}
	
	private void init() {
		// Looked up through getActivity(), so init must run no earlier than onActivityCreated.
		participateListView = getActivity().findViewById(R.id.participateListView); 
		participateListView.setMode(PullToRefreshBase.Mode.BOTH);
		participateListView.getRefreshableView().setDividerHeight(0);
		// These labels go only to the end (footer) loading layout used for pull-up loads.
		participateListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
		participateListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
		participateListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load_message));
		participateListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override 
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A second pull while a request is pending does nothing until the handler clears
				// the flag.
				if (!participateListView.getIsRefreshing()) {
					participateListView.setIsRefreshing(true);
					int position = 0;
					// A pull-up appends: the offset is the current row count, e.g. 10 rows fetch
					// from 10 onward; a pull-down starts over at 0.
					if (participateListView.isFooterShown()) {
						position = participateList.size();
					}
					getParticipates(position, participateLoadCount);
				}
			}
		});
		
		participateAdapter = new LinParticipateListAdapter(getActivity());
		participateList = new ArrayList<LinParticipateEntity>();
		participateAdapter.setParticipateList(participateList);
		participateListView.setAdapter(participateAdapter);
		
		participateListView.setOnItemClickListener(itemClickListener);
	}
	
	@Override
	public void initData() {
		initParticipate();
	}
	
	private void initParticipate() {
		// Set first so the list treats the initial fetch as a refresh in progress and ignores
		// pulls until it ends.
		participateListView.setIsRefreshing(true);
		getParticipates(0, participateLoadCount);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null obj becomes "null" through String.valueOf, so it matches none of the status
			// codes.
			if (String.valueOf(msg.obj).equals(LinStatus.FETCH_PARTICIPATES_OK)) {
				updateParticipateList();
				participateListView.setIsRefreshing(false);
				participateListView.onRefreshComplete();
			} else if (String.valueOf(msg.obj).equals(LinStatus.FETCH_PARTICIPATES_FAILED) || 
					String.valueOf(msg.obj).equals(LinStatus.FETCH_PARTICIPATES_EXCEPTION)) {
				// Unlike success, a failed or exception status shows a toast; both paths then end
				// the refresh indicator.
				LinToast.getInstance().show("获取所参与的弹幕失败");
				participateListView.setIsRefreshing(false);
				participateListView.onRefreshComplete();
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The adapter index is the ListView position minus one for the header row, e.g.
			// position 3 maps to participateList index 2.
			position -= 1;
			
			Intent intent = new Intent();
			intent.setClass(getActivity(), LinPostDetailActivity.class);
			intent.putExtra("post_id", participateList.get(position).pid);
			intent.putExtra("creator_id", participateList.get(position).creator_id);
			intent.putExtra("content", participateList.get(position).post_text);
			startActivity(intent); 
		}
	};
	
	/**
	 * The blocking fetch runs on a new thread for each call, and the result is handed back through
	 * the handler's message queue.
	 */
	private void getParticipates(final int position, final int participateLoadCount) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String res = LinHttpManager.getInstance().fetchParticipates(position, participateLoadCount, 
						LinUserInfo.getInstance().getAccessToken());
				Message msg = handler.obtainMessage();
				msg.obj = res;
				handler.sendMessage(msg);
			}
		});
		t.start();
	}
	
	/**
	 * Parses the JSON cached in LinUserInfo under the "participates" key; an absent or empty
	 * string leaves the list as it is.
	 */
	private void updateParticipateList() {
		JSONArray jsonArray = null;
		int count = 0;
		String participates = LinUserInfo.getInstance().getParticipates();
		if (participates == null || participates.equals("")) {
			return;
		}
		try {
			JSONObject jsonObj = new JSONObject(participates);
			jsonArray = jsonObj.getJSONArray("participates");
			count = jsonArray.length();
			// An empty page means the end was reached: show a toast and return before the cache is
			// cleared or the list is touched.
			if (count == 0) {
				LinToast.getInstance().show("没有更多信息了!");
				return;
			}
			LinUserInfo.getInstance().clearParticipates();
		} catch (JSONException e) {
			// When the string or the key fails to parse, jsonArray stays null and the list below
			// is not touched.
			LinLog.log("fragment", "LinParticipateFragment get participates error: " + e.getMessage());
		}
		
		if (jsonArray != null) {
			// Without the footer this is a fresh first page, so earlier rows are dropped before
			// adding.
			if (!participateListView.isFooterShown()) {
				participateList.clear();
			}
			for (int i = 0; i < count; i++) {
				// One malformed element is logged and skipped; missing keys leave null or 0 in the
				// entity.
				try {
					LinParticipateEntity participateEntity = new LinParticipateEntity();
					JSONObject jo = jsonArray.getJSONObject(i);
					if (jo.has("mid")) participateEntity.mid = jo.getString("mid");
					if (jo.has("creator_avatar")) participateEntity.creator_avatar = jo.getString("creator_avatar");
					if (jo.has("creator_id")) participateEntity.creator_id = jo.getString("creator_id");
					if (jo.has("creator_name")) participateEntity.creator_name = jo.getString("creator_name");
					if (jo.has("lat")) participateEntity.lat = jo.getDouble("lat");
					if (jo.has("lon")) participateEntity.lon = jo.getDouble("lon");
					if (jo.has("text")) participateEntity.text = jo.getString("text");
					if (jo.has("type")) participateEntity.type = jo.getInt("type");
					if (jo.has("pid")) participateEntity.pid = jo.getString("pid");
					// Besides the message fields, each row carries who created the related post.
					if (jo.has("post_creator_avatar")) participateEntity.post_creator_avatar = jo.getString("post_creator_avatar");
					if (jo.has("post_creator_id")) participateEntity.post_creator_id = jo.getString("post_creator_id");
					if (jo.has("post_creator_name")) participateEntity.post_creator_name = jo.getString("post_creator_name");
					if (jo.has("post_lat")) participateEntity.post_lat = jo.getDouble("post_lat");
					if (jo.has("post_lon")) participateEntity.post_lon = jo.getDouble("post_lon");
					if (jo.has("post_text")) participateEntity.post_text = jo.getString("post_text");
					if (jo.has("create_at")) participateEntity.create_at = jo.getString("create_at");
					participateList.add(participateEntity);
				} catch (JSONException e) {
					LinLog.log("fragment", "LinParticipateFragment set participateEntity error: " + e.getMessage());
				}
			}
			try {
				participateAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LinLog.log("fragment", "LinParticipateFragment update participateListView error: " + e.getMessage());
			}
		}
	}
}
