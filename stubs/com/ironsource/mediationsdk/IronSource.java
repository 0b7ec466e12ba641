// Stand-in for the IronSource ad SDK: no ad service is reached. A load is ready at once, and a shown
// ad, like the lifecycle calls, is only printed.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class IronSource {

    public enum AD_UNIT {
        INTERSTITIAL
    }

    private static InterstitialListener interstitialListener;

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        interstitialListener.onInterstitialAdReady();
    }

    public static void showInterstitial(String placementName) {
        System.out.println("IronSource: interstitial shown at placement " + placementName);
    }

    public static void onResume(Activity activity) {
        System.out.println("IronSource: onResume");
    }

    public static void onPause(Activity activity) {
        System.out.println("IronSource: onPause");
    }
}
