/*
 * Declares callbacks for the stages of a login on a Session, along with three ready
 * implementations. Default does nothing on each event, so a subclass can override only the events
 * it needs. Logger writes each event through android.util.Log at a fixed level and tag. Wrapper
 * forwards each event to a list of listeners that can change while the program runs. Wrappers and
 * loggers can be combined, so one event can reach several handlers.
 */
package com.zalvetia.android.social;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface LoginListener<S extends Session> {

    void onLoginStarted(S session);

    void onLoginFormLoaded(S session);

    void onLoginFormSumbitted(S session);

    void onLoginFinished(S session);

    void onLoginFailed(S session, SocialException e);

    void onLoginCanceled(S session);

    static class Default<S extends Session> implements LoginListener<S> {

        @Override
        public void onLoginStarted(S session) {}

        @Override
        public void onLoginFormLoaded(S session) {}

        @Override
        public void onLoginFormSumbitted(S session) {}

        @Override
        public void onLoginFinished(S session) {}

        @Override
        public void onLoginFailed(S session, SocialException e) {}

        @Override
        public void onLoginCanceled(S session) {}

    }

    static class Logger<S extends Session> implements LoginListener<S> {

        /**
         * Passed directly to Log.println as its priority, so it should be one of the Log level
         * constants such as Log.DEBUG.
         */
        private final int logLevel;
        private final String logTag;

        public Logger(int logLevel, String logTag) {
            this.logLevel = logLevel;
            this.logTag = logTag;
        }

        /**
         * Protected so subclasses can change how a session appears in log lines. A null session is
         * returned as null, and string concatenation then prints it as "null".
         */
        protected String toString(S session) {
            return session == null ? null : session.toString();
        }

        private void log(String logMsg) {
            Log.println(logLevel, logTag, logMsg);
        }

        /**
         * The message and the stack trace are written as two separate log entries at the same
         * level and tag.
         */
        private void log(String logMsg, Throwable e) {
            Log.println(logLevel, logTag, logMsg);
            Log.println(logLevel, logTag, Log.getStackTraceString(e));
        }

        @Override
        public void onLoginStarted(S session) {
            log("login started: " + toString(session));
        }

        @Override
        public void onLoginFormLoaded(S session) {
            log("login form loaded: " + toString(session));
        }

        @Override
        public void onLoginFormSumbitted(S session) {
            log("login form submitted: " + toString(session));
        }

        @Override
        public void onLoginFinished(S session) {
            log("login finished: " + toString(session));
        }

        @Override
        public void onLoginFailed(S session, SocialException e) {
            log("login failed: " + toString(session), e);
        }

        @Override
        public void onLoginCanceled(S session) {
            log("login canceled: " + toString(session));
        }

    }


    static class Wrapper<S extends Session> implements LoginListener<S> {

        /**
         * Guarded by its own monitor. A listener added twice gets each event twice, and
         * removeListener drops only one occurrence.
         */
        private final List<LoginListener<S>> listeners = new ArrayList<LoginListener<S>>();

        public Wrapper() {}

        /**
         * Runs before the object is shared, so no lock is taken here.
         */
        public Wrapper(LoginListener<S>... listeners) {
            this.listeners.addAll(Arrays.asList(listeners));
        }

        public void addListener(LoginListener<S> listener) {
            synchronized (this.listeners) {
                this.listeners.add(listener);
            }
        }

        public void removeListener(LoginListener<S> listener) {
            synchronized (this.listeners) {
                this.listeners.remove(listener);
            }
        }

        /**
         * Dispatch iterates over a snapshot taken under the lock, so listeners can add or remove
         * listeners during a callback without a ConcurrentModificationException. Callbacks also
         * run outside the lock, and a listener removed mid-dispatch still gets the current event.
         */
        private List<LoginListener<S>> copyListeners() {
            synchronized (this.listeners) {
                return new ArrayList<LoginListener<S>>(this.listeners);
            }
        }

        @Override
        public void onLoginStarted(S session) {
            for (LoginListener<S> listener : copyListeners()) {
                listener.onLoginStarted(session);
            }
        }

        @Override
        public void onLoginFormLoaded(S session) {
            for (LoginListener<S> listener : copyListeners()) {
                listener.onLoginFormLoaded(session);
            }
        }

        @Override
        public void onLoginFormSumbitted(S session) {
            for (LoginListener<S> listener : copyListeners()) {
                listener.onLoginFormSumbitted(session);
            }
        }

        @Override
        public void onLoginFinished(S session) {
            for (LoginListener<S> listener : copyListeners()) {
                listener.onLoginFinished(session);
            }
        }

        @Override
        public void onLoginFailed(S session, SocialException e) {
            // A listener that throws stops delivery to the listeners after it in the snapshot.
            for (LoginListener<S> listener : copyListeners()) {
                listener.onLoginFailed(session, e);
            }
        }

        @Override
        public void onLoginCanceled(S session) {
            for (LoginListener<S> listener : copyListeners()) {
                listener.onLoginCanceled(session);
            }
        }

    }

}
