/*
 * One codec's long and short names and its priority setter.
 */
package com.syratec.softphone;

public interface Codec {
    String getName();
    String getShortName();
    void setPriority(int priority) throws SoftphoneException;
}
