/*
 * Unity player activity that links the game to Adjust tracking and to a single AdMob rewarded
 * video unit. initLog configures Adjust, choosing sandbox or production from isDebug. The
 * lifecycle overrides forward resume and pause to Adjust, to the rewarded ad instance once it
 * exists, and to IronSource. initAdAndLoad stores the reward unit id, initializes MobileAds and
 * starts a load. videoListener sets the shared isLoaded and isComplete flags and reports events to
 * Unity through sendMessage. showAd only plays an ad after a load callback has set isLoaded, and
 * every close triggers the next load.
 */
package com.pelnotra.game.adjustlibrary;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.player.UnityPlayer;

public class AdjustActivity extends MessagingUnityPlayerActivity {

    /**
     * Stays sandbox until initLog replaces it based on isDebug.
     */
    String env = AdjustConfig.ENVIRONMENT_SANDBOX;

    private static final String TAG = "Idle fort";

    /**
     * Must be set through setDebug before initLog to affect the environment and the log level.
     */
    private boolean isDebug = false;

    private RewardedVideoAd adInstance;
    private String rewardId;
    /**
     * Set by onRewarded or onRewardedVideoCompleted and cleared when a video starts. It decides
     * whether OnAdClose is sent on close.
     */
    private boolean isComplete = false;
    /**
     * The only readiness signal. It is set when a load succeeds and cleared as soon as a video
     * starts, so one load allows one show.
     */
    private boolean isLoaded = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void setDebug(String debug) {
        // The match ignores case, and a null argument yields false.
        isDebug = "yes".equalsIgnoreCase(debug);
    }

    //设置推送token
    private void sendPushToken(String token) {
        Adjust.setPushToken(token, this);
    }

    //判断广告是否准备完毕
    private boolean isReady(String loc) {
        return isLoaded;
    }

    private void showToast(String s) {
        Toast.makeText(this, TAG + ":   " + s, Toast.LENGTH_SHORT).show();
    }


    /*初始化adjust打印*/
    private void initLog(String token, String secret1, String secret2) {
        // Debug builds use the sandbox environment, and all others use production.
        env = isDebug ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        if (isDebug) {
            Log.d(TAG, "initLog: " + token + "\t" + env);
        }
        AdjustConfig config = new AdjustConfig(this, token, env);
        // Adjust app secret: secret id, info1 .. info4
        config.setAppSecret(0L, 0L, 0L, 0L, 0L);
        if (isDebug) {
            config.setLogLevel(LogLevel.VERBOSE);
        }
        // Lets Adjust keep sending tracking data while the app is in the background.
        config.setSendInBackground(true);
        Adjust.onCreate(config);

    }

    /*初始化GA 参数 :  appId,idKey,rewardId*/
    private void initAdAndLoad(String appId, String idKey, String rewardUnitId) {

        rewardId = rewardUnitId;
        MobileAds.initialize(this, appId);
        loadRewardAd();
    }

    private void loadRewardAd() {

        // With no unit id nothing loads, so isLoaded stays false and showAd never plays.
        if (TextUtils.isEmpty(rewardId)) return;

        // Created once and reused for every reload after a close.
        if (adInstance == null) {
            adInstance = MobileAds.getRewardedVideoAdInstance(this);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is attached again before each load, on the UI thread.
                adInstance.setRewardedVideoAdListener(videoListener);
                adInstance.loadAd(rewardId, new AdRequest.Builder().build());
            }
        });


    }


    //展示广告
    private void showAd(final String loc) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // When nothing is loaded, this returns silently and sends no message to Unity.
                if (!isReady(loc))
                    return;
                adInstance.setRewardedVideoAdListener(videoListener);
                adInstance.show();

            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume();
        if (adInstance != null) {
            adInstance.resume(this);
        }
        // Catching Throwable also covers errors such as NoClassDefFoundError, so an IronSource
        // failure cannot break onResume.
        try {
            IronSource.onResume(this);
        } catch (Throwable t) {

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adInstance != null) {
            adInstance.destroy(this);
        }


    }

    //广告埋点
    private void markPoint(String eventToken) {
        Adjust.trackEvent(new AdjustEvent(eventToken));
    }


    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
        if (adInstance != null) {
            adInstance.pause(this);
        }
        try {
            IronSource.onPause(this);
        } catch (Throwable t) {

        }

    }

    //发送方法给unity
    private void sendMessage(String key, String value) {

        if (TextUtils.isEmpty(key)) return;

        // Empty keys are dropped, and a null or empty value is sent as "".
        if (TextUtils.isEmpty(value))
            value = "";

        if (isDebug)
            Log.d(TAG, "sendMessage: " + key);
        // Calls the method named by key on the Unity object "PelnotraGame".
        UnityPlayer.UnitySendMessage("PelnotraGame", key, value);
    }


    /**
     * Every callback posts its Unity message to the UI thread through runOnUiThread.
     */
    private RewardedVideoAdListener videoListener = new  RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            Log.d(TAG, "onRewardedVideoAdLoaded: ");
            isLoaded = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendMessage("OnRewardLoaded", null);
                }
            });

        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoStarted() {
            Log.d(TAG, "onRewardedVideoStarted: ");
            isComplete = false;
            isLoaded = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendMessage("OnAdShow", null);
                }
            });

        }

        @Override
        public void onRewardedVideoAdClosed() {
            Log.d(TAG, "onRewardedVideoAdClosed: ");

            // The reload starts before the reward check, so the next ad loads whether or not the
            // user earned a reward.
            loadRewardAd();


            // Closing before a reward sends nothing to Unity.
            if (isComplete) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage("OnAdClose", null);
                    }
                });

            }

        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            isComplete = true;

        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

            Log.d(TAG, "onRewardedVideoAdLeftApplication: ");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendMessage("OnAdClick", null);
                }
            });

        }

        // A failed load leaves isLoaded false, so showAd does nothing until a later loadRewardAd
        // call succeeds.
        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {

        }

        @Override
        public void onRewardedVideoCompleted() {

            Log.d(TAG, "onRewardedVideoCompleted: ");
            isComplete = true;
        }
    };


}
