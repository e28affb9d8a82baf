package com.syratec.softphone.pj;

import com.syratec.softphone.SndDevOutOfDateException;

/**
 * Exception for the sound device out of date scenario.
 */
public class PJSndDevOutOfDateException extends SndDevOutOfDateException {
    public PJSndDevOutOfDateException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace is preserved.
     */
    public PJSndDevOutOfDateException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
