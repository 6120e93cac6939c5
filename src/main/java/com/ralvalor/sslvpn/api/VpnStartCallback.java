/*
 * Callbacks for a watched start: success, failure with code and text, or timeout.
 */
package com.ralvalor.sslvpn.api;

public interface VpnStartCallback {
    void onSuccess();
    void onFailed(int code, String comment );
    void onTimeout();
}
