/*
 * Softphone exception that also records the PJSoftphoneState in force when the error arose. Each
 * of the three constructors sets the same state field, which is readable directly or through
 * getState.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.pj.PJSoftphone.PJSoftphoneState;

/**
 * Exception thrown when the softphone is in an illegal state.
 */
public class PJSoftphoneIllegalStateException extends PJSoftphoneException {

    /**
     * Public and final, so it can be read without getState; it holds null if a caller passed null.
     */
    public final PJSoftphoneState state;

    public PJSoftphoneIllegalStateException(PJSoftphoneState state, String message) {
        super(message);

        this.state = state;
    }

    public PJSoftphoneIllegalStateException(PJSoftphoneState state, String message, Throwable cause) {
        super(message, cause);

        this.state = state;
    }

    /**
     * Builds the message from the state's name, for example STOPPED gives "Illegal state
     * exception. State: STOPPED".
     */
    public PJSoftphoneIllegalStateException(PJSoftphoneState state) {
        super("Illegal state exception. State: " + state);

        this.state = state;
    }

    public PJSoftphoneState getState() {
        return state;
    }
}
