/*
 * Checked exception declared by sound device operations alongside the inactive-device one, with a
 * message and optional cause.
 */
package com.syratec.softphone;

public class SndDevOutOfDateException extends Exception {
    public SndDevOutOfDateException(String message){
        super(message);
    }

    public SndDevOutOfDateException(String message, Throwable cause){
        super(message, cause);
    }
}
