/*
 * Two connection states a socket can be in: connected or disconnected.
 */
package com.braveria;

public enum SocketStatus {
    CONNECTED,
    DISCONNECTED
}
