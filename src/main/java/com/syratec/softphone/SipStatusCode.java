/*
 * Wraps a SIP status as an int code.
 */
package com.syratec.softphone;

public interface SipStatusCode {
    int getCode();
}
