/*
 * Maps the native INVITE session states, numbered 0 through 6, to the library's CallState, with
 * each constant overriding toCallState to return its one counterpart. fromValue turns a native
 * integer back into a constant.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.CallState;

public enum PJInviteState {
    
    PJ_INV_STATE_NULL(0) {
        @Override
        public CallState toCallState() {
            return CallState.NULL;
        }
    },
    PJ_INV_STATE_CALLING(1) {
        @Override
        public CallState toCallState() {
            return CallState.CALLING;
        }
    },
    PJ_INV_STATE_INCOMING(2) {
        @Override
        public CallState toCallState() {
            return CallState.INCOMING;
        }
    },
    PJ_INV_STATE_EARLY(3) {
        @Override
        public CallState toCallState() {
            return CallState.EARLY;
        }
    },
    PJ_INV_STATE_CONNECTING(4) {
        @Override
        public CallState toCallState() {
            return CallState.CONNECTING;
        }
    },
    PJ_INV_STATE_CONFIRMED(5) {
        @Override
        public CallState toCallState() {
            return CallState.CONFIRMED;
        }
    },
    PJ_INV_STATE_DISCONNECTED(6) {
        @Override
        public CallState toCallState() {
            return CallState.DISCONNECTED;
        }
    };
    
    /**
     * Numeric code shared with the native side; fromValue matches on this field, not on the
     * ordinal.
     */
    private int value;
    
    private PJInviteState(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return this.value;
    }
    
    /**
     * Linear search over the seven constants; an unknown number such as 7 or -1 returns null, so
     * callers must check for null before calling toCallState.
     */
    public static PJInviteState fromValue(int value) {
        for (PJInviteState state: PJInviteState.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        return null;
    }
    
    public abstract CallState toCallState();
}
