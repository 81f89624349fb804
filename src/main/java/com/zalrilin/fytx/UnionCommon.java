/*
 * Bridges the Lua game layer and a platform SDK wrapper held in unionInterface. Lua calls these
 * static methods, which store Lua callback ids and forward work to the wrapper. SDK results come
 * back through init, loginGame and setUserCenterState, which call the stored Lua functions. SDK
 * calls are posted to the Android UI thread through GameActivityBase.instance, and Lua calls to
 * the GL thread. receiveMsg decodes JSON messages from Lua by their _functionId and fills the
 * shared static player, server and channel fields. setUnionInterface must run before any method
 * that uses the wrapper, and most entry points skip the SDK while
 * OwnerSdkHelper.isShowChangeUser() is true.
 */
package com.zalrilin.fytx;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonObject;
import com.zalrilin.application.BApplication;
import com.zalrilin.fytx.user.OwnerSdkHelper;

import java.util.Date;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class UnionCommon {

    /**
     * ExitGame, zalrilinRecharge, openRecharge, openUserCenter, initSDK, openLogin and receiveMsg all
     * dereference this field, so it must be set through setUnionInterface first.
     */
    private static UnionInterface unionInterface = null;

    public static UnionInterface getUnionInterface() {
        return unionInterface;
    }

    public static void setUnionInterface(UnionInterface u) {
        unionInterface = u;
    }


    /**
     * These hold Lua callback ids, where 0 means none is registered; each method that calls back
     * into Lua returns without a call while its id is 0.
     */
    private static int zalrilinLoginFunctionId = 0;
    private static int openUserCenterId = 0; //用户中心回调ID
    private static int initSdkFunctionId = 0; //初始化SDK回调ID
    private static int backFunctionId = 0; //返回登录回调ID

    public static int zalrilinAllDataId = 0;
    public static int playerLeverl = 0; //等级
    public static String playerName = ""; //角色名称
    public static int gold = 0; //角色的金币数量
    /**
     * Filled by message type 2, and TTAds puts it in the ad media extra.
     */
    public static int playerId = 0;
    /**
     * Stays -1 until the first type 2 message arrives.
     */
    public static int kindomId = -1;
    public static int serverId = 0; //sdk处服务器id
    public static String serverName = "";  //服务器名称
    public static String payUrl = ""; //支付URL

    public static int VipLeverl = 0; //VIP等级


    /**
     * Channel configuration defaults. A type 4 message overwrites them, turning empty values into
     * "0" for the property and code fields.
     */
    public static String QD_Property1 = "0";
    public static String QD_Property2 = "0";
    public static String QD_Code1 = "0";
    public static String QD_Code2 = "0";
    public static String QD_Code = "0";
    public static String GameName = "风云天下OL";
    public static String ExitConfirmFormat = "您确定要退出%s吗";
    public static String ConfirmText = "确定";
    public static String QD_Key = "";
    public static String Login_Type = "0";

    public static boolean doSomethingbeforeExit = false; //退出前，是否需要先保存数据


    public static boolean ShowExitView = true; //true显示退出确认框，false不显示


    /**
     * Set by message type 6. When true, openRecharge treats its argument as a URI to open instead
     * of calling the SDK.
     */
    public static boolean isMangoPay = false;
    public static boolean isMacAndImei = true;

    public static void setTakeHeartbeatFunctionId(int id) {
        // Stored in the public field declared at the end of the class.
        takeHeartbeatFunctionId = id;
        Log.i("hb_debug", "setTakeHeartbeatFunctionId===" + takeHeartbeatFunctionId);
    }

    //退出游戏
    public static void ExitGame() {
        // Exit goes through the SDK only while the account switcher is not active.
        if (OwnerSdkHelper.isShowChangeUser()) {
            return;
        }

        unionInterface.GameExit();

    }


    /**
     * Returns milliseconds since the epoch, the same value as System.currentTimeMillis().
     */
    public static long Now() {
        Date timeNow = new Date();

        return timeNow.getTime();
    }

    public static void zalrilinRecharge(String extrainfo) {
        // Unlike openRecharge, this calls the SDK on the caller's thread and ignores isMangoPay.
        unionInterface.openRecharge(extrainfo);
    }

    /**
     * 打开充值
     *
     * @param extrainfo 充值信息，芒果支付时为跳转地址
     */
    public static void openRecharge(final String extrainfo) {
        GameActivityBase.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isMangoPay) {
                    // extrainfo is parsed as a URI and opened with ACTION_VIEW, so it must be a
                    // full URI that some installed app can handle.
                    Uri uri = Uri.parse(extrainfo);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    GameActivityBase.instance.startActivity(it);
                } else {
                    unionInterface.openRecharge(extrainfo);
                }
            }
        });
    }

    /**
     * 平台公用接口
     **/
    public static void backGameLogin(int functionId) {
        // Only stores the id; reLoginGame uses it later.
        backFunctionId = functionId;
    }

    public static void reLoginGame() {
        // Posted to the GL thread so the Lua call happens on the thread that runs Lua. It returns
        // silently if backGameLogin was never called.
        GameActivityBase.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (backFunctionId == 0) {
                    return;
                }
                Cocos2dxLuaJavaBridge.callLuaFunction(backFunctionId, "success");
            }
        });

    }

    public static void openUserCenter(final boolean show) {
        GameActivityBase.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (OwnerSdkHelper.isShowChangeUser()) {
                    return;
                }
                // Opens the SDK user center on the UI thread unless the account switcher is
                // active.
                unionInterface.openUserCenter();
            }
        });
    }

    /**
     * 接收游戏层传来的信息。
     **/
    public static void receiveMsg(final String msg) {
        Log.e("sdk_", msg);
        Log.e("sdk_5566", msg);
        GameActivityBase.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Messages take the form {"_functionId":2,"_data":{...}}. A missing key or a
                    // wrong type throws JSONException, which is printed, and the message stops
                    // there. Fields already assigned in that case keep their new values.
                    JSONObject jsonObject = new JSONObject(msg);
                    int functionId = jsonObject.getInt("_functionId");
                    if (functionId == -1) {
                        return;
                    }
                    switch (functionId) {
                        // Type 1 passes the whole raw message, not just _data, to the SDK. The
                        // getString call makes a message without a string _data fail before it
                        // reaches the SDK.
                        case 1:
                            jsonObject.getString("_data");
                            if (OwnerSdkHelper.isShowChangeUser()) {
                                return;
                            }
                            unionInterface.receiveMsg(msg);
                            break;
                        case 2:
                            JSONObject jo = jsonObject.getJSONObject("_data");
                            // Type 2 reads the role data keys lv, nn, gl, playid, kid and vipLv in
                            // turn, so a message missing vipLv still updates the earlier fields.
                            playerLeverl = jo.getInt("lv");//角色等级
                            playerName = jo.getString("nn");//角色名称
                            gold = jo.getInt("gl");//金币数量
                            playerId = jo.getInt("playid");
                            kindomId = jo.getInt("kid");
                            VipLeverl = jo.getInt("vipLv"); //vip等级

                            if (OwnerSdkHelper.isShowChangeUser()) {
                                // While the switcher is active, the saved user name and password
                                // are joined as name_su_password and stored under the key held in
                                // the temp key preference. With user "a" and password "b" the
                                // value is "a_su_b". The method then returns before record and the
                                // level update.
                                String u = Cocos2dxHelper.getStringForKey("mangosanguo_user_name", "");
                                String p = Cocos2dxHelper.getStringForKey("mangosanguo_user_pwd", "");
                                String keyid = Cocos2dxHelper.getStringForKey("mangosanguo_temp_key", "none");
                                Cocos2dxHelper.setStringForKey(keyid, u + "_su_" + p);
                                return;
                            }
                            // openId comes from loginGame, and serverId and serverName come from a
                            // type 3 message; numbers are turned into strings by concatenation
                            // with "".
                            OwnerSdkHelper.record(openId, QD_Key, "" + serverId, playerName, "" + playerId, "" + playerLeverl, "" + Login_Type, serverName);
                            // The level is narrowed to short, so any value above 32767 wraps
                            // around.
                            unionInterface.updateLevel((short) playerLeverl);
                            break;
                        case 3:
                            JSONObject joserver = jsonObject.getJSONObject("_data");
                            Log.e("sdk_55", joserver.toString());

                            // Type 3 stores the server id, name and pay URL for later record calls
                            // and other readers.
                            serverId = joserver.getInt("serverId");//服务器ID
                            Log.e("sdk_55", "serverId=" + serverId);

                            serverName = joserver.getString("serverName");//服务器名
                            payUrl = joserver.getString("payUrl");//支付URL
                            break;
                        case 4:
                            JSONObject joConfig = jsonObject.getJSONObject("_data");
                            String property1 = joConfig.getString("QD_Property1");
                            String property2 = joConfig.getString("QD_Property2");
                            String code1 = joConfig.getString("QD_Code1");
                            String code2 = joConfig.getString("QD_Code2");
                            String code = joConfig.getString("QD_Code");
                            String qdKey = joConfig.getString("QD_Key");
                            String loginType = joConfig.getString("Login_Type");
                            // An empty value becomes "0", so an empty QD_Code is stored as "0".
                            // QD_Key is stored as received, empty included, and GameName is taken
                            // unchanged.
                            QD_Property1 = property1.equals("") ? "0" : property1;
                            QD_Property2 = property2.equals("") ? "0" : property2;
                            QD_Code1 = code1.equals("") ? "0" : code1;
                            QD_Code2 = code2.equals("") ? "0" : code2;
                            QD_Code = code.equals("") ? "0" : code;
                            GameName = joConfig.getString("GameName");
                            QD_Key = qdKey;
                            Login_Type = !loginType.equals("") ? loginType : "0";

                            // OwnerSdkHelper is initialised only here, with the just-normalised
                            // QD_Code and Login_Type.
                            OwnerSdkHelper.init(GameActivityBase.instance, UnionCommon.QD_Code, Login_Type);
                            break;
                        case 5:
                            JSONObject joNewPlayer = jsonObject.getJSONObject("_data");
                            // playerName is updated even when the switcher is active; only the SDK
                            // nickname update is skipped.
                            playerName = joNewPlayer.getString("name");
                            int state = joNewPlayer.getInt("state");

                            if (OwnerSdkHelper.isShowChangeUser()) {
                                return;
                            }
                            unionInterface.updateNickName(playerName, state);
                            break;
                        case 6:
                            JSONObject joMangoPay = jsonObject.getJSONObject("_data");
                            // Type 6 sets the flag that openRecharge reads.
                            isMangoPay = joMangoPay.getBoolean("isMangoPay");
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public static void openWindows(int functionId) {
        Log.e("sdk", "用户中心" + functionId);
        // Only stores the id that setUserCenterState calls.
        openUserCenterId = functionId;
    }

    /**
     * 设置切换账号按钮状态
     *
     * @param show 是否显示
     * @param name 切换账号按钮名称
     */
    public static void setUserCenterState(final boolean show, final String name) {

        GameActivityBase.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {

                JsonObject js = new JsonObject();
                // The Lua function receives {"show":...,"name":...}. Both the login id and the
                // user center id must be non-zero, so the update is dropped until openLogin has
                // registered a login callback.
                js.addProperty("show", show);
                js.addProperty("name", name);

                Log.e("sdk", "用户中心==============");
                if (zalrilinLoginFunctionId == 0) {
                    return;
                }
                Log.e("sdk", "用户中心+++++++++++++++");
                if (openUserCenterId == 0) {
                    return;
                }
                Cocos2dxLuaJavaBridge.callLuaFunction(openUserCenterId, js.toString());

            }
        });

    }

    /**
     * 初始化SDK
     *
     * @param functionId 初始化完回调函数
     */
    public static void initSDK(int functionId) {
        // Stored on the calling thread before the SDK call is posted, so init finds the id when
        // the SDK reports back.
        initSdkFunctionId = functionId;
        Log.e("sdk", "initsdk------" + initSdkFunctionId);
        GameActivityBase.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (OwnerSdkHelper.isShowChangeUser()) {
                    return;
                }
                unionInterface.initSDK();
            }
        });
    }

    public static void init(final boolean IsMangoLogin,
                            final boolean IsMangoRecharge,
                            final boolean isEnterAmount) {

        GameActivityBase.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {

                // The Lua function gets an object such as
                // {"isMangoLogin":true,"isMangoRecharge":false,"isEnterAmount":false,"isShowChangeUser":false}.
                // isShowChangeUser is read when the runnable executes on the GL thread, not when
                // init is called.
                JsonObject js = new JsonObject();
                js.addProperty("isMangoLogin", IsMangoLogin);
                js.addProperty("isMangoRecharge", IsMangoRecharge);
                js.addProperty("isEnterAmount", isEnterAmount);
                js.addProperty("isShowChangeUser", OwnerSdkHelper.isShowChangeUser());
                Log.e("sdk", js.toString());
                Log.e("sdk", "" + initSdkFunctionId);
                if (initSdkFunctionId == 0) {
                    return;
                }
                Log.e("sdk", "init------" + js.toString());
                Cocos2dxLuaJavaBridge.callLuaFunction(initSdkFunctionId, js.toString());

            }
        });
    }


    /**
     * 打开登录界面
     *
     * @param luaId 登录回调函数
     */
    public static void openLogin(int luaId) {

        Log.e("sdk_LoginFunctionId", "" + luaId);

        // Stored before posting; loginGame and setUserCenterState both require it to be non-zero.
        zalrilinLoginFunctionId = luaId;

        GameActivityBase.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (OwnerSdkHelper.isShowChangeUser()) {
                    // The account switcher is shown instead of the SDK login.
                    OwnerSdkHelper.showChangeUser();
                    return;
                }
                unionInterface.openLogin();
            }
        });
    }

    //登录成功返回信息
    public static String openId = "";

    /**
     * 游戏内登录
     *
     * @param uid       用户标识
     * @param sign      用于验证的key
     * @param timestamp 时间戳
     */
    public static void loginGame(final String uid, final String sign, final String timestamp) {
        // openId and the zalrilin_uid preference are set at once on the calling thread, before the
        // Lua callback runs. Later type 2 messages pass openId to OwnerSdkHelper.record.
        openId = uid;
        Cocos2dxHelper.setStringForKey("zalrilin_uid", uid);

        GameActivityBase.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Lua receives the login result under the keys openid, key and timestamp.
                JsonObject js = new JsonObject();
                js.addProperty("openid", uid);
                js.addProperty("key", sign);
                js.addProperty("timestamp", timestamp);

                Log.e("sdk", js.toString());
                Log.e("sdk", zalrilinLoginFunctionId + "  1");
                if (zalrilinLoginFunctionId == 0) {
                    return;
                }
                Cocos2dxLuaJavaBridge.callLuaFunction(zalrilinLoginFunctionId, js.toString());

            }
        });
    }

    public static void openAppStore() {
        Log.e("7725", "openAppStore");
        GameActivityBase.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK is needed because the activity is started from the application context
                // rather than an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String packageUrl = BApplication.getContext().getPackageName();

                // The URI is the market details scheme followed by this app's package name.
                intent.setData(Uri.parse("market://details?id=" + packageUrl));
                // When no installed app handles the market URI, nothing is started and only a log
                // line is written.
                if (intent.resolveActivity(BApplication.getContext().getPackageManager()) != null) {
                    Log.e("7725", "openAppStore11111");
                    BApplication.getContext().startActivity(intent);
                } else {
                    Log.e("7725", "openAppStore2222");
                }
            }
        });
    }

    /**
     * Set through setTakeHeartbeatFunctionId.
     */
    public static int takeHeartbeatFunctionId = 0;
}
