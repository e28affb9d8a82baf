/*
 * Read-only view of a call: SIP role, local and remote identities, dialog id, state, last status,
 * durations, and which side made the SDP offer.
 */
package com.syratec.softphone;

public interface CallInfo{
    enum SipRole{
        UAC, UAS
    }
    SipRole getSipRole();
    String getLocalInfo();
    String getLocalContact();
    String getRemoteInfo();
    String getRemoteContact();
    String getDialogCallID();
    CallState getCallState();
    String getCallStateDescription();
    SipStatusCode getLastStatus();
    String getLastStatusText();
    long getConnectionDuration();
    long getTotalDuration();
    boolean isRemoteSDPOfferer();
}
