package com.ralvalor.sslvpn.api;

/**
 * The API of the 4.x client, as VpnStandard implements it: VpnApi declares every call.
 */
public interface VpnApi40 extends VpnApi {
}
