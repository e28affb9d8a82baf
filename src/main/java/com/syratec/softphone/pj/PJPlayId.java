package com.syratec.softphone.pj;

import com.syratec.softphone.PlayHandler;
import com.syratec.softphone.PlayId;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class represents a playing file. It gives access to details
 * about the play and provide capability to stop play.
 */
public final class PJPlayId implements PlayId {
    /**
     * Volatile, so a write from one thread is visible to reads on other threads.
     */
    private volatile long nativePlayId;
    private final PlayHandler playHandler;

    /**
     * One worker thread shared by every instance; tasks run one at a time in submission order.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);
    
    private PJPlayId(long nativeId, PlayHandler handler) {
        nativePlayId = nativeId;
        playHandler = handler;
    }

    /**
     * Stop a playing file
     *
     * @throws PJSoftphoneException
     */
    public void stopPlaying() throws PJSoftphoneException {
        stop_playing();
    }

    private native void stop_playing() throws PJSoftphoneException;
}
