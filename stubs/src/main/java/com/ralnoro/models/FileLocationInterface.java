// Stand-in for the maker's location of a file (the value of a file prompt).
package com.ralnoro.models;

public interface FileLocationInterface {
}
