/*
 * Callback receiving a call's new state with its description and last SIP status.
 */
package com.syratec.softphone;

public interface CallStateHandler {
    void onCallState(Call call, CallState callState, String stateDescription, SipStatusCode lastStatusCode, String lastStatusText);
}
