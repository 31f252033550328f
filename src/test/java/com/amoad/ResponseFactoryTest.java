/*
 * Checks that ResponseFactory.createResponse gives JSON, text and image requests their own
 * response types, ResponseOk for a blank body or an empty JSON object, ResponseError for an
 * unknown request type, and a JSONException for a body that is not JSON.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResponseFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachRequestKindGetsItsResponseAndEmptyBodiesAreOk() throws Exception {
        String url = "http://127.0.0.1/x";
        // Spaces around the JSON body do not stop it from parsing.
        JsonResponse json = (JsonResponse) ResponseFactory.createResponse(new JsonRequest(context, url), " {\"title\":\"t\"} ", null);
        assertEquals("t", json.json.getString("title"));
        // The trailing newline is trimmed from the text.
        assertEquals("text", ((TextResponse) ResponseFactory.createResponse(new TextRequest(context, url), "text\n", "UTF-8")).text);
        assertEquals("http://127.0.0.1/i.png",
                ((ImageResponse) ResponseFactory.createResponse(new ImageRequest(context, url), "http://127.0.0.1/i.png", "")).imageUrl);
        assertTrue(ResponseFactory.createResponse(new JsonRequest(context, url), " {} ", null) instanceof Api.ResponseOk);
        assertTrue(ResponseFactory.createResponse(new TextRequest(context, url), "  ", null) instanceof Api.ResponseOk);
        // An anonymous ResponseRequest subclass is none of the known kinds.
        Api.ResponseRequest other = new Api.ResponseRequest(context, url) { };
        assertTrue(ResponseFactory.createResponse(other, "body", null) instanceof Api.ResponseError);
        try {
            ResponseFactory.createResponse(new JsonRequest(context, url), "not json", null);
            throw new AssertionError("a body that is not JSON is refused");
        } catch (JSONException expected) {
        }
    }
}
