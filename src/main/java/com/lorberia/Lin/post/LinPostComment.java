/*
 * Holds one comment on a post: the post's id, its text, a position stored as floats, the creation
 * time and the creator's id, name and avatar. It is filled field by field through setters, and
 * every field stays null or zero until its setter is called.
 */
package com.lorberia.Lin.post;

/**
 * 帖子的一条评论
 */
public class LinPostComment {
	private String post_id;
	private String content;
	private float lat;
	private float lon;
	private String creator_id;
	private String creator_name;
	private String creator_avatar;
	private long create_at;
	
	public void setPost_id(String post_id) {
		this.post_id = post_id;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setLat(float lat) {
		this.lat = lat;
	}
	
	public void setLon(float lon) {
		this.lon = lon;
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
	
	public long getCreate_at() {
		return create_at;
	}
	
	public void setCreate_at(long create_at) {
		this.create_at = create_at;
	}
}
