/*
 * Keeps static state for a change-user entry point. init stores the activity and login type,
 * builds a per-channel JSON URL and starts an asynchronous fetch, whose reply sets
 * isShowChangeUser from its openZalrilin field. showChangeUser opens SelectRolesActivity only once
 * that flag is true, so calling it before the reply arrives does nothing. record saves a UserInfo
 * through the DBInterface using the activity stored by init, so init must run first.
 */
package com.zalrilin.fytx.user;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnerSdkHelper {
    private static String TAG = "ownersdk";
    /**
     * Shared by showChangeUser and record; null until init runs.
     */
    public static Activity context;
    private static Boolean ShowOper=false;
    private static Boolean isShowChangeUser=false;
    private static String checkIsShowChangeUserUrl="";
    public static String login_type="";
    private static DBInterface db = new DBImpl();

    public static void init(Activity act, String channel, String login_types){
        context=act;
        // The base comes from the "channel_server" preference with a built-in default; e.g.
        // channel "abc" gives base + "/static/channel/abc.json".
        checkIsShowChangeUserUrl =  act.getSharedPreferences("zalrilin_sdk", Activity.MODE_PRIVATE)
                .getString("channel_server", "http://server.game-portal.example") + "/static/channel/" + channel +".json";
        login_type=login_types;
        // The fetch is asynchronous, so the flag is still false when init returns.
        checkChangeUserStatus();
    }

    public static void checkChangeUserStatus(){
        AsyncHttpClient client = new AsyncHttpClient();
        //发送get请求
        client.get(checkIsShowChangeUserUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                Log.e("owner", checkIsShowChangeUserUrl+" >>>> " + content);
                JSONObject jObject = null;
                try {
                    jObject = new JSONObject(content);

                    // Only a value of exactly 1 turns the entry on; any other number turns it off.
                    // A missing field or malformed JSON throws, which leaves the previous value.
                    if(jObject.getInt("openZalrilin")==1){
                        isShowChangeUser=true;
                    }else {
                        isShowChangeUser=false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Throwable error, String content) {
                Log.e("owner--->失败", content + "");
            }
        });
    }

    public static void showChangeUser(){
        if(isShowChangeUser){
            Intent intent = new Intent(context, SelectRolesActivity.class);
            context.startActivity(intent);
        }
    }

    public static boolean isShowChangeUser(){
        return isShowChangeUser;
    }

    public static boolean isShowOper(){
        return ShowOper;
    }

    /**
     * Copies each argument into a new UserInfo and hands it to upDateUserInfo with the activity
     * saved by init.
     */
    public static void record(String openId,String userType,String serverId,String userName,String userId,String level,String loginType,String Custom) {
        UserInfo userInfo=new UserInfo();
        userInfo.setOpenId(openId);
        userInfo.setUserType(userType);
        userInfo.setServerId(serverId);
        userInfo.setUserName(userName);
        userInfo.setUserId(userId);
        userInfo.setLevel(level);
        userInfo.setLoginType(loginType);
        userInfo.setCustom(Custom);
        db.upDateUserInfo(context,userInfo);
    }

}
