/*
 * One account that signed in on this device, as OwnerSdkHelper.record keeps it.
 */
package com.zalrilin.fytx.user;

/**
 * A plain holder of eight strings with no checks; level and serverId are text too. DBImpl writes
 * each field to the column of the same name, reads it back, and matches rows on openId.
 */
public class UserInfo {
	/**
	 * DBImpl updates rows by this key, so two UserInfo objects with the same openId share one row.
	 */
	private String openId;
	private String userType;
	private String serverId;
	private String userName;
	private String userId;
	private String level;
	private String loginType;
	private String custom;

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}
}
