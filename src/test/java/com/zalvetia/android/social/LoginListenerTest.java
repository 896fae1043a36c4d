/*
 * Checks that LoginListener.Wrapper passes each event to its listeners in the order they were
 * added, calling a listener once for every time it was registered. A removal made while an event
 * is being delivered only takes effect from the next event.
 */
package com.zalvetia.android.social;

import static org.junit.Assert.assertEquals;

import com.zalvetia.android.social.facebook.FacebookSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LoginListenerTest {

    private final List<String> calls = new ArrayList<>();

    /**
     * Each recorder logs its name on both start and finish, so calls shows the order of delivery.
     */
    private LoginListener<FacebookSession> recorder(String name) {
        return new LoginListener.Default<FacebookSession>() {
            @Override public void onLoginStarted(FacebookSession session) { calls.add(name); }
            @Override public void onLoginFinished(FacebookSession session) { calls.add(name); }
        };
    }

    @Test
    public void wrapperKeepsOrderAndDuplicatesAndARemovalTakesEffectAfterTheCurrentEvent() {
        LoginListener<FacebookSession> a = recorder("a");
        LoginListener<FacebookSession> b = recorder("b");
        LoginListener.Wrapper<FacebookSession> wrapper = new LoginListener.Wrapper<>();
        wrapper.addListener(a);
        // Removes b while onLoginStarted is being delivered; b still gets that event, so "b"
        // appears in the first expected list.
        wrapper.addListener(new LoginListener.Default<FacebookSession>() {
            @Override public void onLoginStarted(FacebookSession session) { wrapper.removeListener(b); }
        });
        wrapper.addListener(b);
        wrapper.addListener(a);
        wrapper.onLoginStarted(null);
        assertEquals(Arrays.asList("a", "b", "a"), calls);
        calls.clear();
        // Only one of a's two registrations goes: the list [a, remover, a] becomes [remover, a],
        // so the finish event logs a single "a".
        wrapper.removeListener(a);
        wrapper.onLoginFinished(null);
        assertEquals(Arrays.asList("a"), calls);
    }
}
