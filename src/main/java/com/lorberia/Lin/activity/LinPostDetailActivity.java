/*
 * Shows one post with its author, vote counts and a pull-to-refresh comment list, and lets the
 * user vote once and add comments. Each network call runs on its own thread and posts only a
 * status string to the single handler. The handler reads the response body from the shared
 * LinHttpManager.getResStr() and dispatches on that status. Loading is chained: the post detail
 * reply triggers the like status fetch, and that reply loads the first comment page once
 * parsePostDetail has marked the list refreshing. A vote waits for a location fix or failure from
 * LinBaiduGPSManager before it is sent, and back() hands the vote made here and the post id to the
 * caller.
 */
package com.lorberia.Lin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorberia.Lin.R;
import com.lorberia.Lin.adapter.LinPostCommentAdapter;
import com.lorberia.Lin.custom.LinActivity;
import com.lorberia.Lin.gps.LinBaiduGPSManager;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.post.LinPost;
import com.lorberia.Lin.post.LinPostComment;
import com.lorberia.Lin.tool.LinLog;
import com.lorberia.Lin.tool.LinStatus;
import com.lorberia.Lin.tool.LinToast;
import com.lorberia.image.AsynImageLoader;
import com.meg7.widget.CustomShapeImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinPostDetailActivity extends LinActivity{

	private String activity_name = "post_detail";
	private String post_id;
	private String creator_id;
	private String creator_avatar;
	private String content;
	private String dist;
	/**
	 * True from a comment send until its reply arrives; it blocks a second send while the input is
	 * disabled.
	 */
	private boolean isSendingComment;
	
	private int like_count = 0;
	private int dislike_count = 0;
	/**
	 * Page size for comment requests; the offset for the next page is the number of comments
	 * already held.
	 */
	private int groupLoadCount = 10;
	/**
	 * Vote made during this visit: 0 for none, 1 for like, -1 for dislike. Only parseLikeResponse
	 * sets it, and back() returns it.
	 */
	private int clickLike = 0;
	private final static String LIKE_STATUS_POSTING = "posting";
	private final static String LIKE_STATUS_POSTED = "posted";
	private final static String LIKE_STATUS_PREPOST = "prepost";
	/**
	 * One shared state covers both buttons. Prepost allows a vote, posting holds while a request
	 * is out, and posted is set after success or when the server reports an earlier vote. Failures
	 * return to prepost. It is only ever assigned one of these three constants, so the == checks
	 * in the click handler compare correctly.
	 */
	private String likePostStatus = LIKE_STATUS_PREPOST;
	
	private LinPost post;
	
	private TextView contentTv;
	private TextView distTv;
	private ImageView likeBtn;
	private ImageView dislikeBtn;
	private Button sendCommentBtn;
	private TextView likeTv;
	private TextView dislikeTv;
	private TextView noCommentTv;
	private TextView creatorName;
	private TextView createAt;
	private EditText inputText;
	private CustomShapeImageView avatarImageView;
	
	private PullToRefreshListView commentListView;
	private ArrayList<LinPostComment> commentList;
	private LinPostCommentAdapter commentAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setActivityName(activity_name);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_detail);
		init();
	}
	
	/**
	 * Reads the post id and display text from the launching intent and fills what is known at
	 * once. It then starts the detail fetch and the read mark on parallel threads; everything else
	 * waits for the detail reply.
	 */
	private void init(){
		post = new LinPost();
		Intent intent = getIntent();
		post_id = intent.getStringExtra("post_id");
		creator_id = intent.getStringExtra("creator_id");
		content = intent.getStringExtra("content");
		dist = intent.getStringExtra("dist");
		contentTv = findViewById(R.id.contentTxt);
		distTv = findViewById(R.id.distTv);
		creatorName = findViewById(R.id.creatorName);
		createAt = findViewById(R.id.createAt);
		likeTv = findViewById(R.id.like);
		dislikeTv = findViewById(R.id.dislike);
		likeBtn = findViewById(R.id.likeBtn);
		noCommentTv = findViewById(R.id.noCommentTxt);
		dislikeBtn = findViewById(R.id.dislikeBtn );
		sendCommentBtn = findViewById(R.id.sendCommentBtn);
		inputText = findViewById(R.id.inputText);
		avatarImageView = findViewById(R.id.avatarImageView);
		commentListView = findViewById(R.id.commentListView);
		contentTv.setText(content);
		// A null or empty distance shows a fixed placeholder label instead.
		if(dist != null && !"".equals(dist)){
			distTv.setText(dist);
		}else{
			distTv.setText("未知");
		}
		initCommentList();
		fetchPostDetail();
		markAsRead();
	}
	
	// 初始化列表，给listview 绑定事件
	private void initCommentList(){
		// 设置模式，可以下拉刷新和加载
		commentListView.setMode(PullToRefreshBase.Mode.BOTH);
		// 取消掉listview的分割线显示
		commentListView.getRefreshableView().setDividerHeight(0);
		// 设置滑动到底部时显示的文字
		commentListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
		commentListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
		commentListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load_comment));

		// 添加滑动到底端与顶端的监听
		commentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Ignores a pull while a load is already in flight, including the first load
				// started after the detail arrives.
				if(!commentListView.getIsRefreshing()){
					commentListView.setIsRefreshing(true);
					int position = 0;
					// A shown footer means the user pulled up to load more, so the request starts
					// after the comments already held. For example, with 10 loaded it asks for
					// offset 10, count 10. A pull down asks for offset 0, and updateCommentList
					// then replaces the list.
					if(commentListView.isFooterShown()){
						position = commentList.size();
					}
					getPostComments(position,groupLoadCount);
				}
			};
		});
		
		
		commentAdapter = new LinPostCommentAdapter(this);
		commentListView.setAdapter(commentAdapter);
		commentList = new ArrayList<LinPostComment>();
		commentAdapter.setComnentList(commentList);
	}
	
	// 从服务器上获取discussion
	private void getPostComments(final int position,final int count){
		Thread thread =  new Thread(new Runnable() {
			public void run() {
				// position is the offset into the post's comments and count is the page size.
				String res = LinHttpManager.getInstance().fetchPostComment(LinPostDetailActivity.this,post_id,position,count);
				Message msg = handler.obtainMessage();
				msg.obj = res;
		        handler.sendMessage(msg);
			}
		});
		thread.start();
	}
	
	/**
	 * Runs alongside fetchPostDetail; its reply goes through the same handler, and no handler
	 * branch matches it here.
	 */
	private void markAsRead(){
		new Thread(new Runnable() {
			public void run() {
				String res = LinHttpManager.getInstance().markPostAsRead(LinPostDetailActivity.this,post_id);
				Message msg = handler.obtainMessage();
				msg.obj = res;
		        handler.sendMessage(msg);
			}
		}).start();
	}
	
	private void fetchPostDetail(){
		new Thread(new Runnable() {
			public void run() {
				String res = LinHttpManager.getInstance().fetchPostDetail(LinPostDetailActivity.this,post_id);
				Message msg = handler.obtainMessage();
				msg.obj = res;
		        handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Called only from the handler after the detail reply, whether it succeeded or failed, so the
	 * two requests never run at the same time.
	 */
	private void fetchLikeStatus(){
		new Thread(new Runnable() {
			public void run() {
				String res = LinHttpManager.getInstance().fetchLikeStatus(LinPostDetailActivity.this,post_id);
				Message msg = handler.obtainMessage();
				msg.obj = res;
		        handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Attached only in initPostUI, so the vote and send buttons do nothing until the post detail
	 * has parsed.
	 */
	private View.OnClickListener clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			if(v.getId() == R.id.likeBtn){
				// A vote is refused once one is recorded or while one is in flight.
				if(likePostStatus == LIKE_STATUS_POSTED){
					LinToast.getInstance().show("您已点过赞或踩");
				}else if(likePostStatus == LIKE_STATUS_POSTING){
					LinToast.getInstance().show("正在提交中...");
				}else{
					// Both location callbacks are registered before startLocate, so either outcome
					// sends the vote. The status stays prepost until one of them fires.
					LinBaiduGPSManager.getInstance().registerReceiveLocationOK(new Runnable() {
						public void run() {
							LinBaiduGPSManager.getInstance().stopLocate();
							likePostStatus = LIKE_STATUS_POSTING;
							new Thread(new Runnable() {
								public void run() {
									String res = LinHttpManager.getInstance().likePost(LinPostDetailActivity.this,post_id);
									Message msg = handler.obtainMessage();
									msg.obj = res;
							        handler.sendMessage(msg);
								}
							}).start();
						}
					});
					// On a failed fix the vote is still sent, without a stopLocate call.
					LinBaiduGPSManager.getInstance().registerReceiveLocationFailed(new Runnable() {
						public void run(){
							likePostStatus = LIKE_STATUS_POSTING;
							new Thread(new Runnable() {
								public void run() {
									String res = LinHttpManager.getInstance().likePost(LinPostDetailActivity.this,post_id);
									Message msg = handler.obtainMessage();
									msg.obj = res;
							        handler.sendMessage(msg);
								}
							}).start();
						}
					});
					LinBaiduGPSManager.getInstance().startLocate();
				}
			}else if(v.getId() == R.id.dislikeBtn){
				// Mirrors the like branch but calls dislikePost.
				if(likePostStatus == LIKE_STATUS_POSTED){
					LinToast.getInstance().show("您已点过赞或踩");
				}else if(likePostStatus == LIKE_STATUS_POSTING){
					LinToast.getInstance().show("正在提交中...");
				}else{
					LinBaiduGPSManager.getInstance().registerReceiveLocationOK(new Runnable() {
						public void run() {
							LinBaiduGPSManager.getInstance().stopLocate();
							likePostStatus = LIKE_STATUS_POSTING;
							new Thread(new Runnable() {
								public void run() {
									String res = LinHttpManager.getInstance().dislikePost(LinPostDetailActivity.this,post_id);
									Message msg = handler.obtainMessage();
									msg.obj = res;
							        handler.sendMessage(msg);
								}
							}).start();
						}
					});
					LinBaiduGPSManager.getInstance().registerReceiveLocationFailed(new Runnable() {
						public void run(){
							likePostStatus = LIKE_STATUS_POSTING;
							new Thread(new Runnable() {
								public void run() {
									String res = LinHttpManager.getInstance().dislikePost(LinPostDetailActivity.this,post_id);
									Message msg = handler.obtainMessage();
									msg.obj = res;
							        handler.sendMessage(msg);
								}
							}).start();
						}
					});
					LinBaiduGPSManager.getInstance().startLocate();
				}
			}else if(v.getId() == R.id.sendCommentBtn){
				// An empty input is ignored without a message.
				if(inputText.getText().length() > 0){
					if(isSendingComment){
						LinToast.getInstance().show("正在提交中...");
					}else{
						isSendingComment = true;
						// The input stays disabled until the handler gets the create reply,
						// whether it succeeded or failed.
						inputText.setEnabled(false);
						new Thread(new Runnable() {
							public void run() {
								String res = LinHttpManager.getInstance().createPostComment(LinPostDetailActivity.this,inputText.getText().toString(),post_id);
								Message msg = handler.obtainMessage();
								msg.obj = res;
						        handler.sendMessage(msg);
							}
						}).start();
					}
				}
			}
		}
	};
	
	/**
	 * Built during activity construction on the main thread, so it runs there and can touch views.
	 * A status matching no branch is dropped.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	// When the base class's gotoLoginActivity() returns true, the activity closes and the
        	// reply is not handled.
        	if(gotoLoginActivity()){
        		finishThis();
        	}else{
	        	// Either way, the like status is fetched next. Once it is in, a parsed detail loads
	        	// the first comment page, so the two replies do not meet in getResStr().
	        	if(String.valueOf(msg.obj).equals(LinStatus.FETCH_POST_DETAIL_OK)) {
	        		parsePostDetail();
	        		fetchLikeStatus();
	        	}else if(String.valueOf(msg.obj).equals(LinStatus.FETCH_POST_DETAIL_FAILED) ||  String.valueOf(msg.obj).equals(LinStatus.FETCH_POST_DETAIL_EXCEPTION)) {
	        		LinToast.getInstance().show("获取弹幕详情失败");
	        		fetchLikeStatus();
	        	}else if(String.valueOf(msg.obj).equals(LinStatus.FETCH_POST_COMMENT_OK)) {
	        		// Each comment reply, good or bad, clears the refreshing mark so the next pull
	        		// is accepted.
	        		updateCommentList(LinHttpManager.getInstance().getResStr());
	        		commentListView.setIsRefreshing(false);
	        		commentListView.onRefreshComplete();
	        	}else if(String.valueOf(msg.obj).equals(LinStatus.FETCH_POST_COMMENT_FAILED) ||  String.valueOf(msg.obj).equals(LinStatus.FETCH_POST_COMMENT_EXCEPTION)) {
	        		LinToast.getInstance().show("网络不给力哦,请下拉再刷新!");
	        		commentListView.setIsRefreshing(false);
	        		commentListView.onRefreshComplete();
	        	}else if(String.valueOf(msg.obj).equals(LinStatus.FETCH_LIKE_STATUS_OK)) {
	        		parseLikeStatus(LinHttpManager.getInstance().getResStr());
	        		// Loads the first page only if the list is marked refreshing. After a failed
	        		// detail, parsePostDetail has not set that mark, so comments wait for a pull.
	        		if(commentListView.getIsRefreshing()) getPostComments(0, groupLoadCount);
	        	}else if(String.valueOf(msg.obj).equals(LinStatus.FETCH_LIKE_STATUS_FAILED) ||  String.valueOf(msg.obj).equals(LinStatus.FETCH_LIKE_STATUS_EXCEPTION)) {
	        		if(commentListView.getIsRefreshing()) getPostComments(0, groupLoadCount);
	        	}else if(String.valueOf(msg.obj).equals(LinStatus.LIKE_POST_OK)) {
	        		parseLikeResponse(LinHttpManager.getInstance().getResStr(), true);
	        	}else if(String.valueOf(msg.obj).equals(LinStatus.LIKE_POST_FAILED) ||  String.valueOf(msg.obj).equals(LinStatus.LIKE_POST_EXCEPTION)) {
	        		// A failed vote returns to prepost so the user can tap again.
	        		likePostStatus = LIKE_STATUS_PREPOST;
	        		LinToast.getInstance().show("点赞提交失败");
	        	}else  if(String.valueOf(msg.obj).equals(LinStatus.DISLIKE_POST_OK)) {
	        		parseLikeResponse(LinHttpManager.getInstance().getResStr(), false);
	        	}else if(String.valueOf(msg.obj).equals(LinStatus.DISLIKE_POST_FAILED) ||  String.valueOf(msg.obj).equals(LinStatus.DISLIKE_POST_EXCEPTION)) {
	        		likePostStatus = LIKE_STATUS_PREPOST;
	        		LinToast.getInstance().show("点踩提交失败");
	        	}else if(String.valueOf(msg.obj).equals(LinStatus.CREATE_POST_COMMENT_OK)) {
	        		// Clears and re-enables the input before parsing, so a bad reply body still
	        		// frees the form.
	        		inputText.setText("");
	        		inputText.setEnabled(true);
	        		isSendingComment = false;
	        		parseCreateCommentResponse(LinHttpManager.getInstance().getResStr());
	        	}else if(String.valueOf(msg.obj).equals(LinStatus.CREATE_POST_COMMENT_FAILED) ||  String.valueOf(msg.obj).equals(LinStatus.CREATE_POST_COMMENT_EXCEPTION)) {
	        		inputText.setEnabled(true);
	        		isSendingComment = false;
	        		LinToast.getInstance().show("提交评论失败");
	        	}
        	}
        }
    };
    
	/**
	 * Any missing key or wrong type throws and is logged. It also skips initPostUI and the
	 * refreshing mark, so the buttons get no listeners and no comment page loads on its own.
	 */
	private void parsePostDetail(){
		try {
			JSONObject obj = new JSONObject(LinHttpManager.getInstance().getResStr());
			JSONObject contentObj = (JSONObject) obj.get("content");
			JSONObject danmakuObj = (JSONObject) obj.get("danmaku_attr");
			JSONArray locArray = obj.getJSONArray("loc");
			post.setPost_id(obj.getString("pid"));
			post.setContent(contentObj.getString("words"));
			post.setColor(danmakuObj.getInt("color"));
			post.setOrbit(danmakuObj.getInt("orbit"));
			post.setLike(obj.getInt("likes_count"));
			post.setDislike(obj.getInt("dislikes_count"));
			post.setCreator_id(obj.getString("creator_id"));
			post.setCreator_avatar(obj.getString("creator_avatar"));
			post.setCreator_name(obj.getString("creator_name"));
			post.setCreate_at(obj.getLong("create_at"));
			// loc holds longitude at index 0 and latitude at index 1.
			post.setLon(locArray.getDouble(0));
			post.setLat(locArray.getDouble(1));
			post.setView_count(obj.getInt("views_count"));
			initPostUI();
			// Marked as refreshing so a pull before and during the first load is ignored; the like
			// status reply starts that load.
			commentListView.setIsRefreshing(true);
        } catch (Exception e) {
            LinLog.log("activity","LinPostDetailActivity parsePostDetail Exception: "+e.getMessage());
        }
	}
	
	private void initPostUI(){
		// Server counts seed the local counters, which each vote reply later replaces.
		like_count = post.getLike();
		dislike_count = post.getDislike();
		creator_avatar = post.getCreator_avatar();
		creatorName.setText(post.getCreator_name());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// create_at is taken as milliseconds since the epoch and shown in the device's local time.
		createAt.setText(format.format(new Date(post.getCreate_at())));
		likeTv.setText("顶"+like_count);
		dislikeTv.setText("踩"+dislike_count);
		AsynImageLoader.getInstance().showImageAsyn(avatarImageView,creator_avatar,R.drawable.default_avatar);
		likeBtn.setOnClickListener(clickHandler);
		dislikeBtn.setOnClickListener(clickHandler);
		sendCommentBtn.setOnClickListener(clickHandler);
	}
	
	/**
	 * Appends a page after a pull-up, or replaces the list after a pull-down or the first load,
	 * depending on whether the footer is shown.
	 */
	private void updateCommentList(String res) {
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONObject(res).getJSONArray("comments");
			int count = jsonArray.length();
			// An empty page leaves the list as it is. The empty label appears only when nothing
			// has ever been loaded, and the toast shows either way.
			if(count == 0){
				if(commentList.size() == 0){
					noCommentTv.setVisibility(View.VISIBLE);
				}
				LinToast.getInstance().show("没有更多信息了!"); 
				return;
			}
		} catch (JSONException e) {
			// A bad body leaves jsonArray null, so the list and adapter stay unchanged.
			LinLog.log("activity","LinPostDetailActivity set comments JSONException: "+e.getMessage());
		}
		if (jsonArray!=null) {//加入数据
			if(!commentListView.isFooterShown()){
				commentList.clear();
			}
			int len = jsonArray.length();
    		for (int i = 0; i < len; i++) {
    			// Each entry is parsed on its own, so one bad comment is skipped and the rest are
    			// still added.
    			try {
    				LinPostComment postComment = new LinPostComment();
    				postComment.setPost_id(jsonArray.getJSONObject(i).getString("cid"));
    				postComment.setContent(jsonArray.getJSONObject(i).getString("text"));
    				postComment.setLat((float) jsonArray.getJSONObject(i).getDouble("lat"));
    				postComment.setLon((float) jsonArray.getJSONObject(i).getDouble("lon"));
    				postComment.setCreator_avatar(jsonArray.getJSONObject(i).getString("creator_avatar"));
    				postComment.setCreator_id(jsonArray.getJSONObject(i).getString("creator_id"));
    				postComment.setCreator_name(jsonArray.getJSONObject(i).getString("creator_name"));
    				postComment.setCreate_at(jsonArray.getJSONObject(i).getLong("create_at"));
    				commentList.add(postComment);
				} catch (JSONException e) {
					LinLog.log("activity","LinPostDetailActivity set postComment JSONException: "+e.getMessage());
				}
    		}
    		try {
				commentAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LinLog.log("activity","LinPostDetailActivity updateCommentList Exception: "+e.getMessage());
			}
		}
	}
	
	/**
	 * Status 1 marks a past like and 2 a past dislike; both lock voting. Any other value leaves
	 * voting open.
	 */
	private void parseLikeStatus(String response){
		try{
			JSONObject obj = new JSONObject(response);
			int status = obj.getInt("status");
			if(status==1){
				likeBtn.setBackgroundResource(R.drawable.like_on);
				likePostStatus = LIKE_STATUS_POSTED;
			}else if(status==2){
				dislikeBtn.setBackgroundResource(R.drawable.dislike_on);
				likePostStatus = LIKE_STATUS_POSTED;
			}
		}catch(Exception e){
			LinLog.log("activity","LinPostDetailActivity parseLikeStatus Exception: "+e.getMessage());
		}
	}
	
	/**
	 * Uses the server's fresh counts rather than adding one locally, then records the vote's
	 * direction for back(). A parse failure leaves the status at posting.
	 */
	private void parseLikeResponse(String str,Boolean isLike){
		try{
			JSONObject obj = new JSONObject(str);
			like_count = obj.getInt("likes_count");
			dislike_count = obj.getInt("dislikes_count");
			likeTv.setText("顶"+like_count);
			dislikeTv.setText("踩"+dislike_count);
			if(isLike){
				likeBtn.setBackgroundResource(R.drawable.like_on);
				clickLike = 1;
			}else{
				dislikeBtn.setBackgroundResource(R.drawable.dislike_on);
				clickLike = -1;
			}
			likePostStatus = LIKE_STATUS_POSTED;
		}catch(Exception e){
			LinLog.log("activity","LinPostDetailActivity parseLikeResponse Exception: "+e.getMessage());
		}
	}
	
	/**
	 * Author name and avatar come from the local user info and the rest from the reply. The new
	 * comment goes to the top of the list, and the view scrolls there.
	 */
	private void parseCreateCommentResponse(String str){
		try{
			JSONObject obj = new JSONObject(str);
			LinPostComment comment = new LinPostComment();
			comment.setCreator_avatar(LinUserInfo.getInstance().getAvatarurl());
			comment.setCreator_name(LinUserInfo.getInstance().getNickname());
			comment.setCreate_at(obj.getLong("create_at"));
			comment.setCreator_id(obj.getString("creator_id"));
			comment.setLat((float) obj.getDouble("lat"));
			comment.setLon((float) obj.getDouble("lon"));
			comment.setContent(obj.getString("text"));
			comment.setPost_id(obj.getString("pid"));
			commentList.add(0, comment);
			commentAdapter.notifyDataSetChanged();
			commentListView.getRefreshableView().smoothScrollToPosition(0);
			noCommentTv.setVisibility(View.GONE);
		}catch(Exception e){
			LinLog.log("activity","LinPostDetailActivity parseCreateCommentResponse Exception: "+e.getMessage());
		}
	}

	/**
	 * Returns the vote made here (0, 1 or -1) with the post id as the activity result.
	 */
	public void back(View v){
  		Intent intent=new Intent();  
  		intent.setClass(LinPostDetailActivity.this,LinSquareActivity.class);  
  		intent.putExtra("likedata", clickLike);
  		intent.putExtra("postid",post_id);
  		setResult(RESULT_OK, intent);  
  		finish(); 
  	} 
	
}
