package com.syratec.softphone.pj;

import com.syratec.softphone.PlayHandler;
import com.syratec.softphone.PlayId;
import com.syratec.softphone.SoftphoneException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * This class represents a playing file. It gives access to details
 * about the play and provide capability to stop play.
 */
public final class PJPlayId implements PlayId {
    private static final Logger LOG = Logger.getLogger(PJPlayId.class);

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

    /**
     * Called by the native side at each end of the file. The handler runs on the executor; when it
     * returns false the playback stops.
     */
    private void onEndOfFile() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!playHandler.onEndOfFile(PJPlayId.this)) {
                        stopPlaying();
                    }
                } catch (SoftphoneException e) {
                    LOG.error("End of file handling failed", e);
                }
            }
        });
    }

    /**
     * Called by the native side once, when the playback stops for any reason.
     */
    private void onPlayStop() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    playHandler.onPlayStop(PJPlayId.this);
                } catch (SoftphoneException e) {
                    LOG.error("Play stop handling failed", e);
                }
            }
        });
    }

    private native void stop_playing() throws PJSoftphoneException;
}
