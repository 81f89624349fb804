/*
 * Gives the game's activity a set of static helpers: copying text to the clipboard, opening a URL
 * in another app, measuring rendered text and making blocking HTTP GET or POST requests with
 * form-encoded parameters. The clipboard and URL actions are posted to the UI thread, while text
 * measuring and HTTP run on the caller's thread. Every text measure builds a fresh Paint through
 * newPaint. The two HTTP methods share convertToHttpReqParamStr. s_instance is the only shared
 * state and must be set before the clipboard, browser or typeface code runs.
 */
package com.zalrilin.fytx;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.cocos2dx.lib.Cocos2dxTypefaces;

public class MyJavaHelper
{  
	/**
	 * Activity used to post work to the UI thread, start activities and load typefaces; nothing
	 * here assigns it, so it has to be set from outside before first use.
	 */
	public static GameActivityBase s_instance;
	
	static public void CopyToClipboard(final String txt)
	{
		// The copy happens later on the UI thread, so this method returns before the clipboard
		// changes; txt is final so the Runnable can capture it.
		s_instance.runOnUiThread(new Runnable() 
		{
			public void run() {

				ClipboardManager  clipboard = (ClipboardManager)GameActivityBase.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(txt);				
			}
		});	


	}
	
	static public void openBrower(final String url)
	{
		s_instance.runOnUiThread(new Runnable() 
		{
			public void run() {
				Intent intent = new Intent();
				// A VIEW intent with the parsed URI lets the system choose an app able to show the
				// address.
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				s_instance.startActivity(intent);				
			}
		});	
	}
	
    /**
     * Returns width then height as decimal strings in a two-item list; e.g. a measured width of
     * 57.2 pixels is rounded up by ceil to "58".
     */
    static public ArrayList<String> getTextSize(String pString, String pFontName, final int pFontSize, int pAlignment) {
    	
    	ArrayList<String> textSizeArray =  new ArrayList<String>();
    	
    	// Only the low four bits carry horizontal alignment; e.g. 0x31 & 0x0F gives 1, which
    	// newPaint maps to CENTER.
    	int horizontalAlignment = pAlignment & 0x0F;
        Paint paint = MyJavaHelper.newPaint(pFontName, pFontSize, horizontalAlignment);
        
        final int textWidth = (int) Math.ceil(paint.measureText(pString, 0, pString.length()));
        Log.e("MyJavaHelper","textWidth: " + textWidth);
        
        final Paint.FontMetricsInt fm = paint.getFontMetricsInt();        
        // Height is bottom minus top of the font metrics, so it covers the font's full line box
        // whatever characters pString holds.
        final int textHeight = (int) Math.ceil(fm.bottom - fm.top);
        Log.e("MyJavaHelper","textHeight: " + textHeight);
        
        textSizeArray.add(String.valueOf(textWidth));
        textSizeArray.add(String.valueOf(textHeight));
        
        return textSizeArray;
    }
    
    /**
     * Same width rule as getTextSize, returned as an int and without logging.
     */
    static public int getTextSizeWidth(String pString, String pFontName, final int pFontSize, int pAlignment) {
    	
    	int horizontalAlignment = pAlignment & 0x0F;
        Paint paint = MyJavaHelper.newPaint(pFontName, pFontSize, horizontalAlignment);
        final int textWidth = (int) Math.ceil(paint.measureText(pString, 0, pString.length()));
        return textWidth;
    }
    
    /**
     * The result depends only on font and size; pString is not read.
     */
    static public int getTextSizeHeight(String pString, String pFontName, final int pFontSize, int pAlignment) {
    	
    	int horizontalAlignment = pAlignment & 0x0F;
        Paint paint = MyJavaHelper.newPaint(pFontName, pFontSize, horizontalAlignment);
        final Paint.FontMetricsInt fm = paint.getFontMetricsInt();        
        final int textHeight = (int) Math.ceil(fm.bottom - fm.top);
        return textHeight;
    }
    
    /**
     * Builds a white, anti-aliased Paint at pFontSize; names ending in .ttf are loaded through
     * Cocos2dxTypefaces with s_instance as context, and a load exception or any other name falls
     * back to the DroidSansFallback typeface.
     */
    private static Paint newPaint(String pFontName, final int pFontSize, int pHorizontalAlignment) {
    	
        final Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(pFontSize);
        paint.setAntiAlias(true);

        if (pFontName.endsWith(".ttf")) {
            try {
                final Typeface typeFace = Cocos2dxTypefaces.get(s_instance, pFontName);
                paint.setTypeface(typeFace);
            } catch (final Exception e) {
                Log.e("Cocos2dxBitmap", "error to create ttf type face: " + pFontName);
                // The file may not find, use system font
                paint.setTypeface(Typeface.create("DroidSansFallback.ttf", Typeface.NORMAL));
            }
        } else {
            paint.setTypeface(Typeface.create("DroidSansFallback.ttf", Typeface.NORMAL));
        }

        // 1 maps to CENTER, 2 to RIGHT, and 0 or any other value to LEFT.
        switch (pHorizontalAlignment) {
        case 1:
            paint.setTextAlign(Align.CENTER);
            break;
        case 2:
            paint.setTextAlign(Align.RIGHT);
            break;
        case 0:
        default:
            paint.setTextAlign(Align.LEFT);
            break;
        }

        return paint;
    }
    
    /**
     * Writes key=value pairs joined by &, URL-encoding only the values as UTF-8; pair order
     * follows the Hashtable's key enumeration, not insertion order, and an empty table gives an
     * empty builder.
     */
    private static StringBuilder convertToHttpReqParamStr(Hashtable<String, String> data) throws UnsupportedEncodingException { 
    	
    	StringBuilder buf = new StringBuilder();
    	
    	int i = 0;
    	Enumeration<String> it = data.keys();   	
    	while (it.hasMoreElements()) 
    	{
    		String key = it.nextElement(); 
    		
    		// i counts the pairs written so far, so & goes before every pair except the first.
    		if(i != 0)
    		{
                buf.append("&");	    			
    		}
    		
    		String value = data.get(key);
            buf.append(key);
            buf.append("=");
            buf.append(URLEncoder.encode(value, "utf-8"));
            
    		i++;
    	} 
    	
    	return buf;
    } 
    
	/**
	 * Runs synchronously and returns the response body with its line breaks removed, because
	 * readLine drops them; any exception is logged and whatever text was read before it is
	 * returned, often an empty string.
	 */
	public static  String HttpSyncRequest(String str_url,Hashtable<String, String> data,boolean isPost)
	{
		StringBuilder sb = new StringBuilder();
		
		InputStreamReader in = null;
		HttpURLConnection conn = null;
		
		try {
			
			// For GET the encoded parameters follow a question mark, e.g. base with {a=1} becomes
			// base?a=1.
			if(isPost == false)
			{
				StringBuilder param = convertToHttpReqParamStr(data);
				param.insert(0,new StringBuilder(str_url).append("?"));
				str_url = param.toString();
			}
			
			URL url = new URL(str_url);
			Log.e("request url:", str_url);
			
			conn = (HttpURLConnection) url.openConnection();
			if (isPost)
			{
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Charset", "utf-8");  //设置请求编码
				// Request headers are set before connect; the body is then written as form data
				// with writeBytes, which keeps only the low byte of each char.
				conn.connect();
				
				DataOutputStream dop = new DataOutputStream(
						conn.getOutputStream());
				
                //写入请求数据
				StringBuilder param = convertToHttpReqParamStr(data);
				dop.writeBytes(param.toString());//写入要传递的参数
				dop.flush();
				dop.close();
			}

			in = new InputStreamReader(conn.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(in);

			String inputLine=null;
			while ((inputLine = bufferedReader.readLine()) != null) 
			{
				sb.append(inputLine);
			}
		} catch (Exception e) {
            Log.e("http error:", e.toString());						             
		}finally{
			// The finally block runs on success and on failure; errors while closing are ignored
			// so the collected text is still returned.
			try {
				if (in != null)
					in.close();
				if (conn != null)
					conn.disconnect();
			} catch (Exception e) {
			}			
		}
		
		return sb.toString();
	}
    
}
