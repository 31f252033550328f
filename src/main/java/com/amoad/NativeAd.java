package com.amoad;

/** A native ad as the ad server gives it. */
final class NativeAd {
    final String title;
    final String description;
    final String iconUrl;
    final String imageUrl;
    final String link;

    NativeAd(String title, String description, String iconUrl, String imageUrl, String link) {
        this.title = title;
        this.description = description;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
        this.link = link;
    }
}
