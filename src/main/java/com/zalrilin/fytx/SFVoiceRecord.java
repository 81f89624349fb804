/*
 * Records microphone audio to a file and plays audio files back, through one shared instance
 * returned by getSFVoiceRecord. The recorder and player are held in fields that carry state
 * between calls. startRecording configures and starts the recorder, and stopRecording stops and
 * frees it. startPlaying releases any held player and creates a new one, and stopPlaying or
 * onPause release what is held.
 */
package com.zalrilin.fytx;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class SFVoiceRecord {
    private static final String LOG_TAG = "Galaxy_SFVoiceRecord";
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    private static SFVoiceRecord mVoiceRecord;

    /**
     * Creates the instance on the first call and returns that same instance afterwards; the
     * declared return type is Object.
     */
    public static Object getSFVoiceRecord() {
        if (mVoiceRecord == null){
            mVoiceRecord = new SFVoiceRecord();
        }
        return mVoiceRecord;
    }

    /**
     * Both objects are released and nulled, so the next startRecording builds a fresh
     * MediaRecorder.
     */
    public void onPause() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void initAudioRecord() {
    }

    public void startRecording(String fileURL) {

        Log.e(LOG_TAG,fileURL);
        // A recorder left from an earlier call is reset to its idle state so that source, format
        // and file can be set again.
        if (mRecorder!=null){
            mRecorder.reset();
        }else {
            mRecorder = new MediaRecorder();
        }
        // MediaRecorder needs this order: audio source, output format, output file and encoder,
        // then prepare, then start. 8000 Hz is the AMR narrowband sampling rate.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mRecorder.setOutputFile(fileURL);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        mRecorder.setAudioSamplingRate(8000);
        try{
            mRecorder.prepare();
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            // After a failed prepare the recorder stays allocated but unstarted, and the catch in
            // stopRecording absorbs what stop() then throws.
            return;
        }

        mRecorder.start();
    }

    public void stopRecording() {
        try{
            Log.d(LOG_TAG, "Stop recording ...");
            if (mRecorder != null) {
                // If stop, reset or release throws, the exception is printed and mRecorder keeps
                // its reference, so the next startRecording resets and reuses it.
                mRecorder.setOnErrorListener(null);
                mRecorder.setPreviewDisplay(null);
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void startPlaying(String fileURL) {
        // Each call releases the player still held through stopPlaying, then makes a new
        // MediaPlayer. prepare() blocks until the file is ready, and start() then begins playback.
        stopPlaying();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { //监听是否播放完毕
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d("tag","播放完毕");
                }
            });
            mPlayer.setDataSource(fileURL);
            mPlayer.setVolume(1.5f, 1.5f);//增加音量
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
        }
    }

    public void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
