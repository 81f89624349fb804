/*
 * Performs one blocking HTTP GET or POST with the Apache client and stores the outcome in fields:
 * getState gives the status code and getResult gives the body or an error text. Parameters added
 * before the call become a URL-encoded query for GET or a UTF-8 form body for POST. Failures are
 * caught rather than thrown: result becomes a message from string resources and state keeps its
 * earlier value. Without setUserAgent, the agent is "MANGO;" plus Common.MBInfo.
 */
package com.zalrilin.push;

import android.content.Context;
import android.util.Log;

import com.pelmebex.sanguo15.R;
import com.zalrilin.application.BApplication;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class GetHttp {
	public static final byte GET = 1;
	public static final byte POST = 2;
	/**
	 * Stays 0 on a fresh instance until a response arrives, so 0 after a request means no HTTP
	 * status was received.
	 */
	private int state = 0;
	private String result = null;
	private String url = null;
	/**
	 * In milliseconds; any value below 1 is replaced by 90000 when the request runs.
	 */
	private int timeout = 0;
	private String userAgent = null;
	private List<NameValuePair> params = null;

	public GetHttp(String Url) {
		url = Url;
	}

	public GetHttp(String Url, int Timeout) {
		url = Url;
		timeout = Timeout;
	}

	/**
	 * @param Url
	 * @param Timeout
	 * @param Params
	 *            :GET方法，會自動加上?
	 * */
	public GetHttp(String Url, int Timeout, List<NameValuePair> Params) {
		url = Url;
		timeout = Timeout;
		params = Params;
	}

	/**
	 * Pairs with a null value are skipped here. Repeated keys are all kept, so a key added twice
	 * appears twice in the query.
	 */
	public void addParams(String Key, String Value) {
		if (params == null)
			params = new ArrayList<NameValuePair>();
		if (Value != null)
			params.add(new BasicNameValuePair(Key, Value));
	}

	public void setUserAgent(String ua) {
		userAgent = ua;
	}

	public String getUrl() {
		return url;
	}

	public String getQuery() {
		return getQuery(false);
	}

	/**
	 * Returns null rather than "" when there are no parameters. E.g. a=1 and b="x y" give "a=1&b=x
	 * y" without encoding and "a=1&b=x+y" with it.
	 */
	public String getQuery(boolean isURLEncode) {
		String query = null;
		if (params != null) {
			for (NameValuePair ps : params) {
				if (ps.getValue() == null)
					continue;
				if (query == null)
					query = "";
				else
					query += "&";
				query += ps.getName();
				query += "=";
				String value = ps.getValue();
				if (isURLEncode)
					value = URLEncoder.encode(value);
				query += value;
			}
		}
		return query;
	}

	public int getState() {
		return state;
	}

	public String getResult() {
		return result;
	}

	public void PostWeb() {
		RequestWeb(POST);
	}

	public void GetWeb() {
		RequestWeb(GET);
	}

	private void RequestWeb(byte Method) {
		Log.i("GetHttp", "RequestWeb:" + (Method == POST ? "POST" : "GET")
				+ "=" + url + "?" + getQuery());
		int Timeout = timeout;
		String Url = url;
		HttpPost httpRequestPost = null;
		HttpGet httpRequestGet = null;
		if (Method == POST)
			httpRequestPost = new HttpPost(Url);
		else {
			// Only GET adds the parameters to the URL; POST sends them in the body below.
			String query = getQuery(true);
			if (query != null)
				Url += "?" + query;
			Log.i("GetHttp", "Encode:" + Url);
			httpRequestGet = new HttpGet(Url);
		}

		if (Timeout < 1)
			Timeout = 90000;

		// 設定連線的HTTP參數
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, Timeout); // 連接逾時(ms)
		// The read timeout is 10 seconds longer than the connect timeout; the defaults are 90000
		// and 100000 ms.
		HttpConnectionParams.setSoTimeout(httpParams, Timeout + 10000); // 資料逾時(ms)
		if (userAgent != null)
			HttpProtocolParams.setUserAgent(httpParams, "MANGO;" + userAgent);
		else
			HttpProtocolParams.setUserAgent(httpParams, "MANGO;"
					+ Common.MBInfo(BApplication.getContext()));

		// 建立HttpClient物件
		Context context_ = BApplication.getContext();
		HttpClient httpClient = new DefaultHttpClient(httpParams);

		HttpResponse httpResponse;
		try {
			if (Method == POST) {
				// A POST without parameters is sent with no body.
				if (params != null)
					httpRequestPost.setEntity(new UrlEncodedFormEntity(params,
							HTTP.UTF_8));

				httpResponse = httpClient.execute(httpRequestPost);
			} else
				httpResponse = httpClient.execute(httpRequestGet);

			state = httpResponse.getStatusLine().getStatusCode();

			// 若狀態碼為200 ok
			if (state == HttpStatus.SC_OK)
				// 取出回應字串
				result = EntityUtils.toString(httpResponse.getEntity(),
						HTTP.UTF_8);
			else
				// 取出錯誤代碼
				result = httpResponse.getStatusLine().toString();
			Log.e("sdk____++", result);
		} catch (ClientProtocolException e) {
			result = context_.getString(R.string.client_pro_error);
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			result = context_.getString(R.string.connect_timeout);
			e.printStackTrace();
		} catch (IOException e) {
			result = context_.getString(R.string.server_error);
			e.printStackTrace();
		} catch (Exception e) {
			result = context_.getString(R.string.other_error);
			e.printStackTrace();
		}
		// A new client is built per call and shut down afterwards; reusing the instance overwrites
		// state and result.
		httpClient.getConnectionManager().shutdown();
		Log.i("GetHttp", "RequestReturn:" + state + "=" + result);
	}
}
