package com.elvovia.ad;

/**
 * What an ad shows. The order is fixed: OmidManager maps it by ordinal.
 */
public enum CreativeType {
    NOT_LOADED,
    MOVIE,
    IMAGE
}
