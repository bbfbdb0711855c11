/*
 * Names two ways of sending a token, in the body or in headers, plus a set holding both.
 */
package com.solnenix.jalvazo.model.web;

import java.util.EnumSet;

public enum TokenAuthOption {
	GET_TOKEN_AUTH_IN_BODY, GET_TOKEN_AUTH_IN_HEADERS;

	public static final EnumSet<TokenAuthOption> ALL_OPTS = EnumSet.allOf(TokenAuthOption.class);
}
