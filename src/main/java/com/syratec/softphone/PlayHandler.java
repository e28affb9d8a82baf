/*
 * Callbacks for a stopped playback and for reaching end of file, identified by PlayId.
 */
package com.syratec.softphone;

public interface PlayHandler {
    void onPlayStop(PlayId playId) throws SoftphoneException;
    boolean onEndOfFile(PlayId playId) throws SoftphoneException;
}
