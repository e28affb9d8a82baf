/*
 * Controls one call: state and media queries, answering or hanging up with a status code and
 * reason text, DTMF dialing, media connection, and call details.
 */
package com.syratec.softphone;

public interface Call {
    int getId();
    boolean isActive() throws SoftphoneException;
    boolean hasMedia() throws SoftphoneException;
    void answer(int codeStatus, String reason) throws SoftphoneException;
    void hangup(int reasonCode, String reason) throws SoftphoneException;
    void dialDtmf(DTMFChar[] digits) throws SoftphoneException;
    void connectCallMedia() throws SoftphoneException;
    void disconnectCallMedia() throws SoftphoneException;
    CallInfo getCallInfo() throws SoftphoneException;
    boolean equals(Object obj);
}
