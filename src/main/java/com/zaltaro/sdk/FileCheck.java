/*
 * Brings downloaded resources up to date with a manifest on the server and reports progress to a
 * Handler through message codes: 0 started, 1 update needed, 3 already current, 2 done, -1 failed.
 * The version line of the manifest is compared with a JSON record saved at sdkType + "/app." +
 * gameId. Each listed file whose query value differs from the record is downloaded, one at a time.
 * The record is rewritten only after every download has finished. checkFile blocks while it sleeps
 * and waits, so it has to run off the UI thread.
 */
package com.zaltaro.sdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FileCheck {
	private String checkUrl;
	private Handler handler;
	private ArrayList<DownloadThread> threads;
	String checkResult="";
	private FileUtils _fileUtils = new FileUtils();

	public FileCheck(Handler inhandler){
		handler = inhandler;
	}
	public void checkFile(String serverUrl,String cdnServerUrl, String gameId){
		// The current time in milliseconds gives each request a distinct URL.
		checkUrl=serverUrl+"/static/"+gameId+"/skin/sdk.manifest?"+new Date().getTime();
		Message msg = new Message();
		msg.what = 0;
		handler.sendMessage(msg);
		try{
			checkResult = _fileUtils.getStringFromUrl(checkUrl);			
		}catch(Exception e){
			e.printStackTrace();
			//通知检查失败
			msg = new Message();
			msg.what = -1;
			handler.sendMessage(msg);
			return;
		}
		try{
			//查找版本号
			int cursor = checkResult.indexOf("version=");
			if(cursor == -1){
				//通知检查失败
				msg = new Message();
				msg.what = -1;
				handler.sendMessage(msg);
				return;
			}
			int end = checkResult.indexOf("\n", cursor);
			// The stored version keeps its prefix, for example "version=12". If no newline follows
			// it, the version runs to the end of the text.
			if(end == -1) end = checkResult.length();
			String fileVersionCode=checkResult.substring(cursor,end);
			String localFileLog=null;
			JSONObject localFileJSON=null;
			try{
				localFileLog = _fileUtils.readSDFile(ZalrilinSDK.sdkType+"/app."+gameId);
			}catch(Exception e){
				localFileLog=null;
			}
			if(localFileLog!=null){
				localFileJSON=new JSONObject(localFileLog);
			}else{
				// With no readable record the version is "0", which never equals a "version=..."
				// string, so every file is checked.
				localFileJSON=new JSONObject("{\"version\":\"0\"}");	
			}
			if(localFileJSON.get("version").equals(fileVersionCode)){
				msg = new Message();
				msg.what = 3;
				handler.sendMessage(msg);
				return;
			}else{					
				msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
			// The new version goes into the in-memory record only, so if the run fails part way
			// the saved file keeps the old version.
			localFileJSON.put("version", fileVersionCode);
			//得到需要检查的文件列表
			int threadCount=0;
			threads= new ArrayList<DownloadThread>();
			// Matches "/static" plus everything up to the next whitespace, for example
			// "/static/1/a.js?5", which splits into "/static/1/a.js" and "5".
			String patternString="/static\\S+";
			Pattern pattern=Pattern.compile(patternString);
			Matcher matcher = pattern.matcher(checkResult);
			boolean isFinish=true;
			while (matcher.find()) {
				Log.d("checkFile fileItem", matcher.group());
				String fileItem=matcher.group();
				// For example, "/static/1/index.html" becomes "/static/1/index.html?version=12",
				// and "/static/1/a.png" becomes "/static/1/a.png?0".
				if(fileItem.indexOf("?")==-1){
					//没有参数时在末尾补上?和版本号（html）或0
					if(fileItem.indexOf(".html")!=-1){
						fileItem=fileItem+"?"+fileVersionCode;
					}else{
						fileItem=fileItem+"?"+"0";
					}
				}				
				String[] parts=fileItem.split("\\?");
				if(hasParentSegment(parts[0])){
					Log.d("checkFile skip", parts[0]);
					continue;
				}
				// The record maps each path to its query value, so a file is downloaded only when
				// its path is new or its value has changed.
				boolean isNull=localFileJSON.isNull(parts[0]);
				if(isNull){
					localFileJSON.put(parts[0], parts[1]);
				}else{
					if(!localFileJSON.get(parts[0]).equals(parts[1])){
						localFileJSON.put(parts[0], parts[1]);
					}else{
						continue;
					}
				}
				
				Log.d("checkFile download", matcher.group());
				threadCount++;
				DownloadThread downloadThread=new DownloadThread(_fileUtils, cdnServerUrl+fileItem, threadCount);
				downloadThread.setPriority(7) ;
				downloadThread.start();
				isFinish=true;
				// Polls every 50 ms, so the next file starts only after this download reports that
				// it is finished.
				while(isFinish){
					Thread.sleep(50);
					isFinish=true;
					if(downloadThread.isFinish()){
						isFinish=false;
					}
				}
			}
			// The record is written before code 2 is sent, so an error during the write sends -1
			// alone.
			Log.d("localJSON", localFileJSON.toString());
			_fileUtils.write2SDFromString(ZalrilinSDK.sdkType+"/app."+gameId, localFileJSON.toString());
			msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
			
		}catch (Exception e) {
			e.printStackTrace();
			//通知检查失败
			msg = new Message();
			msg.what = -1;
			handler.sendMessage(msg);
			return;
		}
	}

	private static boolean hasParentSegment(String path){
		// Backslashes become slashes, the text is lowercased and encoded dots and slashes are
		// decoded once, for example "a/%2E%2E/b" becomes "a/../b", which returns true.
		String normalized = path.replace('\\', '/').toLowerCase().replace("%2e", ".").replace("%2f", "/").replace("%5c", "/");
		for(String segment : normalized.split("/")){
			if(segment.equals("..")){
				return true;
			}
		}
		return false;
	}
}
