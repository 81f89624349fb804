/*
 * Static helpers that give the game access to Android services: clipboard, browser, device and
 * network information, and an exit dialog. Most of them work through the one Activity stored by
 * setActivity, so that call must come before any of them; only getDevSystemVersion and
 * getDevSystemModel read Build directly. gameExit uses ServiceCommon to schedule offline pushes
 * before ending the process.
 */
package com.zalrilin.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Display;

import com.pelmebex.sanguo15.R;
import com.zalrilin.application.BApplication;
import com.zalrilin.fytx.UnionCommon;
import com.zalrilin.push.ServiceCommon;

import java.text.ParseException;

public class AndroidHelpTool {

	/**
	 * Shared by all helpers; null until setActivity is called, and replaced on each later call.
	 */
	static private Activity m_activity;
	
	public static void setActivity(Activity ac)
	{
		Log.i("setActivity","setActivity_androidhelpTool");
		m_activity=ac;
	}
	
	
	/**
	 * Copies the text to the clipboard. The write is posted to the UI thread, so the log line
	 * below may run before the clipboard changes.
	 */
	static public  void paste( final String text)
	{
		m_activity.runOnUiThread(new Runnable() 
		{
            public void run() 
            {
            	ClipboardManager cm = (ClipboardManager)m_activity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE); 
                cm.setText(text);   
            }
        });
		
    	System.out.println("复制"+text);
	}
	
    /**
     * Opens the URL with whatever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if none does.
     */
    static public  void openBrower( String url)
    {
    	 Intent intent = new  Intent();
    	 intent.setAction( "android.intent.action.VIEW" );
    	 Uri content_url = Uri.parse(url);
    	 intent.setData(content_url);
    	 m_activity.startActivity(intent);
    }
    
    /**
     * Returns the Wi-Fi MAC only when UnionCommon.isMacAndImei is set; otherwise, or if no address
     * is reported, returns the literal " null " with its spaces.
     */
    static public String getDevIdentity()
    {
		String identity = null;
        
		WifiManager wifi = (WifiManager) m_activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        if(UnionCommon.isMacAndImei)
        {
        	identity=info.getMacAddress();
        }       

    	if (identity == null)
    	{
        	identity = " null ";
    	}
    	
        return identity;
    }
    
    static public String getDevSystemVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }
    
    static public String getDevSystemModel()
    {
        return android.os.Build.MODEL;
    }
    
    /**
     * Width of the default display in pixels, returned as a float.
     */
    static public float getDevPixelsW()
    {
    	Display mDisplay = m_activity.getWindowManager().getDefaultDisplay();
    	
		return mDisplay.getWidth();
    }
    
    static public float getDevPixelsH()
    {
    	Display mDisplay = m_activity.getWindowManager().getDefaultDisplay();
    	
		return mDisplay.getHeight();
    }
    
    /**
     * Declared native, so its body is in a native library that must be loaded before the call.
     */
    public static native void unionlogingame(String gameSvr, String accoundName, String role);
    
    /**
     * @return String 获取网络类型名称
     */
	static public String getNetWorkTypeName() 
    {
		// Stays the string "null" when no network reports CONNECTED or the connectivity service is
		// absent.
		String netSpecialName = "null";
        ConnectivityManager connectivity = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo mobNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            String netSpecialTypeName = "null";
            if(mobNetInfo!=null)
            {
	            // Extra info of the mobile network, used as the suffix even when the connected
	            // network is of another type.
	            netSpecialTypeName = mobNetInfo.getExtraInfo();
            }
            //getAllNetworkInfo方法必须在android.permission.ACCESS_NETWORK_STATE 的权限
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
            {
                for (int i = 0; i < info.length; i++) 
                {
                    if ( info[i].getState() == NetworkInfo.State.CONNECTED ) 
                    {
                    	
                    	// The first CONNECTED network wins; for example, Wi-Fi with no mobile info
                    	// gives "WIFI_null".
                    	netSpecialName = info[i].getTypeName()+"_"+netSpecialTypeName;
                        System.out.println("PhoneNetworkInfo:" + netSpecialName);
                        return netSpecialName;
                    }
                }
            }
            
        }
        return netSpecialName;
    }
	

	
	static public  boolean isNetworkConnected()
	{
	    
	    ConnectivityManager connManager =(ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // False when there is no active network; otherwise reports whether it is available.
	    if(connManager.getActiveNetworkInfo()!=null)
	    {
	    	return  connManager.getActiveNetworkInfo().isAvailable();
	    }
	    else
	    {
	    	return false;
	    }     
	}
	
	static public boolean isWifi() {  
	      
	        ConnectivityManager connectivityManager = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);  
	        NetworkInfo activeNetInfo =connectivityManager.getActiveNetworkInfo();  
	        // True only when an active network exists and its type is Wi-Fi.
	        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;  
	      
	  
	}  
	
	/**
	 * Asks for confirmation before quitting. The positive button, labelled with the cancel string,
	 * only dismisses; the negative button, labelled confirm, schedules pushes and exits.
	 */
	static public void gameExit(){
		Context context_ = BApplication.getContext();
		 AlertDialog.Builder builder =new AlertDialog.Builder(m_activity); 
		 	builder.setTitle(UnionCommon.GameName);
		 	builder.setMessage(String.format(context_.getString(R.string.game_exit), UnionCommon.GameName)); 
		 	
		    builder.setPositiveButton(R.string.cancle, new DialogInterface.OnClickListener() 
		    {   
		    	public void onClick(DialogInterface dialog, int whichButton)
		    	{   
		    		dialog.dismiss();
		    	}   
		    });  
		    
		    builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener()
		    {   
		    	 public void onClick(DialogInterface dialog, int whichButton)
		    	 {
					 String serverName=GameInfoHelpTool.getServerName();
					 // The seven-day push is scheduled only when a server name is known; a
					 // ParseException from it is printed and the exit still goes on.
					 if (serverName!=null&&!"".equals(serverName)) {
						try {
							ServiceCommon.nextSevenDayPush();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					 // Both offline pushes are scheduled before System.exit, which ends the
					 // process at once.
					 ServiceCommon.twoDaysOfflinePush();
					 ServiceCommon.fourDaysOfflinePush();
		    		 System.exit(0);
		    	}   
		    	}
		    ); 
		    
		 builder.show();
		
		
	}
	
	/**
	 * Returns the stored activity, or null if setActivity was never called.
	 */
	public static Activity getActivity() {
		return m_activity;
	}
}
