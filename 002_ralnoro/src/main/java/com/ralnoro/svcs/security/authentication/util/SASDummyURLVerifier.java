package com.ralnoro.svcs.security.authentication.util;

/**
 * A URL verifier that lets every URL be called.
 */
public class SASDummyURLVerifier implements URLVerifier {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean isCallableUrl(String url) {
		return true;
	}
}
