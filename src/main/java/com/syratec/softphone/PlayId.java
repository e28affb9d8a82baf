/*
 * Handle returned by playFile, used to stop that playback.
 */
package com.syratec.softphone;

public interface PlayId {
    void stopPlaying() throws SoftphoneException;
}
