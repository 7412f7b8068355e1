/*
 * Delivers an asynchronous result or failure; onError's exception may be null.
 */
package com.melbetra.operatorradio.api;

public interface ApiCallback<T> {
    public void onSuccess(T t);

    public void onError(Exception e);
}
