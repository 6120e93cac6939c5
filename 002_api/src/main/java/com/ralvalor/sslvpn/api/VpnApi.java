package com.ralvalor.sslvpn.api;

/**
 * Vpn standard interface
 *
 */
public interface VpnApi {
    /**
     * Version codes are separate from the status codes below. Negative statuses mean the app is
     * missing or not started; zero and up are connection states.
     */
    int VERSION_4_1_0 = 1;
    int VERSION_4_1_1 = 2;
	/** The VPN app is not installed. */
	public static final int APP_NOT_INSTALLED = -2;

	/** The VPN app is not started. */
	int APP_NOT_STARTED = -1;

	/** The VPN is connected. */
	int CONNECTED = 0;
	/** The VPN is connecting. */
	int CONNECTING = 1;
	/** The VPN connection failed. */
	int FAILED = 2;

	/**
	 * Start vpn service.
	 *
	 * @return Zero on success, negative error number on failure.
	 */
	int start();
	/**
	 * stop vpn service.
	 *
	 * @return Zero on success, negative error number on failure.
	 */
	int stop();
	/**
	 * get vpn service status by the API.
	 *
	 * @return VpnState MUST NOT be NULL object.
	 */
	VpnState getStatus();
	/**
	 * get vpn service cardID by the API.
	 *
	 * @return cardID String object.
	 */
	String getCardID();

	/**
	 * get vpn service certSN by the API.
	 *
	 * @return certSN String object.
	 */
	String getDefaultCertSN();
	/**
	 * get vpn default alg certificate.
	 *
	 * @return the certificate bytes.
	 */
	byte[] getDefaultCert();

}
