/*
 * IP versions with int codes: IPv4 is 0 and IPv6 is 1.
 */
package com.syratec.softphone;

public enum IPVersion {
    IPv4(0),
    IPv6(1);

    private final int value;

    IPVersion(int value){
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

}
