/*
 * Maps call media states to int codes 0 to 4 and back.
 */
package com.syratec.softphone;

public enum CallMediaState {
    NONE(0),
    ACTIVE(1),
    LOCAL_HOLD(2),
    REMOTE_HOLD(3),
    ERROR(4);

    private final int value;

    CallMediaState(int value){
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

    /**
     * Linear scan over the constants; it returns null for an unknown code such as fromInt(7),
     * while fromInt(2) gives LOCAL_HOLD.
     */
    public static CallMediaState fromInt(int value){
        for(CallMediaState c : CallMediaState.values()){
            if(c.getValue() == value)
                return c;
        }
        return null;
    }
}
