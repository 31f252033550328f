package com.amoad;

import android.content.Context;

/** The answer of an ImageRequest: the URL of the image to show. */
final class ImageResponse extends Api.ResponseResult {
    final String imageUrl;

    ImageResponse(Context context, String body, String charset) {
        imageUrl = body;
    }
}
