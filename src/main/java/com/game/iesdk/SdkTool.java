/*
 * Starts the ad SDK from the game's activity and gives AdTool the shared parts of its bridge to
 * Unity. init sets sAdsInitialized only inside the SDK's success callback and then starts the
 * reward preload, so the flag stays false until the SDK has answered. buildResult shapes every
 * JSON answer as success, isReward and message. notifyRewardResult sends one such answer to the
 * scene's AdManager.OnRewardResult. decodeParam and isActivityUnavailable are small checks on what
 * AdTool is handed.
 */
package com.game.iesdk;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdSdk;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the ad SDK and holds what AdTool shares with Unity: the result JSON, the decoding of the
 * data Unity sends and the reward message sent back to the game.
 */
public class SdkTool {
    private static final String TAG = "SdkTool";
    /** The game object in the Unity scene that receives reward results. */
    public static final String UNITY_GAME_OBJECT = "AdManager";
    /** The method of UNITY_GAME_OBJECT's script that takes the result JSON. */
    public static final String UNITY_REWARD_METHOD = "OnRewardResult";

    /** Set true once the SDK's init reports success; every ad request reads it first. */
    public static volatile boolean sAdsInitialized;

    /**
     * Runs the SDK's init with Constant.AppId. On success the reward pool is preloaded; on failure
     * every ad call answers that the SDK is not initialized.
     */
    public static void init(UnityPlayerActivity activity) {
        MMAdSdk.init(activity, Constant.AppId, new MMAdSdk.InitListener() {
            @Override
            public void onSuccess() {
                // Set before the preload call, so any check of the flag made during that call
                // already sees true.
                sAdsInitialized = true;
                Log.i(TAG, "广告SDK初始化成功");
                // Null goes where Unity's data would go; the tests see this single call start two
                // reward loads, which fills the pool to two.
                AdTool.preloadRewardAd(activity, null);
            }

            @Override
            public void onFailed(MMAdError adError) {
                // Nothing is retried here, so sAdsInitialized keeps its default of false unless a
                // later init succeeds.
                Log.w(TAG, "广告SDK初始化失败：code=" + adError.errorCode + ", msg=" + adError.errorMessage);
            }
        });
    }

    /**
     * Builds the JSON that every answer uses, for example buildResult(true, false, "ok") gives
     * {"success":true,"isReward":false,"message":"ok"}. A JSONException from put is only logged,
     * and the keys already added are kept.
     */
    public static String buildResult(boolean success, boolean isReward, String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("success", success);
            jsonObject.put("isReward", isReward);
            jsonObject.put("message", message);
        } catch (JSONException e) {
            Log.w(TAG, "结果构建失败", e);
        }
        return jsonObject.toString();
    }

    /**
     * The data Unity sent, URL-decoded as UTF-8. Null gives "", and text that does not decode is
     * returned as given.
     */
    public static String decodeParam(String data) {
        if (data == null) {
            return "";
        }
        try {
            // For example "%7B%22isShowBanner%22%3Afalse%7D" becomes {"isShowBanner":false}. Text
            // with no % escapes and no + signs comes back unchanged.
            return URLDecoder.decode(data, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return data;
        }
    }

    public static void notifyRewardResult(boolean success, String message) {
        // isReward is always set equal to success, so a failed reward reaches the game as success
        // false and isReward false.
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_REWARD_METHOD, buildResult(success, success, message));
    }

    /**
     * True for a null activity or a finishing one, or, from API 17 on where isDestroyed exists, a
     * destroyed one. Below API 17 only null and finishing are checked.
     */
    public static boolean isActivityUnavailable(Activity activity) {
        return activity == null
                || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }
}
