/*
 * Checks once for payment confirmation on a background thread. It builds the notify URL from the
 * server address and from credentials saved in the "zalrilin_sdk" preferences, waits fifteen seconds,
 * and makes one request. On HTTP 200 it reads the body, clears ZalrilinSDK.isOpenPay and passes the
 * body to the listener. Any other code or any exception ends the thread without calling the
 * listener and without a retry.
 */
package com.zaltaro.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PayConfirmPolling {
	
	public static void polling(final Activity activity,final PayConfirmPollingListener listener) {
		new Thread(new Runnable() {			
			@Override
			public void run() {						
				Log.i("zalrilin", "开始进行支付确认轮询");
				
				// activity 不存在直接返回
				if(activity == null) {
					Log.i("zalrilin", "activity被销毁了");
					return;
				}								
				
				// 构造url
				String url = Constant.getServerUrl(activity);						
				// The timestamp is in seconds, not milliseconds.
				url += "/trade/list/notify?_t=" + System.currentTimeMillis() / 1000;
				
				
				SharedPreferences pref = activity.getSharedPreferences("zalrilin_sdk", Context.MODE_PRIVATE);
				String open_id = pref.getString("open_id", "");
				String login_key = pref.getString("login_key", "");
				String app_id = ZalrilinSDK.appId;
				// Both app_id and game_id carry ZalrilinSDK.appId.
				String game_id = ZalrilinSDK.appId;
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("format", "json");
				params.put("open_id", open_id);
				params.put("login_key", login_key);
				params.put("app_id", app_id);
				params.put("game_id", game_id);
				
				// Values are appended as they are, in HashMap iteration order, which is not fixed.
				for(String key : params.keySet()) {
					String value = params.get(key);
					url += "&" + key + "=" + value;
				}
				
				// 只记录不含参数的地址，避免 login_key 写入日志
				Log.i("zalrilin", "支付确认轮询请求链接 " + url.substring(0, url.indexOf('?')));
					
				// 等待15秒后询问
				try {
					Thread.sleep(15 * 1000);
					
					URL request = new URL(url);
					HttpURLConnection conn = (HttpURLConnection)request.openConnection();
					
					// 设置超时时间
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					
					conn.connect();
					
					int returnCode = conn.getResponseCode();
										
					Log.i("zalrilin", "支付确认轮询返回码 " + returnCode);
					
					if(returnCode == HttpURLConnection.HTTP_OK) {
						String result = CommonUtils.inputStreamToStr(conn.getInputStream());
						Log.i("zalrilin", "支付确认轮询返回结果 " + result);
						// isOpenPay is cleared only when a listener was supplied.
						if(listener != null) {
							ZalrilinSDK.isOpenPay = false;
							listener.paySuccess(result);
						}						
					}
				} catch (Exception e) {
					e.printStackTrace();					
				}		
			}

		}).start();
	}
		
	/**
	 * paySuccess is called on the polling thread, so an implementation that touches views must
	 * move that work to the UI thread.
	 */
	public interface PayConfirmPollingListener {
		/**
		 * 支付成功
		 * @param result
		 */
		public void paySuccess(String result);
	}
}
