package com.amoad;

import android.content.Context;

/** The answer of a TextRequest: its text. */
final class TextResponse extends Api.ResponseResult {
    final String text;

    TextResponse(Context context, String body, String charset) {
        text = body;
    }
}
