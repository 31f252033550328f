package com.elvovia.ad.internal;

/**
 * Error codes of the SDK's internals; value is the number that error reports carry.
 */
public enum ErrorCode {
    HTTP_URL_CONNECTION_MALFORMED_URL(1001),
    HTTP_URL_CONNECTION_OPEN_CONNECTION(1002),
    HTTP_URL_CONNECTION_WRITE_BODY(1003),
    HTTP_URL_CONNECTION_GET_RESPONSE_CODE(1004),
    HTTP_URL_CONNECTION_READ(1005),
    NET_UTIL_BYTE_ARRAY_OUTPUT_STREAM_FLUSH_EXCEPTION(1006),
    NET_UTIL_REDIRECT_URL_IS_MALFORMED(1007);

    public final int value;

    ErrorCode(int value) {
        this.value = value;
    }
}
