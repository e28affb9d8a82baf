package com.syratec.softphone;

/**
 * STREAM is a TCP socket and DATAGRAM a UDP one; the native layer reads the constant.
 */
public enum SocketType {
    STREAM,
    DATAGRAM
}
