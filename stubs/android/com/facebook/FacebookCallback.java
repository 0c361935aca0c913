/*
 * Stand-in for com.facebook.FacebookCallback of the Facebook SDK, which needs a Facebook app id
 * and Facebook's servers. The stand-in login reports to it.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
