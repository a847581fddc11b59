// Stand-in for ProtocolLib's com.comphenix.protocol.reflect.FieldAccessException: thrown when a
// packet field cannot be read or written, such as an index past the fields of that type.
package com.comphenix.protocol.reflect;

/** A packet field could not be read or written. */
public class FieldAccessException extends RuntimeException {

    public FieldAccessException(String message) {
        super(message);
    }

    public FieldAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
