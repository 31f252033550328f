package com.amoad;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;

/**
 * Response factory.
 *
 */
final class ResponseFactory {

    /**
     * Creates {@link Api.ResponseResult} object according to the request parameter.
     *
     * @param request a request.
     * @param body    result to be created response from.
     * @param charset charset name.
     * @return a response cast ResponseResult.
     * @throws JSONException if the response cannot be parsed.
     */
    static Api.ResponseResult createResponse(Api.ResponseRequest request, String body, String charset) throws JSONException {

        // A null or empty charset defaults to UTF-8.
        if (TextUtils.isEmpty(charset)) charset = "UTF-8";

        final Context context = request.context;
        // body must not be null. Surrounding whitespace is trimmed before every check.
        final String trimmed = body.trim();
        final Api.ResponseResult result;

        // An empty body or "{}" counts as success whatever the request type, and is checked before
        // the type dispatch.
        if ("{}".equals(trimmed) ||
                "".equals(trimmed)) {
            result = new Api.ResponseOk(context, trimmed, charset);
        } else if (request instanceof JsonRequest) {
            result = new JsonResponse(context, trimmed, charset);
        } else if (request instanceof TextRequest) {
            result = new TextResponse(context, trimmed, charset);
        } else if (request instanceof ImageRequest) {
            result = new ImageResponse(context, trimmed, charset);
        } else {
            // Unknown request types produce an error result instead of throwing.
            result = new Api.ResponseError("Response class not found.");
        }

        return result;
    }
}
