/*
 * Lists the available codecs and sets a global priority.
 */
package com.syratec.softphone;

public interface CodecManager {
    void setGlobalPriority(int priority) throws SoftphoneException;
    Codec[] getCodecs() throws SoftphoneException;
}
