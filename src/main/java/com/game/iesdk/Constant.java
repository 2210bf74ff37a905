/*
 * Holds the static ids the code reads: SdkTool passes AppId to the ad SDK's init, and the other
 * four strings each name one ad unit, for reward, interstitial, native and banner ads.
 */
package com.game.iesdk;

/**
 * Ad ids of this game. The values are placeholders, to be replaced by the ids issued for the app.
 */
public class Constant {
    public static final boolean DEBUG = false;
    public static final String AppId = "APP_ID_PLACEHOLDER";
    public static final String RewardId = "REWARD_AD_ID_PLACEHOLDER";
    public static final String InterstitialtId = "INTERSTITIAL_AD_ID_PLACEHOLDER";
    public static final String NativeId = "NATIVE_AD_ID_PLACEHOLDER";
    public static final String BannerId = "BANNER_AD_ID_PLACEHOLDER";
}
