package com.amoad;

import android.content.Context;

/** A request whose answer is read as json. */
final class JsonRequest extends Api.ResponseRequest {
    JsonRequest(Context context, String url) {
        super(context, url);
    }
}
