/*
 * Connects the Lua game scripts to Android through static methods. It gathers device and storage
 * facts, starts APK installs, turns maps into JSON text and supplies dialog phrases. Lua hands in
 * function handles through sdkInit, login, setGameSettingCallback and exitGameBehavior, and the
 * static fields keep them. The *Callback methods later pass a result to the stored handle through
 * Cocos2dxLuaJavaBridge, so the matching setter must run first. Several entry points have empty
 * bodies, and s_instance must be set before the device, install or FileProvider code runs.
 */
package com.zalrilin.fytx;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalrilin.push.Common;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeInterFace {

    public static String TAG = "NativeInterFace";
    public static GameActivityBase s_instance;
    /**
     * Each *_callback int holds a Lua function handle passed in from Lua; it stays 0 until a
     * setter stores one.
     */
    private static int init_callback = 0;//初始化回调函数ID
    private static int login_callback = 0;//登陆回调函数ID
    private static int logout_callback = 0;//退出登陆回调函数ID
    private static int pay_callback = 0;//支付回调函数ID
    private static int share_callback = 0;// 游戏分享回调ID
    private static int exit_game_callback = 0;// 退出游戏行为
    private static int bind_user_callback = 0;// 游戏注册账号绑定回调
    private static int game_setting_callback = 0;// 游戏设置更改回调
    private static int showDialogFuncId = 0;//显示lua对话框回调函数id
    private static boolean isSdkLogin = false; //是否sdk登录

    public static void openLogin() {

    }

    public static void openRecharge(String extrainfo) {

    }

    /**
     * Builds one pipe-separated string of eight fields: product, IMEI, network type, OS release,
     * upper-cased manufacturer, SDK level, model, and the IMEI-plus-MAC value from Common.
     */
    public static String get_device_info() {
        StringBuilder sb = new StringBuilder();
        TelephonyManager tm = (TelephonyManager) s_instance.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager connec = (ConnectivityManager) s_instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connec.getActiveNetworkInfo();
        // netType is WIFI only for an active Wi-Fi connection; every other case goes through the
        // mobile subtype lookup below.
        String netType = activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "UMKNOW";
        if (!netType.equals("WIFI")) {
            // Keys are TelephonyManager network-type codes; e.g. subtype 13 gives LTE, while a
            // code not in the map gives null.
            HashMap<Integer, String> map = new HashMap<Integer, String>();
            map.put(TelephonyManager.NETWORK_TYPE_1xRTT, "1xRTT");
            map.put(TelephonyManager.NETWORK_TYPE_CDMA, "CDMA");
            map.put(TelephonyManager.NETWORK_TYPE_EDGE, "EDGE");
            map.put(TelephonyManager.NETWORK_TYPE_EHRPD, "eHRPD");
            map.put(TelephonyManager.NETWORK_TYPE_EVDO_0, "EVDO");
            map.put(TelephonyManager.NETWORK_TYPE_EVDO_A, "EVDO");
            map.put(TelephonyManager.NETWORK_TYPE_EVDO_B, "EVDO");
            map.put(TelephonyManager.NETWORK_TYPE_GPRS, "GPRS");
            map.put(TelephonyManager.NETWORK_TYPE_HSDPA, "HSDPA");
            map.put(TelephonyManager.NETWORK_TYPE_HSPA, "HSPA");
            map.put(TelephonyManager.NETWORK_TYPE_HSPAP, "HSPA+");
            map.put(TelephonyManager.NETWORK_TYPE_HSUPA, "HSPA+");
            map.put(TelephonyManager.NETWORK_TYPE_IDEN, "iDen");
            map.put(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
            map.put(TelephonyManager.NETWORK_TYPE_UMTS, "UMTS");
            // 无可用网络时没有子类型
            netType = activeNetInfo != null ? map.get(activeNetInfo.getSubtype()) : null;
            // A null lookup or no active network leaves an empty field, so the pipe positions stay
            // fixed for whatever parses the string.
            netType = netType == null ? "" : netType;
        }
        sb.append(Build.PRODUCT);                 // 手机型号
        sb.append("|");
        sb.append(Common.getImei(s_instance));
        sb.append("|");
        sb.append(netType);
        sb.append("|");
        sb.append(Build.VERSION.RELEASE);// android系统版本号
        sb.append("|");
        sb.append(Build.MANUFACTURER.toUpperCase());// Build.MANUFACTURER:返回生产设备的品牌产商，如HTC。
        sb.append("|");
        sb.append(Build.VERSION.SDK);// Build.VERSION.SDK:android SDK版本
        sb.append("|");
        sb.append(Build.MODEL);      //手机型号代号
        sb.append("|");
        sb.append(Common.getImeiAndMac(s_instance));      //手机标识


        String deviceInfo = sb.toString();

        Log.d("获取手机标识：", deviceInfo);

        return deviceInfo;
    }

    /**
     * Reports storage to Lua as JSON, e.g. {"hasSDCard":"false"} when nothing is mounted;
     * hashMapToJson quotes every value, so the boolean arrives as a string. The handle is released
     * after its one call.
     */
    public static void getSdCardPath(int luaCallbackFunction) {

        HashMap<String, Object> data = new HashMap<String, Object>();

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            data.put("hasSDCard", false);
        } else {
            String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            data.put("hasSDCard", true);
            data.put("basePath", sdcardPath);

        }

        String jsonData = hashMapToJson(data);

        Log.d(TAG, "------------------------------------------------return nativeInfo:" + jsonData);
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, jsonData);
        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
    }

    /**
     * 验证是否有足够的空间(KB)，如果有 返回1 无 返回0
     */
    public static int checkAvailableBlock(int need_space) {
        // Returns 1 if either external storage or the system partition alone has at least
        // need_space KB free; the two amounts are never added.
        long sdcardSize = NativeInterFace.readSDCard();
        if (sdcardSize >= need_space) {
            return 1;
        }
        long sysSize = NativeInterFace.readSystem();
        if (sysSize >= need_space) {
            return 1;
        }
        return 0;
    }

    /**
     * 读取SDCARD信息
     */
    public static long readSDCard() {
        String state = Environment.getExternalStorageState();

        long blocSize = 0;
        long availableBlocks = 0;

        // When external storage is not mounted both factors stay 0, so the result is 0 KB.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            blocSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            availableBlocks = sf.getAvailableBlocks();

            Log.d("", "block大小:" + blocSize + ",block数目:" + blockCount + ",总大小:" + blocSize * blockCount / 1024 + "KB");
            Log.d("", "可用的block数目：:" + availableBlocks + ",剩余空间:" + availableBlocks * blocSize / 1024 + "KB");
        }

        // Free KB is free blocks times block size divided by 1024; e.g. 1000 blocks of 4096 bytes
        // gives 4000 KB.
        return availableBlocks * blocSize / 1024;
    }

    /**
     * 读取SYSTEM信息
     */
    public static long readSystem() {
        // Measures the partition holding Environment.getRootDirectory, with the same KB arithmetic
        // as readSDCard.
        File root = Environment.getRootDirectory();
        StatFs sf = new StatFs(root.getPath());
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        long availCount = sf.getAvailableBlocks();
        Log.d("", "block大小:" + blockSize + ",block数目:" + blockCount + ",总大小:" + blockSize * blockCount / 1024 + "KB");
        Log.d("", "可用的block数目：:" + availCount + ",可用大小:" + availCount * blockSize / 1024 + "KB");
        return availCount * blockSize / 1024;
    }

    /**
     * Starts the package installer for a local APK path; if the file is missing, or from API 24
     * has no content URI, it only logs and returns.
     */
    public static void updateAppVersion(String apkUrl) {
        Log.d(TAG, apkUrl);
        final File apkfile = new File(apkUrl);
        if (!apkfile.exists()) {
            Log.d(TAG, "file not exists");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);


        // From API 24 the installer is given a content URI from FileProvider. The authority,
        // package name plus .provider, has to match a provider the app declares, and the
        // read-permission flag lets the installer open the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //判读版本是否在7.0以上
            Log.d("新的安装程序逻辑", "开始");

            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
                Uri apkUri =
                        FileProvider.getUriForFile(s_instance, s_instance.getApplicationContext()
                                .getPackageName() + ".provider", apkfile);
                intent.setAction(Intent.ACTION_VIEW);
                //安装程序
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
            try {
                //安装应用
                Log.d("安装程序", "开始");
                s_instance.startActivity(intent);
                Log.d("安装程序", "调用成功");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //7.0以下版本
            Log.d("旧的安装程序逻辑", "开始");
            intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            s_instance.getBaseContext().startActivity(intent);
        }

    }


    /**
     * Builds a flat JSON object by string concatenation: each value is written with toString
     * inside quotes, null becomes an empty string, and the trailing comma is cut at lastIndexOf.
     * E.g. {a=1} gives {"a":"1"}; the map needs at least one entry for that cut to find a comma.
     */
    public static String hashMapToJson(HashMap<String, Object> map) {
        String string = "{";
        char split = '\"';
        for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> e = it.next();
            string += split + e.getKey() + split + ":";
            string += split + (e.getValue() == null ? "" : e.getValue().toString()) + split + ",";
        }
        string = string.substring(0, string.lastIndexOf(","));
        string += "}";
        return string;
    }

    public static void playerLevelUp(int playerLv) {

    }

    public static void openAccountCenter(String params) {

    }

    /**
     * Stores the handles that sdkInitCallback, logoutCallback and the ShowGame methods call, so
     * Lua must run this before any of those fire; param is not read.
     */
    public static void sdkInit(String param, int _init_callback, int _logout_callback, int _showDialogFuncId) {
        init_callback = _init_callback;
        logout_callback = _logout_callback;
        showDialogFuncId = _showDialogFuncId;
    }

     /**
      * Only records the handle that loginCallback later calls and releases.
      */
     public static void login(String param, int _login_callback) 
     {
    	 login_callback = _login_callback;
    }

    public static void pay(String param, int _pay_callback) {

    }

    /**
     * Unlike most handles here, this one is never released, so gameSettingCallback can reuse it.
     */
    public static void setGameSettingCallback(int _game_setting_callback) {
        game_setting_callback = _game_setting_callback;
    }

    /**
     * Records the handle that exitGameCallback calls once and then releases.
     */
    public static void exitGameBehavior(String param, int _exit_game_callback) {
        exit_game_callback = _exit_game_callback;
    }

    public static void share(String json_param, int _share_callback) {

    }

    public static void bindUser(String json_param, int _bind_user_callback) {

    }

    public static void onEnterGame(String json_param) {

    }

    // Lua调用

    // 显示游戏提示对话框(需lua回调函数支持.格式:dialogCallbackFuncId(param) )
    private static Runnable _dialogCallbackHdl = null;

    /**
     * Keys for the user-facing strings held in phrase_map.
     */
    public static enum PhraseEnum {
        LoginTimeOut,//登录超时,重试?
        LoginSending,//正在请求登录，请稍等
        BtnOK,//确定
        GetOrderFail,//游戏后台获取订单失败，请联系客服
        PayFail,// 支付时失败
        PaySending, // 支付请求中,请稍等...
    }

    /**
     * Filled once in the static block below; getPhrase returns null for any key not put there.
     */
    private static Hashtable<PhraseEnum, String> phrase_map = new Hashtable<PhraseEnum, String>();

    static {
        phrase_map.put(PhraseEnum.LoginTimeOut, "登录超时,重试?");
        phrase_map.put(PhraseEnum.LoginSending, "正在请求登录，请稍等");
        phrase_map.put(PhraseEnum.BtnOK, "确定");
        phrase_map.put(PhraseEnum.GetOrderFail, "游戏后台获取订单号失败，请联系客服");
        phrase_map.put(PhraseEnum.PayFail, "支付时失败");
        phrase_map.put(PhraseEnum.PaySending, "支付请求中,请稍等...");
    }

    public static String getPhrase(PhraseEnum phrase) {
        return phrase_map.get(phrase);
    }

    /** 显示游戏提示对话框(需lua回调函数支持.格式:dialogCallbackFuncId(param) ) */
    public static void ShowGameTipDialog(final PhraseEnum title, final PhraseEnum btn_name,
                                         final Runnable runnable) {
        String json_str = "";
        // Only the latest runnable is kept; luaDialogCallback runs it when Lua calls back. Title
        // and button text go to Lua as one JSON object, or as an empty string if building it
        // fails.
        _dialogCallbackHdl = runnable;

        try {
            JSONObject json = new JSONObject();
            json.put("title", NativeInterFace.getPhrase(title));
            json.put("btn_name", NativeInterFace.getPhrase(btn_name));
            json_str = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(NativeInterFace.showDialogFuncId, json_str);
    }

    /**
     * Both ShowGameMsgTips overloads send bare text, not JSON, to the same handle that
     * ShowGameTipDialog uses.
     */
    public static void ShowGameMsgTips(final PhraseEnum title) {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(NativeInterFace.showDialogFuncId,
                NativeInterFace.getPhrase(title));
    }

    public static void ShowGameMsgTips(final String str) {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(NativeInterFace.showDialogFuncId,
                str);
    }

    // jni callback （java回调lua）--------------------------------------------
    public static void onButtonClicked(String param) {

    }

    public static void onButtonCanceled(String param) {

    }

    /**
     * The stored runnable is not cleared, so each call runs it again.
     */
    public static void luaDialogCallback(String params) {
        if (_dialogCallbackHdl != null)
            _dialogCallbackHdl.run();
    }

    /**
     * The init handle is released after this call, so sdkInit must store a fresh handle before
     * init can be reported again.
     */
    public static void sdkInitCallback(String params){
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(NativeInterFace.init_callback, params);
        Cocos2dxLuaJavaBridge.releaseLuaFunction(NativeInterFace.init_callback);
    }

    /**
     * The logout handle is not released, so it can be called for every logout; the int is sent as
     * a decimal string.
     */
    public static void logoutCallback(int params){
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(NativeInterFace.logout_callback, String.valueOf(params));
    }

    public static void loginCallback(String res_json) {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(NativeInterFace.login_callback, res_json);
        Cocos2dxLuaJavaBridge.releaseLuaFunction(NativeInterFace.login_callback);
    }

    /**
     * The pay, share, exit and bind callbacks all call their stored handle once and then release
     * it; integer results are sent as decimal strings.
     */
    public static void payCallback(String res_json) {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(NativeInterFace.pay_callback, res_json);
        Cocos2dxLuaJavaBridge.releaseLuaFunction(NativeInterFace.pay_callback);
    }

    public static void shareCallback(int result) {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(NativeInterFace.share_callback, String.valueOf(result));
        Cocos2dxLuaJavaBridge.releaseLuaFunction(NativeInterFace.share_callback);
    }

    public static void exitGameCallback(int result) {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(NativeInterFace.exit_game_callback, String.valueOf(result));
        Cocos2dxLuaJavaBridge.releaseLuaFunction(NativeInterFace.exit_game_callback);
    }

    public static void bindUserCallback(int user_id) {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(NativeInterFace.bind_user_callback, String.valueOf(user_id));
        Cocos2dxLuaJavaBridge.releaseLuaFunction(NativeInterFace.bind_user_callback);
    }

    // is_change_account; 是否账号切换 0:否  1:是
    // dialog_call_back 对话框回调
    public static void gameSettingCallback(String is_change_account, String dialog_call_back)
            throws JSONException {
        // Builds a one-key JSON object whose key is the is_change_account text and whose value is
        // dialog_call_back, e.g. ("1","x") gives {"1":"x"}.
        JSONObject obj = new JSONObject();
        obj.put(is_change_account, dialog_call_back);
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(NativeInterFace.game_setting_callback, obj.toString());
    }

    // SDK登陆状态设置
    public static void setSdkLoginState(boolean param) {
        // Only stored here; getSdkLoginState reads it back.
        NativeInterFace.isSdkLogin = param;
    }

    public static boolean getSdkLoginState() {

        return NativeInterFace.isSdkLogin;
    }
}
