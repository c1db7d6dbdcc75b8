// Stand-in for the maker's MissingValues: the special missing values of the maker's language (. ._ .A-.Z).
package com.ralnoro;

import java.io.Serializable;

public final class MissingValues implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final MissingValues Dot = new MissingValues("."), __ = new MissingValues("._");
	public static final MissingValues A = new MissingValues(".A"), B = new MissingValues(".B"), C = new MissingValues(".C"),
			D = new MissingValues(".D"), E = new MissingValues(".E"), F = new MissingValues(".F"), G = new MissingValues(".G"),
			H = new MissingValues(".H"), I = new MissingValues(".I"), J = new MissingValues(".J"), K = new MissingValues(".K"),
			L = new MissingValues(".L"), M = new MissingValues(".M"), N = new MissingValues(".N"), O = new MissingValues(".O"),
			P = new MissingValues(".P"), Q = new MissingValues(".Q"), R = new MissingValues(".R"), S = new MissingValues(".S"),
			T = new MissingValues(".T"), U = new MissingValues(".U"), V = new MissingValues(".V"), W = new MissingValues(".W"),
			X = new MissingValues(".X"), Y = new MissingValues(".Y"), Z = new MissingValues(".Z");
	private static final MissingValues[] ALL = { Dot, __, A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z };

	private final String text;

	private MissingValues(String text) {
		this.text = text;
	}

	/** The missing value written as text (".", "._", ".A" ...), or null if the text is not one. */
	public static MissingValues fromString(String s) {
		if (s != null)
			for (MissingValues m : ALL)
				if (m.text.equalsIgnoreCase(s.trim()))
					return m;
		return null;
	}

	private Object readResolve() {
		return fromString(text);
	}

	@Override
	public String toString() {
		return text;
	}
}
