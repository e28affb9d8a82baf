/*
 * General exception for the softphone wrapper; both constructors only forward the message and
 * optional cause to SoftphoneException.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.SoftphoneException;

/**
 * Exception thrown by Softphone in PJSIP
 */
public class PJSoftphoneException extends SoftphoneException {

    public PJSoftphoneException(String message) {
        super(message);
    }

    public PJSoftphoneException(String message, Throwable cause) {
        super(message, cause);
    }
}
