/*
 * Holds one push notification: id, title, message, jump URL, time and version numbers. The
 * constructors set only id, title and message; no member sets the others, so they keep their
 * defaults.
 */
package com.zalrilin.push;

public class PushInfo {
	private int id = 0;
	/**
	 * 推送Title
	 */
	private String title = null;
	/**
	 * 推送内容
	 */
	private String message = null;
	/**
	 * 跳转URL
	 */
	private String url = null;
	/**
	 * 推送时间
	 */
	private long time = 0;
	/**
	 * 版本信息
	 */
	private int[] version = null;


	public PushInfo() {
	}

	public PushInfo(int Id, String Title, String Message) {
		id = Id;
		title = Title;
		message = Message;
	}

	/**
	 * This constructor always uses id 1.
	 */
	public PushInfo(String Title, String Message) {
		id = 1;
		title = Title;
		message = Message;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public long getTime() {
		return time;
	}

	/**
	 * 获取跳转URL
	 * 
	 * @return 若返回null则表示不需要跳转
	 */
	public String getUrl() {
		// An empty URL is stored back as null, so this call and later ones return null for it.
		if (url != null && url.equals(""))
			url = null;
		return url;
	}

	public int[] getVersions() {
		return version;
	}


}
