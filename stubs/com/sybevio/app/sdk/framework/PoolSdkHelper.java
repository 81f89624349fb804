/*
 * Stand-in for the channel sign-in and billing SDK's entry point (a host service, not rebuilt
 * here). init answers code 11 (init success). login signs in the account stored on this machine
 * in the "poolsdk" preferences (openId, username), and fails before init or when none is stored.
 * pay always answers failed: nothing is paid here. The exit dialog answers 1 (exit) or -1 (stay).
 * The user centre is a plain dialog naming the signed-in account, and exists only once one is.
 */
package com.sybevio.app.sdk.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

public class PoolSdkHelper {
    public static final int INIT_SUCCESS = 11;
    private static Activity sActivity;
    private static PoolLoginInfo sUser;

    public static void init(Activity activity, PoolSDKCallBackListener listener) {
        sActivity = activity;
        listener.poolSdkCallBack(INIT_SUCCESS, "init success");
    }

    public static void login(String custom, PoolLoginListener listener) {
        sUser = null;
        if (sActivity == null) {
            listener.onLoginFailed("sdk not inited");
            return;
        }
        SharedPreferences prefs = sActivity.getSharedPreferences("poolsdk", Context.MODE_PRIVATE);
        String openId = prefs.getString("openId", null);
        if (openId == null) {
            listener.onLoginFailed("no account on this machine");
            return;
        }
        PoolLoginInfo info = new PoolLoginInfo();
        info.userType = "pool";
        info.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        info.openID = openId;
        info.username = prefs.getString("username", openId);
        info.token = Integer.toHexString((openId + info.timestamp).hashCode());
        info.serverSign = Integer.toHexString((info.token + custom).hashCode());
        sUser = info;
        listener.onLoginSuccess(info);
    }

    public static void pay(PoolPayInfo payInfo, PoolPayListener listener) {
        listener.onPayFailed(String.valueOf(payInfo.values.get("custom")), "unpaid");
    }

    public static boolean hasChannelCenter() {
        return sUser != null;
    }

    public static void openChannelCenter() {
        new AlertDialog.Builder(sActivity).setTitle("user centre").setMessage(sUser.username).show();
    }

    public static void submitRoleData(PoolRoleInfo roleInfo, PoolRoleListener listener) {
        listener.onRoleDataSuccess(roleInfo.verboseInfo());
    }

    public static boolean hasExitDialog() {
        return true;
    }

    public static void showExitDialog(PoolExitDialogListener listener) {
        new AlertDialog.Builder(sActivity)
                .setMessage("exit?")
                .setPositiveButton("exit", (d, w) -> listener.onDialogResult(1, "exit"))
                .setNegativeButton("stay", (d, w) -> listener.onDialogResult(-1, "cancel"))
                .show();
    }
}
