/*
 * Shows the user's published posts in a pull-to-refresh list that loads postLoadCount items per
 * request. The first load and every pull call getPosts, which fetches on a new thread and posts
 * the returned status string to handler. On success, handler calls updatePostList, which parses
 * the JSON held in LinUserInfo's published posts and replaces or extends postList before notifying
 * the adapter. The refreshing flag on postListView is set before each fetch and cleared by
 * handler, so only one fetch runs at a time. init must run before initData because the first load
 * uses postListView.
 */
package com.lorberia.Lin.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorberia.Lin.R;
import com.lorberia.Lin.adapter.LinPostListAdapter;
import com.lorberia.Lin.custom.LinFragment;
import com.lorberia.Lin.entity.LinPostEntity;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.tool.LinLog;
import com.lorberia.Lin.tool.LinStatus;
import com.lorberia.Lin.tool.LinToast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinPostFragment extends LinFragment
{
	private PullToRefreshListView postListView;
	private LinPostListAdapter postAdapter;
	private ArrayList<LinPostEntity> postList;
	
	private String fragment_name = "lin_post_fragment";
	
	/**
	 * Start offset used only by the first load; each pull works out its own offset in onRefresh.
	 */
	private int position = 0;
	/**
	 * Page size: each fetch asks for at most this many posts.
	 */
	private int postLoadCount = 10;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// The name is handed over before super.onActivityCreated so the base class already has it
		// during that call.
		super.setFragmentName(fragment_name);
		super.onActivityCreated(savedInstanceState);
		
		// init looks the list up through the activity, which works here because the fragment's
		// view is attached by the time onActivityCreated runs.
		init();
		initData();
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
	{		
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View layout = inflater.inflate(R.layout.fragment_post, container, false);		
		
		return layout;
	}
	
	private void init()
	{
		postListView = getActivity().findViewById(R.id.postListView);
		// BOTH lets the same listener serve a pull-down, which reloads from the top, and a
		// pull-up, which loads more.
		postListView.setMode(PullToRefreshBase.Mode.BOTH);
		postListView.getRefreshableView().setDividerHeight(0);
		// getLoadingLayoutProxy(false, true) targets only the end (pull-up) loading layout, so the
		// top keeps the library's default labels.
		postListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
		postListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
		postListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load_message));
		postListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull made while a fetch is still in flight is ignored, so two requests never
				// fill the list at once.
				if( !postListView.getIsRefreshing() )
				{
					postListView.setIsRefreshing(true);
					int position = 0;
					// A shown footer means a pull-up, so the next page starts after the loaded
					// posts: with 20 posts shown it requests 10 starting at 20, while a pull-down
					// restarts at 0.
					if(postListView.isFooterShown())
						position = postList.size();
					getPosts(position, postLoadCount);
				}
			}
		});
		
		postAdapter = new LinPostListAdapter(getActivity());
		postList = new ArrayList<LinPostEntity>();
		// The adapter keeps this list reference, so updatePostList edits the list in place rather
		// than replacing it.
		postAdapter.setPostList(postList);
		postListView.setAdapter(postAdapter);
	}
	
	@Override
	public void initData()
	{
		initPost();
	}
	
	private void initPost()
	{	
		// Sets the flag that onRefresh checks, so a pull is ignored until this first load
		// finishes.
		postListView.setIsRefreshing(true);
		
		getPosts(position, postLoadCount);
	}
	
	/**
	 * The parameters shadow the fields of the same name and are final so the Runnable can capture
	 * them.
	 */
	private void getPosts( final int position, final int postLoadCount )
	{
		Thread t = new Thread( new Runnable() {
			@Override
			public void run() {
				// The blocking network call runs off the calling thread, and only its status
				// string goes to handler; the post data itself is read from LinUserInfo in
				// updatePostList.
				String res = LinHttpManager.getInstance().fetchPublishedPost(position, postLoadCount, LinUserInfo.getInstance().getAccessToken());		
				Message msg = handler.obtainMessage();
				msg.obj = res;
				handler.sendMessage(msg);
			}
		});
		
		t.start();
	}
	
	/**
	 *  处理获取publishedPost事件返回的结果
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage( Message msg )
		{
			// Success and both failure statuses clear the refreshing flag and close the indicator,
			// which lets onRefresh start a new fetch.
			if( String.valueOf(msg.obj).equals(LinStatus.FETCH_PUBLISHED_POST_OK) )
			{
				updatePostList();
				
				postListView.setIsRefreshing(false);
				postListView.onRefreshComplete();
			}
			else if( String.valueOf(msg.obj).equals(LinStatus.FETCH_PUBLISHED_POST_FAILED) ||
					 String.valueOf(msg.obj).equals(LinStatus.FETCH_PUBLISHED_POST_EXCEPTION) )
			{
				LinToast.getInstance().show("获取所发布的弹幕失败");
				postListView.setIsRefreshing(false);
				postListView.onRefreshComplete();
			}
		}
	};
	
	/**
	 *  更新postList
	 */
	private void updatePostList()
	{
		String posts = LinUserInfo.getInstance().getPublishedPosts();
		
		// A null or empty string means there is nothing to show, so the list stays as it is.
		if( posts == null || posts.equals("") )  return;
		
		JSONArray jsonArray = null;
		int count = 0;
		try {
			JSONObject jo = new JSONObject(posts);
			jsonArray = jo.getJSONArray("publishes");
			count = jsonArray.length();
			
			// An empty page stops here: the list, including posts shown before a pull-down, is
			// left unchanged and the stored JSON is not cleared.
			if( count == 0 )
			{
				LinToast.getInstance().show("没有更多信息了!");
				return;
			}
			
			// Clearing after a successful parse means a later call without a new fetch stops at
			// the empty check instead of adding the same posts again.
			LinUserInfo.getInstance().clearPublishedPosts();		
		} catch (JSONException e) {
			// If parsing fails, jsonArray stays null and the list update below is skipped.
			LinLog.log("fragment", "LinPostFragment get published post error: " + e.getMessage());
		}	
			
		if( jsonArray != null )
		{
			// 上拉加载时追加，否则刷新整个列表
			if(!postListView.isFooterShown())
			{
				postList.clear();
			}

			// Each item fills a fresh entity, and keys it lacks keep the entity's defaults. An
			// item that throws JSONException is skipped, and the rest are still added.
			for( int i = 0; i < count; i++ )
			{
				try {
					LinPostEntity postEntity = new LinPostEntity();
					JSONObject jo = jsonArray.getJSONObject(i);
					if( jo.has("pid") )
						postEntity.pid = jo.getString("pid");
					if( jo.has("text") )
						postEntity.text = jo.getString("text");
					if( jo.has("create_at") )
					{
						// getString also returns a numeric JSON value as text, so create_at is
						// accepted whether it arrives as a number or a quoted string.
						postEntity.create_at = Long.parseLong(jo.getString("create_at"));
						postEntity.createTimeAllType();
					}
					postList.add(postEntity);
				} catch (JSONException e) {
					LinLog.log("fragment", "LinPostFragment set postEntity error: " + e.getMessage());
				}
			}
			
			try {
				postAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LinLog.log("fragment", "LinPostFragment update postListView error: " + e.getMessage());
			}
		}
	}
}
