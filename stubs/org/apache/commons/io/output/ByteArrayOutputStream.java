/*
 * Stand-in for the commons-io class of this name (the maker's own packages are not taken):
 * only what this project calls, handed on to the JDK's byte array stream.
 */
package org.apache.commons.io.output;

/**
 * A growing in-memory output stream; toByteArray() returns a copy of what was written.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
}
