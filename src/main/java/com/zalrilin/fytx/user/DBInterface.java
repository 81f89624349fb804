/*
 * Where the accounts that signed in on this device are kept.
 */
package com.zalrilin.fytx.user;

import android.content.Context;

import java.util.List;

public interface DBInterface {
	void upDateUserInfo(Context context, UserInfo info);

	List<UserInfo> getUserInfo(Context context);
}
