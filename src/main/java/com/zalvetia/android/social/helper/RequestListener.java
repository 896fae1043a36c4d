/*
 * Reports how a Request ended: onPostExecute after it ran, whether or not it threw, and
 * onCancelled when login was cancelled or failed, so it never ran.
 */
package com.zalvetia.android.social.helper;

import com.zalvetia.android.social.HttpEngine;
import com.zalvetia.android.social.Session;

/**
 * Told on the main thread when a Request has run, or when it never will.
 */
public interface RequestListener<S extends Session, E extends HttpEngine> {

    void onPostExecute(E engine, S session);

    void onCancelled(E engine, S session);

    /**
     * No-op implementation, so a subclass overrides only the events it needs.
     */
    static class Default<S extends Session, E extends HttpEngine> implements RequestListener<S, E> {

        @Override
        public void onPostExecute(E engine, S session) {}

        @Override
        public void onCancelled(E engine, S session) {}

    }

}
