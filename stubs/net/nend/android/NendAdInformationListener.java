package net.nend.android;

/** Stand-in for the nend SDK (stubs/): only what the banner worker calls; what a banner tells. */
public interface NendAdInformationListener {
    void onReceiveAd(NendAdView nendAdView);

    void onFailedToReceiveAd(NendAdView nendAdView);

    void onInformationButtonClick(NendAdView nendAdView);

    void onDismissScreen(NendAdView nendAdView);

    void onClick(NendAdView nendAdView);
}
