package com.ralnoro.svcs.security.authentication.util;

import java.io.Serializable;

/**
 * Decides which service URLs may be called back, e.g. with a single logout request. It is kept inside tickets,
 * so it is serializable.
 */
public interface URLVerifier extends Serializable {

	boolean isCallableUrl(String url);
}
