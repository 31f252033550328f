/*
 * Holds the UTF-8 Charset for byte conversions such as hashing.
 */
package com.elvovia.ad.internal;

import java.nio.charset.Charset;

public final class Charsets {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private Charsets() {
    }
}
