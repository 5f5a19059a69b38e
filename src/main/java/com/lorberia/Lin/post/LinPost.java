/*
 * Holds one post as the app shows it: text, display style (color, orbit, size), position, read
 * flag, creation time, creator and vote counts. initPost fills most fields from one
 * comma-separated attribute string. The creator's name and avatar, the like and dislike counts and
 * the view count are set only through their setters.
 */
package com.lorberia.Lin.post;

/**
 * 一条弹幕帖子
 */
public class LinPost {
	private String post_id;
	private String content;
	private int color;
	private int orbit;
	private float size;
	private double lat;
	private double lon;
	private Boolean is_viewed = false;
	private long create_at;
	private String creator_id;
	private String creator_name;
	private String creator_avatar;
	private int like;
	private int dislike;
	private int view_count;
	
	/**
	 * d 格式: "pid,color,orbit,size,lat,lon,viewed,create_at,creator_id"
	 */
	public void initPost(String content, String d) {
		this.content = content;
		// split drops trailing empty fields and no count is checked, so a string with fewer than
		// nine fields, or an empty last field, throws ArrayIndexOutOfBoundsException, and a
		// non-numeric number field throws NumberFormatException; fields assigned before the
		// failure keep their new values.
		String[] attrs = d.split(",");
		post_id = attrs[0];
		color = Integer.parseInt(attrs[1]);
		orbit = Integer.parseInt(attrs[2]);
		size = Float.parseFloat(attrs[3]);
		lat = Double.parseDouble(attrs[4]);
		lon = Double.parseDouble(attrs[5]);
		// Only the exact text "1" marks the post viewed; "0", "true" or anything else gives false.
		is_viewed = "1".equals(attrs[6]);
		create_at = Long.parseLong(attrs[7]);
		creator_id = attrs[8];
	}
	
	public String getPost_id() {
		return post_id;
	}
	
	public void setPost_id(String post_id) {
		this.post_id = post_id;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public void setOrbit(int orbit) {
		this.orbit = orbit;
	}
	
	public float getSize() {
		return size;
	}
	
	public double getLat() {
		return lat;
	}
	
	public void setLat(double lat) {
		this.lat = lat;
	}
	
	public double getLon() {
		return lon;
	}
	
	public void setLon(double lon) {
		this.lon = lon;
	}
	
	public Boolean getIs_viewed() {
		return is_viewed;
	}
	
	public void setIs_viewed(Boolean is_viewed) {
		this.is_viewed = is_viewed;
	}
	
	public long getCreate_at() {
		return create_at;
	}
	
	public void setCreate_at(long create_at) {
		this.create_at = create_at;
	}
	
	public String getCreator_id() {
		return creator_id;
	}
	
	public void setCreator_id(String creator_id) {
		this.creator_id = creator_id;
	}
	
	public String getCreator_name() {
		return creator_name;
	}
	
	public void setCreator_name(String creator_name) {
		this.creator_name = creator_name;
	}
	
	public String getCreator_avatar() {
		return creator_avatar;
	}
	
	public void setCreator_avatar(String creator_avatar) {
		this.creator_avatar = creator_avatar;
	}
	
	public int getLike() {
		return like;
	}
	
	public void setLike(int like) {
		this.like = like;
	}
	
	public int getDislike() {
		return dislike;
	}
	
	public void setDislike(int dislike) {
		this.dislike = dislike;
	}
	
	public void setView_count(int view_count) {
		this.view_count = view_count;
	}
}
