package com.amoad;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** The answer of a JsonRequest: a JSON object. */
final class JsonResponse extends Api.ResponseResult {
    final JSONObject json;

    JsonResponse(Context context, String body, String charset) throws JSONException {
        json = new JSONObject(body);
    }
}
