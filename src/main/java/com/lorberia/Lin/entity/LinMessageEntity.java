/*
 * Plain data holder for one message row, filled field by field from the JSON objects of a fetched
 * message list.
 */
package com.lorberia.Lin.entity;

public class LinMessageEntity {
	public String mid;
	public String creator_avatar;
	public String creator_id;
	public String creator_name;
	public double lat;
	public double lon;
	public String text;
	public int type;
	public String pid;
	public double post_lat;
	public double post_lon;
	public String post_text;
	public String create_at;
}
