/*
 * One unit of work that Facebook.execute runs on a background thread with its engine and session,
 * logging any exception it throws.
 */
package com.zalvetia.android.social.helper;

import com.zalvetia.android.social.HttpEngine;
import com.zalvetia.android.social.Session;

/**
 * Work done with an engine and a logged-in session, off the main thread.
 */
public interface Request<S extends Session, E extends HttpEngine> {

    void run(E engine, S session) throws Exception;

}
