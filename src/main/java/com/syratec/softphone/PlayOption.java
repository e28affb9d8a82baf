/*
 * Whether playback loops; LOOP is code 0 and NO_LOOP is code 1.
 */
package com.syratec.softphone;

public enum PlayOption {
    LOOP(0),
    NO_LOOP(1);

    private final int value;
    PlayOption(int value){
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

}
