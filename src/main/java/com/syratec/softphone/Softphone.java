/*
 * Entry point exposing the codec, sound device, account and transport managers, plus start, stop
 * and restart.
 */
package com.syratec.softphone;

public interface Softphone {
    CodecManager getCodecManager();
    SoundDeviceManager getSoundDeviceManager();
    AccountManager getAccountManager();
    TransportManager getTransportManager();

    void start() throws SoftphoneException;

    void stop() throws SoftphoneException;

    void restart() throws SoftphoneException;


}
