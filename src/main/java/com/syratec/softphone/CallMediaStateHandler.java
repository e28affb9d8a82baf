/*
 * Callback receiving a call and its new media state.
 */
package com.syratec.softphone;

public interface CallMediaStateHandler {
    void onCallMediaState(Call call, CallMediaState callMediaState);
}
