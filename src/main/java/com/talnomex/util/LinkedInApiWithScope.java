/*
 * Extends Scribe's LinkedIn API so the request-token URL gets a scope parameter, joined with '&'
 * if the URL already has a '?', otherwise with '?'.
 */
package com.talnomex.util;

import org.scribe.builder.api.LinkedInApi;

public class LinkedInApiWithScope extends LinkedInApi {
	private static final String SCOPE = "r_emailaddress+r_fullprofile+r_contactinfo";

	@Override
	public String getRequestTokenEndpoint() {
		System.err.println("requestToken: "
				+ addScope(super.getRequestTokenEndpoint()));
		return addScope(super.getRequestTokenEndpoint());
	}

	private String addScope(String url) {
		String tmp = url + (url.contains("?") ? "&" : "?");
		tmp += "scope=";
		tmp += SCOPE;
		return tmp;
	}
}
