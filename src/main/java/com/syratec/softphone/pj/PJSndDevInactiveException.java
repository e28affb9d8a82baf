/*
 * Signals that a sound device is inactive; both constructors hand the message, and any cause,
 * straight to SndDevInactiveException.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.SndDevInactiveException;

/**
 * Exception for the sound device inactive scenario.
 */
public class PJSndDevInactiveException extends SndDevInactiveException {
    public PJSndDevInactiveException(String msg) {
        super(msg);
    }

    public PJSndDevInactiveException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
