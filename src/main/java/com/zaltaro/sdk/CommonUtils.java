/*
 * Static helpers for the SDK: a log switch, a check for whether an app package is installed,
 * reading named settings from an assets file, turning a stream into a string, and the OS release
 * string. Settings live in one static map that is created and filled lazily. When a key is not yet
 * in the map, getConfigValueByName reads the whole file at the given path into it, so later
 * lookups for any key in that file are served from memory.
 */
package com.zaltaro.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class CommonUtils {
	/**
	 * showLog writes only while this is true, and it logs at error level under the tag GKsdk.
	 */
	private static boolean isShowLog = true;
	/**
	 * Holds the key/value pairs from every config file read so far, all in one map, so a key that
	 * appears in two files keeps the value from the file read last.
	 */
	private static HashMap<String, String> SDK_CONFIG_MAP;

	public static void showLog(String msg) {
		if (isShowLog) {
			Log.e("GKsdk", msg);
		}
	}

	//判断是否安装第3方
	public static boolean isInstalledPackage(Context mContext, String packageName) {
		boolean isInstallPackage = false;
		if (packageName == null || packageName.length() < 1)
			return false;
		try {
			// The lookup throws when the package is absent, which lands in the catch and leaves
			// the result false.
			mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
			isInstallPackage = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isInstallPackage;
	}

	public static String getConfigValueByName(Context mContext, String configName, String configPath) {
		if (SDK_CONFIG_MAP == null){
			SDK_CONFIG_MAP = new HashMap<String, String>();
		}
		// On a miss the file is read again, so a key that the file does not contain causes a fresh
		// read on every call and returns null.
		if( !SDK_CONFIG_MAP.containsKey(configName))
			getConfigContent(mContext,configPath);
		return SDK_CONFIG_MAP.get(configName);
	}
	
	// 获取设备id
	public static String getUUID(Context mContext) {
		return "";
	}
	
	//获取vender id
	public static String getIDFV(){
		return "";
	}
	
	//从assets 中的配置文件获取配置参数
	private static void getConfigContent(Context mContext,String configPath){
		InputStream instream = null;
		BufferedReader bufReader = null;
		try {
			instream = mContext.getAssets().open(configPath);
			bufReader = new BufferedReader(new InputStreamReader(instream,"UTF-8"));
			String strLine;
			while ((strLine = bufReader.readLine()) != null) {
				// Only lines with exactly one "=" are kept: "host=x" is stored, "a=b=c" splits
				// into three parts and "a=" into one part, so both are skipped.
				String[] strs = strLine.split("=");
				if( strs.length == 2)
					SDK_CONFIG_MAP.put(strs[0], strs[1]);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			Log.e("Gkinnersdk", "getConfigContent Error:" + ex.getMessage());
		} finally {
			try {
				if (instream != null) {
					instream.close();
				}
			} catch (IOException ex2) {
				ex2.printStackTrace();
			}
			try {
				if (bufReader != null) {
					bufReader.close();
				}
			} catch (IOException ex3) {
				ex3.printStackTrace();
			}				
		}
   }
	
	/**
	 * Reads in 1 KB chunks, closes the stream and decodes with the platform default charset; any
	 * exception returns "" rather than a partial result.
	 */
	public static String inputStreamToStr(InputStream in) {
		String outStr = "";
		if (in != null){
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				in.close();
				outStr = new String(out.toByteArray());
			} catch (Exception ex) {
				try { in.close(); } catch (Exception e) { }
			}
		}
		return outStr;
	}
	
	public static String getDeviceInfo(){
		// 设备系统版本, as reported by the device, for example "9".
		return Build.VERSION.RELEASE;
	}
}
