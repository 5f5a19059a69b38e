/*
 * A text view that draws one post as a bullet comment scrolling from right to left, with its
 * distance in brackets after it. Call setWindowManager first so the start position knows the
 * width. Then call setTextPost, which builds the post, the paint, the random start and end
 * positions and the speed. After resumeAnimation, onDraw moves the text left each frame and
 * requests another redraw. Once the text passes endPos, the registered Runnable runs so the owner
 * can swap in a new post.
 */
package com.lorberia.Lin.post;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.tool.LinMath;

public class LinPostBullet extends TextView {
	private TextView textview; // 弹幕显示的实际控件
	
	private float fontSize; // 字体大小
	private float textLength = 0; // 整个文字的长度
	private float viewWidth = 0; // 使用此view的width
	private float viewHeight = 480; // 使用此view的height
	private float tx = 0;
	private float ty = 0;
	private float startPos = 0; // 最开始的位置
	private float endPos = 15; // 结束位置
	private boolean isStarting = false; // 是否开始飞
	private Paint contentPaint = null; // 内容画笔
	private Paint distPaint = null; // 距离画笔
	private Boolean isTextClicked = false; // 文字被点击了
	private Runnable changeBullet; // 触发改变弹幕的触发器
	private Boolean isResetting; // 是否正在重置中
	private String distStr; // 字符串距离
	
	private double speed; // 每次动画播放时文字移动的距离
	private int textColor; // 文字颜色
	
	private float radius = 3f; // 字体周边阴影效果，半径
	private int dx = 0; 
	private int dy = 5;
	private int color = 0x8c000000; // 阴影颜色
	
	private Context context;
	// 当前弹幕对应的post
	private LinPost post;
	
	public LinPostBullet(Context context, AttributeSet attrs){		
		super(context, attrs);
		this.context = context;
		init();
	}
	
	/**
	 * Returns without calling super, so the TextView's own layout step never runs.
	 */
	@Override
	protected void onLayout(boolean changed, int left, 
			int top, int right, int bottom) {
		return;
	}
	
	// 初始化方法
	private void init(){
		textview = this;
		// 按下时检测是否点在弹幕文字上
		this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Only the press records a hit, tested against the current scrolled tx; returning
				// false leaves the event unconsumed so later handlers can still read
				// getIsTextClicked.
				if(action == MotionEvent.ACTION_DOWN) {
					if(event.getX() > tx && event.getX() < tx + textLength) {
						isTextClicked = true;
					} else {
						isTextClicked = false;
					}
				}
				return false;
			}
		});
	}
	
	public void setWindowManager(WindowManager wm) {
		// 控件宽度为0时，使用屏幕尺寸
		viewWidth = this.getWidth();	
		if(viewWidth == 0 && wm != null){
			Display d = wm.getDefaultDisplay();
			viewWidth = d.getWidth();
			viewHeight = d.getHeight();
		}
		// E.g. a display 1920 pixels high gives a height of (1920 - 680) / 5 = 248.
		this.setHeight((int)((viewHeight - 680) / 5));
	}
	
	public void setTextPost(String post_content, String dist){
		isResetting = false;
		this.post = new LinPost();
		post.initPost(post_content, dist);
		
		if(post.getIs_viewed()){
			textColor = 0x99ffffff; // 如果被查看过，文字设置为白色半透明
		} else {
			textColor = 0xffffffff;
		}
		
		contentPaint = textview.getPaint();
		fontSize = post.getSize();
		this.setTextSize(fontSize);
		// Pixels moved per frame, somewhere from 2.0 up to just under 4.4.
		speed = 2.0 + (Math.random() * 2.4);
		contentPaint.setColor(textColor); 
		contentPaint.setTextSize(LinMath.sp2px(fontSize));
		textLength = contentPaint.measureText(post_content);
		// With viewWidth 1080 the text starts off the right edge, anywhere from 1080 to 1279.
		startPos = viewWidth + (int)(200.0 * Math.random());
		tx = startPos;
		// With textLength 300 this lands between -500 and -401, so the text has fully left the
		// view before the reset fires.
		endPos = (int)( -textLength - 200.000f + (100.0 * Math.random()) );
		ty =  this.getTextSize() + this.getPaddingTop(); // ty是文字基线位置，并非控件顶部
		// 设置字体阴影，颜色，半径，x和y偏移，纯色没有渐变
		textview.setShadowLayer(radius, dx, dy, color); 
		
		distStr = "";
		
		// The distance is only computed when both the post and the user have a positive
		// coordinate; otherwise distStr stays empty and onDraw shows " []".
		if( ( post.getLat() > 0 || post.getLon() > 0) && ( LinUserInfo.getInstance().getLatitude() > 0 || LinUserInfo.getInstance().getLongitude() > 0 ) ) {
			distStr = LinMath.getDistanceStr(post.getLat(), post.getLon(), LinUserInfo.getInstance().getLatitude(), LinUserInfo.getInstance().getLongitude());
		}
	}
	
	// 继续飞
	public void resumeAnimation(){
		isStarting = true;
		this.invalidate();
	}
	
	// 停止飞
	public void stopAnimation(){
		isStarting = false;
		this.invalidate();
	}
	
	// 获取当前弹幕post id
	public String getPostId() {
		return post.getPost_id();
	}
	
	// 获取当前弹幕的creatorId
	public String getCreatorId() {
		return post.getCreator_id();
	}
	
	public String getContent() {
		return post.getContent();
	}
	
	public String getDistStr() {
		return distStr;
	}
	
	public float getFontSize() {
		return fontSize;
	}
	
	/**
	 * Needs setTextPost to have run, as it uses contentPaint and post; tx is left unchanged, so
	 * the text keeps its place but gets a new random endPos.
	 */
	public void setFontSize(float fontSize) {
		// 在重新设定size时，同时更新textLength和endPos
		this.fontSize = fontSize;
		contentPaint.setTextSize(LinMath.sp2px(fontSize));
		textLength = contentPaint.measureText(post.getContent());
		endPos = (int)( -textLength - 200.000f + (100.0 * Math.random()) );
		this.invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		if(isStarting){
            // Color and size are restored every frame because the distance text below leaves the
            // paint at half size.
            contentPaint.setColor(textColor);
            contentPaint.setTextSize(LinMath.sp2px(fontSize));
			// tx和ty即文本的坐标,contentPaint是预先设置好的Paint对象
			canvas.drawText(post.getContent(), tx, ty, contentPaint);
			// 距离文字字号减半，格式为 [distance]
			contentPaint.setTextSize(LinMath.sp2px(fontSize) / 2);
			canvas.drawText(" [" + distStr + "]", tx + textLength, ty, contentPaint); 
			
			// 改变字符串横坐标位置
			tx -= speed;
			// tx keeps falling and invalidate keeps the loop going, so every later frame runs the
			// callback again unless setTextPost puts tx back at startPos.
			if(tx <= endPos){
				isResetting = true;
				// 改变弹幕的触发器
				if(changeBullet != null){
					changeBullet.run();
				}
			}
			// 强制重绘，此方法会触发ondraw事件
			this.invalidate();
		}
		super.onDraw(canvas);
	}
	
	protected String strContext(String strContent){
		
		int len = strContent.length();
	
		// E.g. a 15-character text becomes its first 12 characters plus "...".
		if(len > 12){
			return strContent.substring(0, 12) + "...";
		}
		return strContent;
	}
	
	/**
	 * Null until setTextPost first runs, which sets it to false; it becomes true on the frame that
	 * passes endPos.
	 */
	public Boolean getIsResetting() {
		return isResetting;
	}
	
	public void registerBulletChanging(Runnable changeB) {
		this.changeBullet = changeB;
	}
	
	public void setIsRead(Boolean is_read) {
		if (post != null) {
			post.setIs_viewed(is_read);
		}
		// onDraw reapplies textColor each frame, so the new color shows on the next redraw.
		if(is_read) {
			textColor = 0x99ffffff; 
		} else {
			textColor = 0xffffffff;
		}
	}
	
	public Boolean getIsTextClicked() {
		return isTextClicked;
	}
	
}
