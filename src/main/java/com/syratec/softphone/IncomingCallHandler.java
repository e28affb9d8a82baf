/*
 * Callback for a new incoming call with its account, remote information and line load.
 */
package com.syratec.softphone;

public interface IncomingCallHandler {
    void onIncomingCall(Account account, Call call, String remoteInfo, int lineLoad);
}
