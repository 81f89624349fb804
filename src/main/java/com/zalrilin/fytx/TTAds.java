/*
 * Loads and shows rewarded video ads through the ad SDK and reports each stage to Lua by calling
 * the global function TTAdsCallback with a numeric state. initTTAds must run first, because it
 * stores the context that later creates the ad loader and, cast to Activity, shows the ad. openAds
 * builds a landscape slot from the numeric ad id and starts an asynchronous load. Once the video
 * is cached, the load listener attaches the interaction listener and shows the ad. The states sent
 * are 1 for load requested, 2 for loaded, 3 for load error, 4 for ad shown and 5 for reward
 * verified.
 */
package com.zalrilin.fytx;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * 穿山甲激励视频广告接入
 */

public class TTAds {
    private static final String TAG = "TTAds";
    private static int TTAdsFunctionId = 0;
    /**
     * Set by initTTAds. openAds takes its application context, showAd casts it to Activity and
     * sendAdsState to Cocos2dxActivity, so the context passed in must be the game's activity.
     */
    private static Context _instance;

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }

    /**
     * 初始化穿山甲sdk
     **/
    public static void initTTAds(final Context context) {
        _instance = context;
        Log.e("穿山甲SDK", "初始化开始");
        // The init result is only logged, and openAds does not check whether initialisation
        // succeeded.
        TTAdSdk.init(context,
                new TTAdConfig.Builder()
                        .appId("YOUR_PANGLE_APP_ID")
                        .useTextureView(true) //是否使用TextureView作为视频渲染载体
                        .allowShowNotify(true) // 是否允许sdk展示通知栏提示
                        .debug(true) // 是否在logcat中输出日志
                        .directDownloadNetworkType(4, 3) // 允许直接下载的网络状态集合
                        .supportMultiProcess(false)  // 是否支持多进程
                        .needClearTaskReset()
                        .build(), new TTAdSdk.InitCallback() {
                    @Override
                    public void success() {
                        Log.e("穿山甲SDK", "初始化成功");
                    }

                    @Override
                    public void fail(int code, String msg) {
                        Log.e("穿山甲SDK", "初始化失败code=" + code + " msg==" + msg);
                    }
                });
    }


    /**
     * java层 穿山甲
     **/
    public static void openAds(final int adId) {
        //广告位id
        Log.e("穿山甲java层adId==", adId + "");
        // The numeric id becomes the slot code id string, so 945 becomes "945".
        String mCodeId = adId + "";

        //step1:获取AdManager
        TTAdManager mTTAdManager = get();
        //step2:创建AdNative
        TTAdNative mTTAdNative = mTTAdManager.createAdNative(_instance.getApplicationContext());

        //激励视频广告Slot
        AdSlot adSlot = new AdSlot.Builder()
                //广告位id
                .setCodeId(mCodeId)
                //横屏
                .setOrientation(2)
                .setAdLoadType(TTAdLoadType.LOAD)
                //透传参数：玩家id_广告位id
                .setMediaExtra(UnionCommon.playerId + "_" + mCodeId)
                .build();
        // Loading is asynchronous, so state 1 is sent right after the request and before any
        // listener callback.
        mTTAdNative.loadRewardVideoAd(adSlot, mRewardedAdListener);
        sendAdsState(1);
        Log.e("穿山甲SDK", "loadRewardVideoAd.......end.....");
    }

    /**
     * 穿山甲激励视频listener
     */
    private static TTAdNative.RewardVideoAdListener mRewardedAdListener = new TTAdNative.RewardVideoAdListener() {
        @Override
        public void onError(int code, String message) {
            sendAdsState(3);
            Log.e("穿山甲SDK", "loadRewardVideoAd.........errorCode =" + code + ",msg=" + message);
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
            sendAdsState(2);
            Log.e("穿山甲SDK", "onRewardVideoAdLoad.........onRewardVideoAdLoad");
        }

        @Override
        public void onRewardVideoCached() {

        }

        // Only this overload, which receives the cached ad, shows it; the no-argument cached
        // callback does nothing.
        @Override
        public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
            // 缓存完成后设置互动监听并展示广告
            ttRewardVideoAd.setRewardAdInteractionListener(TikTokRewardedInteractiveListener);
            showAd(ttRewardVideoAd);
        }
    };

    /**
     * 穿山甲广告互动监听者
     */
    private static TTRewardVideoAd.RewardAdInteractionListener TikTokRewardedInteractiveListener = new TTRewardVideoAd.RewardAdInteractionListener() {
        @Override
        public void onAdShow() {
            sendAdsState(4);
            Log.e("穿山甲SDK:", "穿山甲SDK 开始广告");
        }

        @Override
        public void onAdVideoBarClick() {

        }

        @Override
        public void onAdClose() {

        }

        @Override
        public void onVideoComplete() {

        }

        @Override
        public void onVideoError() {
            Log.e("穿山甲SDK:", "穿山甲SDK播放广告错误");
        }

        @Override
        public void onRewardVerify(boolean verify, int amount, String name, int code, String msg) {
            // State 5 is sent only when the SDK reports the reward as verified.
            if (verify) {
                sendAdsState(5);
            }
            Log.e("穿山甲SDK:", "穿山甲SDK完成广告发奖励");
        }

        @Override
        public void onSkippedVideo() {
            Log.e("穿山甲SDK:", "穿山甲SDK跳过广告");
        }
    };

    /**
     * 穿山甲广告显示
     */
    private static void showAd(final TTRewardVideoAd mttRewardVideoAd) {
        if (mttRewardVideoAd != null) {
            // 展示广告
            mttRewardVideoAd.showRewardVideoAd((Activity) _instance);
        }
    }


    private static void sendAdsState(final int state) {
        Log.e("穿山甲java层sendAdsState333", state + "");
        // The state goes to Lua as a decimal string, so 5 is sent as "5". The bridge call is
        // posted to the GL thread, which runs Lua, whichever thread raised the SDK callback.
        ((Cocos2dxActivity) _instance).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("TTAdsCallback", state + "");
            }
        });
        Log.e("穿山甲java层sendAdsState333", state + "");
    }

}
