package com.amoad;

import android.content.Context;

/** A request whose answer is read as image. */
final class ImageRequest extends Api.ResponseRequest {
    ImageRequest(Context context, String url) {
        super(context, url);
    }
}
