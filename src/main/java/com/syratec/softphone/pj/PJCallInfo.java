/*
 * Immutable snapshot of one call: SIP role, local and remote info and contact strings, dialog
 * Call-ID, call state and its description, the last SIP status and its text, two durations, and
 * whether the remote side made the SDP offer. All fields are final and set only by the private
 * constructor, with plain getters and no checks. Each field therefore holds exactly what the
 * creator passed, including null. PJCall.getCallInfo returns an instance from its native
 * get_call_info method.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.CallInfo;
import com.syratec.softphone.CallState;
import com.syratec.softphone.SipStatusCode;

public final class PJCallInfo implements CallInfo {

    /**
     * SipRole is the type nested in the CallInfo interface.
     */
    private final CallInfo.SipRole sipRole;
    private final String localInfo;
    private final String localContact;
    private final String remoteInfo;
    private final String remoteContact;
    private final String dialogCallID;
    private final CallState callState;
    private final String callStateDescription;
    private final SipStatusCode lastStatus;
    private final String lastStatusText;
    /**
     * Both durations are kept as raw longs, with no unit conversion and no check of how they
     * relate to each other.
     */
    private final long connectionDuration;
    private final long totalDuration;
    /**
     * True when the creator reported that the remote party sent the SDP offer.
     */
    private final boolean isRemoteSDPOfferer;

    /**
     * Private and unchecked: each argument is stored unchanged, so the native side that builds the
     * object decides every value.
     */
    private PJCallInfo(CallInfo.SipRole sipRole, String localInfo,
            String localContact, String remoteInfo, String remoteContact,
            String dialogCallID, CallState callState,
            String callStateDescription, SipStatusCode lastStatus,
            String lastStatusText, long connectionDuration,
            long totalDuration, boolean isRemoteSDPOfferer) {
        this.sipRole = sipRole;
        this.localInfo = localInfo;
        this.localContact = localContact;
        this.remoteInfo = remoteInfo;
        this.remoteContact = remoteContact;
        this.dialogCallID = dialogCallID;
        this.callState = callState;
        this.callStateDescription = callStateDescription;
        this.lastStatus = lastStatus;
        this.lastStatusText = lastStatusText;
        this.connectionDuration = connectionDuration;
        this.totalDuration = totalDuration;
        this.isRemoteSDPOfferer = isRemoteSDPOfferer;
    }

    @Override
    public CallInfo.SipRole getSipRole() {
        return this.sipRole;
    }

    @Override
    public String getLocalInfo() {
        return this.localInfo;
    }

    @Override
    public String getLocalContact() {
        return this.localContact;
    }

    @Override
    public String getRemoteInfo() {
        return this.remoteInfo;
    }

    @Override
    public String getRemoteContact() {
        return this.remoteContact;
    }

    @Override
    public String getDialogCallID() {
        return this.dialogCallID;
    }

    @Override
    public CallState getCallState() {
        return this.callState;
    }

    @Override
    public String getCallStateDescription() {
        return this.callStateDescription;
    }

    @Override
    public SipStatusCode getLastStatus() {
        return this.lastStatus;
    }

    @Override
    public String getLastStatusText() {
        return this.lastStatusText;
    }

    @Override
    public long getConnectionDuration() {
        return this.connectionDuration;
    }

    @Override
    public long getTotalDuration() {
        return this.totalDuration;
    }

    @Override
    public boolean isRemoteSDPOfferer() {
        return this.isRemoteSDPOfferer;
    }
}
