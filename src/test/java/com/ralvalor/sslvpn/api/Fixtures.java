/*
 * Shared constants and one helper for the API tests: the two gateway addresses that the tests
 * configure, and a way to replace the client provider with one that gives a fixed reply.
 */
package com.ralvalor.sslvpn.api;

import android.os.Bundle;

import com.ralvalor.safeclient.SafeClientStandIn;

import org.robolectric.shadows.ShadowContentResolver;

/** What the tests share: gateway addresses, and a client whose every reply a test sets. */
final class Fixtures {
    static final String OFFICE = "office.gw.test:443";
    static final String BRANCH = "branch.gw.test:443";

    private Fixtures() {
    }

    /** Puts in the client's place a provider that answers every call with reply. */
    static void answerEveryCall(Bundle reply) {
        // Registering under the same authority replaces the provider that install set up, so state
        // the test gave the earlier client no longer answers.
        ShadowContentResolver.registerProviderInternal(SafeClientStandIn.AUTHORITY, new SafeClientStandIn() {
            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                return reply;
            }
        });
    }
}
