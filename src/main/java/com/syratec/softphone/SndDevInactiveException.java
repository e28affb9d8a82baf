/*
 * Checked exception declared by sound device operations; it carries a message and optionally a
 * cause.
 */
package com.syratec.softphone;

public class SndDevInactiveException extends Exception {
    public SndDevInactiveException(String message){
        super(message);
    }
    public SndDevInactiveException(String message, Throwable cause){
        super(message, cause);
    }
}
