/*
 * Answers one request: onAdLoad on a fill, onError when no layer is left to try.
 */
package com.lannevel.union.sdk;

/**
 * Hears the answer to an ad request: the loaded ad, or the error.
 */
public interface UnionAdListener<T extends UnionAd> {

    void onAdLoad(T ad);

    void onError(int code, String message);
}
