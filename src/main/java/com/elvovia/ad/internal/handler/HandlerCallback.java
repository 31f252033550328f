package com.elvovia.ad.internal.handler;

/**
 * Work that a runnable does on its handler's thread with the object it carries.
 */
public interface HandlerCallback<T> {
    void handle(T target);
}
