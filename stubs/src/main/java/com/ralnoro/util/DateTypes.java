// Stand-in for the maker's kinds of date prompt values.
package com.ralnoro.util;

public enum DateTypes {
	DATE, TIME, TIMESTAMP
}
