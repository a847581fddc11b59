// Stand-in for ProtocolLib's FieldAccessException: a packet has no field at that index.
package com.comphenix.protocol.reflect;

public class FieldAccessException extends RuntimeException {

    public FieldAccessException(String message) {
        super(message);
    }
}
