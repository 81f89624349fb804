/*
 * Application class that installs diagnostics as soon as the base context is attached, then in
 * onCreate registers itself as the context for BApplication and for the static getContext.
 */
package com.zalrilin.fytx;

import android.content.Context;

import com.sybevio.app.sdk.application.PoolSDKApplication;
import com.zalrilin.application.BApplication;
import com.zalrilin.fytx.diagnostics.DiagnosticBootstrap;

public class CBApplication extends PoolSDKApplication {
	private static CBApplication _instance = null;
	
	public static Context getContext() {
		return _instance;
	}
	
	private class MyBApplication extends BApplication{
		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// 设置基类的context
		MyBApplication.setContext(this);
		_instance = this;
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		DiagnosticBootstrap.install(this);
	}
}
