package com.google.android.gms.ads.rewarded;

/** Stand-in for AdMob's earned reward (stubs/: not the real SDK). */
public class RewardItem {
    public int getAmount() {
        return 1;
    }
}
