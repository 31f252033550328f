package com.elvovia.ad.internal.context;

/**
 * The SDK-wide context that the download managers and players are built with.
 */
public class SdkContext {
}
