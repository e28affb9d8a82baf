/*
 * Call states with codes 0 to 6; fromValue maps a code back.
 */
package com.syratec.softphone;

public enum CallState {
    NULL(0),
    CALLING(1),
    INCOMING(2),
    EARLY(3),
    CONNECTING(4),
    CONFIRMED(5),
    DISCONNECTED(6);

    private int value;

    CallState(int value){
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

    /**
     * Returns null for codes outside 0 to 6, for example fromValue(9).
     */
    public static CallState fromValue(int value){
        for(CallState state : CallState.values()){
            if(state.getValue() == value)
                return state;
        }
        return null;
    }
}
