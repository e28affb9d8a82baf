/*
 * General checked exception of this package, with a message and optional cause.
 */
package com.syratec.softphone;

public class SoftphoneException extends Exception {
    public SoftphoneException(String message){
        super(message);
    }

    public SoftphoneException(String message, Throwable cause){
        super(message, cause);
    }

}
