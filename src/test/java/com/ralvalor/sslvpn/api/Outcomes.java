/*
 * Callback that turns each of the three outcomes into a string in a thread-safe queue, so the test
 * thread can wait for what another thread reports.
 */
package com.ralvalor.sslvpn.api;

import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records what a start with callback reports. */
class Outcomes implements VpnStartCallback {
    /**
     * Unbounded, so a second outcome is queued rather than lost, which lets only() detect it.
     */
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

    @Override
    public void onSuccess() {
        seen.add("success");
    }

    @Override
    public void onFailed(int code, String comment) {
        seen.add("failed " + code + " " + comment);
    }

    @Override
    public void onTimeout() {
        seen.add("timeout");
    }

    /** The outcome reported within 5 s; fails when a second one follows. */
    String only() throws InterruptedException {
        // The first wait allows 5 s. The second, 700 ms, must find nothing, so a callback that
        // reports twice within that window fails. If no outcome came at all, null is returned.
        String first = seen.poll(5, TimeUnit.SECONDS);
        String second = seen.poll(700, TimeUnit.MILLISECONDS);
        assertNull("a second outcome after " + first, second);
        return first;
    }
}
