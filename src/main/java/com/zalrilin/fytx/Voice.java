/*
 * Records microphone audio into a single AMR file in a voice folder under the engine's writable
 * path and reports its length. The shared instance is created by getVoice. recordVoice replaces
 * any earlier recording and recorder, stopRecordVoice ends and releases the recorder, and
 * getDuration estimates the length by walking the file frame by frame. Every path is built by
 * getVoicePath, which also creates the folder.
 */
package com.zalrilin.fytx;

import android.app.Activity;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Voice {
	private static Voice m_Voice; // 单例模式

	static private Activity m_activity;

	public static void setActivity(Activity m_ac) {
		m_activity = m_ac;
		Log.e("Voice", "setActivity");
	}

	public static Object getVoice() {
		if (m_Voice == null) {
			m_Voice = new Voice();
		}
		Log.e("Voice", "创建实现");
		return m_Voice;
	}

	private MediaRecorder _mRecorder;
	boolean _isRecordering = false;

	public boolean prepare(String _path) {
		Log.e("Voice", "设置文件路径");
		return true;

	}
	
	
	/**
	 * The millisecond count from getAmrDuration is divided by 1000 as a long before it becomes a
	 * float. For example, 2540 gives 2.0.
	 */
	public float getDuration(){	
	    File filePath=new File(getVoicePath()+"recording.amr");
	
		long _Duration = 0;
		try {
			_Duration = getAmrDuration(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		float _Sec=_Duration/1000;
		System.out.println("getDuration:"+_Sec);
		return _Sec;
		
	}
	
	public void delAllVoiceFile(){
		File file = new File(getVoicePath());
		delete(file);
	}
	
	
	
	/**
	 * Plain files are deleted. A directory is removed only if it is empty when the call reaches
	 * it; otherwise only its contents are deleted, recursively.
	 */
	public void delete(File file){
		if (file.isFile()) {
			file.delete();
			return;
		}

		if(file.isDirectory()){
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}
		
			for (int i = 0; i < childFiles.length; i++) {
				delete(childFiles[i]);
			}
		}
	}


	public boolean recordVoice() {
		
		File filePath=new File(getVoicePath()+"recording.amr");
		// The previous recording is deleted first, and any live recorder is stopped and released
		// before a new one is made.
		filePath.delete();


		if (_mRecorder != null) {
			stop();
			_mRecorder.release();
		}
		System.out.println("record init");
		// 设置音频源，一般使用MIC
		_mRecorder = new MediaRecorder();
		_mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// 设置音频文件格式
		_mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		// 设置音频编码
		_mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// 设置输出文件
		_mRecorder.setOutputFile(getVoicePath()+"recording.amr");
		// If prepare or start throws, the exception is printed and the method returns false without
		// setting the recording flag.
		try {
			_mRecorder.prepare();
			System.out.println("record prepare");
			_mRecorder.start();
			System.out.println("record prepare  start");
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		_isRecordering = true;	
		return true;
	}

	public boolean stopRecordVoice() {
		// 录音结束
		if (_mRecorder != null) {
			stop();
			_mRecorder.release();
		}
		_isRecordering = false;
		_mRecorder = null;
		return true;
	}

	public void stop(){
		try{
			// MediaRecorder.stop throws if the recorder was never started or recorded nothing.
			// Those exceptions are swallowed here so the caller can still release the recorder.
			_mRecorder.stop();
		}catch (Exception e) {
		
		}
	}
	
	public void destory(){

		if (_mRecorder != null) {
			stop();
			_mRecorder.release();
		
	}
	}
	
	public  String getVoicePath(){
		
		// The returned path always ends in a slash, so callers append file names directly.
		String _FileNamePath = Cocos2dxHelper.getCocos2dxWritablePath()+"/voice/";
		File file =new File(_FileNamePath);
		try{
			if (!file.exists()){
				file.mkdirs();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return _FileNamePath;
		
	}
	
	/**
	 * Skips the first 6 bytes, then jumps from one frame header to the next and counts the frames.
	 * Each counted frame adds 20 to the result.
	 */
	private long getAmrDuration(File file) throws IOException {  
	    long duration = -1;  
	    int[] packedSize = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };  
	    RandomAccessFile randomAccessFile = null;  
	    try{  
	      randomAccessFile = new RandomAccessFile(file, "rw");  
	      long length = file.length();//文件的长度  
	      int pos = 6;//设置初始位置  
	      int frameCount = 0;//初始帧数  
	      int packedPos = -1;  
	  
	      byte[] datas = new byte[1];//初始数据值  
	      // The jump uses bits 3 to 6 of the header byte as an index into packedSize and moves by
	      // that entry plus one. For example, a byte of 0x3C gives index 7 and a step of 32. A
	      // read at or past the end sets duration to (length-6)/650 before the frame time is
	      // added; if pos runs past length instead, the starting value of -1 stays.
	      while (pos <= length) {  
	        randomAccessFile.seek(pos);  
	        if (randomAccessFile.read(datas, 0, 1) != 1) {  
	          duration = length > 0 ? ((length - 6) / 650) : 0;  
	          break;  
	        }  
	        packedPos = (datas[0] >> 3) & 0x0F;  
	        pos += packedSize[packedPos] + 1;  
	        frameCount++;  
	      }  
	  
	      duration += frameCount * 20;//帧数*20  
	    } finally{  
	      if(randomAccessFile != null){  
	        randomAccessFile.close();  
	      }  
	    }  
	    return duration;  
	  }  

	
}
