package com.syratec.softphone;

/**
 * SIP transport protocols; the native layer reads the constant.
 */
public enum TransportType {
    UDP,
    TCP,
    TLS
}
