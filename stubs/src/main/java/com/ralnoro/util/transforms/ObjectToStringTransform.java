// Stand-in for the maker's object-to-text transform: the text form of a value (a missing value prints as ".A" etc.
// through its toString).
package com.ralnoro.util.transforms;

public class ObjectToStringTransform {

	public static final ObjectToStringTransform defaultInstance = new ObjectToStringTransform();

	public Object transform(Object value) {
		return value == null ? null : value.toString();
	}
}
