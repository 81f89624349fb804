/*
 * Bridges the game's UnionInterface calls to the PoolSdkHelper SDK. initSDK must run first,
 * because PoolSdkHelper.init receives the stored context cast to Activity. A successful login
 * hands the username, token and a composed info string to UnionCommon.loginGame. Recharge and role
 * reports read the player and server values kept as statics in UnionCommon. Many interface methods
 * are left empty or return null. GameExit shows the SDK exit dialog and ends the process if the
 * player confirms, or ends it at once when the SDK has no such dialog.
 */
package com.zalrilin.fytx;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.sybevio.app.sdk.framework.PoolExitDialogListener;
import com.sybevio.app.sdk.framework.PoolLoginInfo;
import com.sybevio.app.sdk.framework.PoolLoginListener;
import com.sybevio.app.sdk.framework.PoolPayInfo;
import com.sybevio.app.sdk.framework.PoolPayListener;
import com.sybevio.app.sdk.framework.PoolRoleInfo;
import com.sybevio.app.sdk.framework.PoolRoleListener;
import com.sybevio.app.sdk.framework.PoolSDKCallBackListener;
import com.sybevio.app.sdk.framework.PoolSdkHelper;
import com.sybevio.app.sdk.framework.PoolSdkLog;

public class ZALRILINInterface implements UnionInterface  {

	/**
	 * Static, so every instance shares the context passed to the most recently built one; initSDK
	 * casts it to Activity, so a non-Activity Context throws ClassCastException there.
	 */
	private static Context m_activity = null;
	String app_id = "YOUR_WX_APP_ID";
	public ZALRILINInterface(Context activity){
		m_activity = activity;
	}
	@Override
	public void openLogin() {
		login();
	}

	@Override
	public void closeLogin() {

	}

	@Override
	public void openWindows(int windowsID) {

	}

	@Override
	public void openRecharge(String info) {
		PoolPayInfo payInfo = new PoolPayInfo();
		// info must be a decimal integer string, otherwise NumberFormatException is thrown before
		// the SDK is called.
		int amount = Integer.parseInt(info);
		// Integer division truncates: info "105" gives an amount of 10, and "9" gives 0; the same
		// ratio of 10 is sent as the exchange rate below.
		amount = amount/10;
		payInfo.setAmount(amount+"");//元/金额
		// The +"" turns each UnionCommon value into text; a null reference becomes the text
		// "null".
		payInfo.setServerID(UnionCommon.serverId+"");
		payInfo.setServerName(UnionCommon.serverName+"");
		payInfo.setRoleID(UnionCommon.playerId+"");
		payInfo.setRoleName(UnionCommon.playerName +"");
		payInfo.setRoleLevel(UnionCommon.playerLeverl+"");
		payInfo.setProductID("1");//商品ID
		payInfo.setProductName("金币");//商品名称
		payInfo.setProductDesc("购买金币");//商品描述
		payInfo.setExchange("10");//钻石对应的人民币的兑换 例如1000钻石 100人民币则填10
		payInfo.setCustom("");
		// Both outcomes are only printed; no game state changes here on success or failure.
		PoolSdkHelper.pay(payInfo, new PoolPayListener() {
			
			@Override
			public void onPaySuccess(String paramCustom) {
			
				System.out.println("支付成功  = " + paramCustom);
			}
			
			@Override
			public void onPayFailed(String paramCustom, String errorMsg) {
			
				System.out.println("支付失败  = " + paramCustom + "; errorMsg = " + errorMsg);
			}
		});
	}

	@Override
	public void openUserCenter() {
		System.out.println("点击用户中心");
		
		 // The center is opened only when the SDK reports one; otherwise a message is printed.
		 if(PoolSdkHelper.hasChannelCenter()){
		 PoolSdkHelper.openChannelCenter();
		 }
		 else{
		 System.out.println("用户中心不存在");
		 }
	}

	@Override
	public void receiveMsg(String message) {
		Log.e("sdk", "receiveMsg::" + message);
	}

	@Override
	public String getNickName() {
		return null;
	}

	@Override
	public String conveyText(String content) {
		return null;
	}

	@Override
	public void updateNickName(String playerName, int type) {
		System.out.println("更新角色名字");
	}

	@Override
	public void initSDK() {
		UnionCommon.init(false, false, true);
		// The context must be an Activity at this point, or the cast fails.
		PoolSdkHelper.init((Activity)m_activity, new PoolSDKCallBackListener() {
			
			@Override
			public void poolSdkCallBack(int code, String msg) {
				
				PoolSdkLog.logInfo("callback: code:" + code + "msg:" + msg);
				// Only code 11 gets extra handling; every other code is only logged by the line
				// above.
				switch (code) {
				case 11:
					PoolSdkLog.logInfo("游戏中POOLSDK_INIT_SUCCESS");
					break;
				}
			}
		});
	}
	
	private void login(){
		PoolSdkLog.logError("调用login");
		PoolSdkHelper.login("登录自定义字段",new PoolLoginListener() {
			
			@Override
			public void onLoginSuccess(PoolLoginInfo paramPoolLoginInfo) {
				String usetype = paramPoolLoginInfo.getUserType();
				String timestamp = paramPoolLoginInfo.getTimestamp();
				String serverSign = paramPoolLoginInfo.getServerSign();
				String openID = paramPoolLoginInfo.getOpenID();				
						
				// Example: userType "a", timestamp "1", sign "s" and openID "o" give
				// "a;timestamp=1;serverSign=s;openId=o"; the user type has no key prefix.
				String strUserInfo = usetype + ";timestamp="+timestamp+";serverSign="+serverSign+
						";openId="+openID;
				
				UnionCommon.loginGame(paramPoolLoginInfo.getUsername(), paramPoolLoginInfo.getToken(), strUserInfo);
				System.out.println("登录成功回调：userType = " + usetype + "; timestamp = " + timestamp 
						+ "; serverSign = " + serverSign + "; openId = " + openID);
			}
			
			@Override
			public void onLoginFailed(String paramString) {
				System.out.println("登录失败回调 ："+paramString);
			}
		});
	}
	
	/**
	 * Builds a role snapshot from the current UnionCommon values, so those values must be set
	 * before this is called; calltype is passed through unchanged.
	 */
	private void submitRoleData(String calltype){
		PoolRoleInfo poolRoleInfo = new PoolRoleInfo();
			poolRoleInfo.setRoleID("" + UnionCommon.playerId);//角色id
			poolRoleInfo.setRoleLevel(""+UnionCommon.playerLeverl);//角色等级
			poolRoleInfo.setRoleSex("0");//角色性别
			poolRoleInfo.setRoleName("" + UnionCommon.playerName);//角色名称
			poolRoleInfo.setServerID(""+UnionCommon.serverId);//角色服务器ID
			poolRoleInfo.setServerName(""+UnionCommon.serverName);//角色服务器名
			poolRoleInfo.setPartyName("无");//角色帮派名称
			poolRoleInfo.setRoleType("无");//角色类型
			poolRoleInfo.setCustom("角色创建时间");//自定义字段
			// A fixed value, so every report carries the same creation time whatever the role.
			poolRoleInfo.setRoleCTime(1509331962L);//角色创建时间，用时间戳。
			// Dividing by 1000 turns milliseconds into seconds, the same unit as the creation
			// time.
			poolRoleInfo.setRoleChangeTime(System.currentTimeMillis()/1000);//角色修改时间。
			poolRoleInfo.setVipLevel("" + UnionCommon.VipLeverl);//vip等级
			poolRoleInfo.setDiamond(""+UnionCommon.gold);//拥有钻石
			poolRoleInfo.setMoneyType("金币");//拥有的币种名称
			poolRoleInfo.setPower(0L);//战力
			poolRoleInfo.setPartyId("0");//帮派ID
			poolRoleInfo.setProfessionId("0");//角色职业ID
			poolRoleInfo.setProfessionName("无");//角色职业名称
			poolRoleInfo.setReborn("0");//角色当前转生，为转生次数
			poolRoleInfo.setCheckPointId("0");//副本ID
			poolRoleInfo.setCheckPointName("无");//副本名称
			poolRoleInfo.setCallType(calltype);//type: 1=选择服务器 3=角色升级
		
		
	PoolSdkHelper.submitRoleData(poolRoleInfo, new PoolRoleListener() {
		
		@Override
		public void onRoleDataSuccess(String paramString) {
			// On success the full submitted object is printed through verboseInfo.
			System.out.println("提交角色数据成功：" + poolRoleInfo.verboseInfo());
		}
	});	
	}
	@Override
	public void GameExit() {

		// Without an SDK exit dialog the game ends at once, as it does when that dialog confirms.
		if (PoolSdkHelper.hasExitDialog()) {
		PoolSdkHelper.showExitDialog(new PoolExitDialogListener() {
		
		@Override
		public void onDialogResult(int code, String msg) {
			switch (code) {
			case -1:
				//收到取消退出回调
				PoolSdkLog.logInfo("收到取消退出回调");
				break;
			case 1:
				PoolSdkLog.logInfo("游戏调用自己退出逻辑");
				// Ends the whole process from inside the dialog callback, with no further cleanup
				// in this class.
				System.exit(0);
				break;
			}
		}
		});
		} else {
			System.exit(0);
		}
		}

	@Override
	public void failLogin(int sign, String message) {

	}

	@Override
	public void cardRecharge(int id, byte type, int amount) {

	}

	@Override
	public void cardRecharge(int id, byte type, int amount, String cardNum, String Ps, String linkId) {

	}

	@Override
	public void reqLogin(String userid, String password) {

	}

	@Override
	public void rechargeReceive(boolean cardresult, String message) {

	}

	@Override
	public void takeHeartbeat(int state, String result) {

	}

	@Override
	public void reqRegist(String userid, String password) {

	}

	@Override
	public void ServerLogin(int serverListId) {
		// serverListId is not read; the report uses the server fields already held in UnionCommon.
		System.out.println("服务器登录");
		submitRoleData("1");
	}

	@Override
	public void updateLevel(short level) {
		// The level parameter is not read; the report uses UnionCommon.playerLeverl, so that field
		// must already hold the new level.
		System.out.println("角色升级");
		submitRoleData("3");//提交角色数据
	}

}
