package com.amoad;

import android.content.Context;

/** A request whose answer is read as text. */
final class TextRequest extends Api.ResponseRequest {
    TextRequest(Context context, String url) {
        super(context, url);
    }
}
