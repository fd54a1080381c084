/*
 * Holds the string keys used to read and write API request parameters and attributes for the API
 * key, customer selection, report header, remote-office probe and proxy settings, NAT settings and
 * personalization.
 */
package com.me.rmm.opm.util;

public interface OpmApiConstants {
	
	public static final String API_KEY_PARAM = "apiKey";
	/**
	 * The default customer ID is the string "-1", not a number, so compare it as text.
	 */
	public static final String CUSTOMER_ID_DEF_VALUE = "-1";

	public static final String SEL_CUSTOMER_ID = "selCustomerID";
	public static final String CUSTOMER_ID = "CustomerID";
	public static final String CUSTOMER_NAME = "CustomerName";
	public static final String CONTACT_PERSON = "ContactPerson";
	/**
	 * The key is spelled "Organisation", not "Organization", so lookups must use this exact value.
	 */
	public static final String ORGANIZATION = "Organisation";
	public static final String CONTACT_EMAIL = "ContactEmail";
	public static final String REPORT_HEADER = "reportHeader";	
	
	//RemoteOffice Constants.
	public static final String RO_PROBE_NAME = "probeName";
	public static final String RO_PROBE_SERVER_MODE = "serverMode";
	public static final String RO_PRIMARY_PROBE_SERVER_MODE = "PRIMARY";
	public static final String RO_PROXY_ENABLED = "proxyEnabled";
	public static final String RO_PROXY_HOST = "proxyHost";
	public static final String RO_PROXY_PORT = "proxyPort";
	public static final String RO_PROXY_UNAME = "proxyUserName";
	public static final String RO_PROXY_PWD = "proxyPassword";
	
	public final static String NAT_PROTOCOL="natprotocol";
	public final static String NAT_PORT="natport";
	/**
	 * NAT_ADDRESS maps to the key "natname", not "nataddress".
	 */
	public final static String NAT_ADDRESS="natname";
	
	public static final String PERSONALIZE_SESSION_TIMEOUT = "sessiontimeout";
	public static final String PERSONALIZE_LANG_SELECTED = "languageSelected";	
}
