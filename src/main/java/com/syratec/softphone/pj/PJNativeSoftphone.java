/*
 * Process-wide holder of the native softphone. create loads the native libraries, creates and
 * configures the native instance, and builds the transport, sound device, codec and account
 * managers, keeping at most one instance in a static field. One static lock guards creation,
 * lookup, start, destroy and log reconfiguration. The state moves from CREATED to STARTED to
 * DESTROYED; start acts only from CREATED and destroy only from CREATED or STARTED, so repeated
 * calls do nothing. destroy clears the static slot, so create can then make a new instance.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.AccountManager;
import com.syratec.softphone.CodecManager;
import com.syratec.softphone.SoundDeviceManager;
import com.syratec.softphone.TransportManager;
import com.syratec.utility.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public final class PJNativeSoftphone {

    /**
     * Set only after every loadLibrary call has returned, so a failed load leaves it false and a
     * later call tries again; volatile so other threads see the update.
     */
    private static volatile boolean nativeLibraryLoaded = false;
    private static final String PJLIB_NAME = "pjsip2f9phone";
    private static final String RT_MSVCR100_NAME = "rt_msvcr100";
    private static final String MSVCP100 = "msvcp100";
    private static final String LOG4CXX = "log4cxx";
    private static final Logger LOG = Logger.getLogger(PJNativeSoftphone.class);

    private enum State {

        CREATED,
        STARTED,
        DESTROYED;
    }
    /**
     * The single live instance, or null before create and after destroy.
     */
    private static volatile PJNativeSoftphone SOFTPHONE = null;
    /**
     * Static, so one lock covers the static slot and the lifecycle of whichever instance exists.
     */
    private static final Lock LOCK = new ReentrantLock();
    /**
     * Lifecycle state; after construction it is read and written only while LOCK is held.
     */
    private State state;
    private final SoftphoneConf softphoneConf;
    private final MediaConf mediaConf;
    private LogConf logConf;
    private final PJTransportManager transportManager;
    private final PJSoundDeviceManager soundDeviceManager;
    private final PJCodecManager codecManager;
    private final PJAccountManager accountManager;

    private PJNativeSoftphone(SoftphoneConf softphoneConf, LogConf logConf,
            MediaConf mediaConf) throws PJSoftphoneException {
        Preconditions.checkNotNull(softphoneConf);
        Preconditions.checkNotNull(logConf);
        Preconditions.checkNotNull(mediaConf);
        // The libraries must be loaded before any native method of this class can be bound.
        PJNativeSoftphone.loadNativeLibrary();
        create_pjsoftphone(logConf);
        // Records success so the finally block can undo the native creation without catching and
        // rethrowing the exception.
        boolean configured = false;
        try {
            // The logging configuration was already handed to create_pjsoftphone; this call passes
            // null in its place.
            configure_pjsoftphone(softphoneConf, null, mediaConf);
            configured = true;
        } finally {
            // a failed configure destroys the native softphone that create_pjsoftphone made
            if (!configured) {
                destroy_pjsoftphone();
            }
        }
        // Fields and managers are set only after native setup succeeds, so a thrown exception
        // leaves no half-built object.
        this.softphoneConf = softphoneConf;
        this.logConf = logConf;
        this.mediaConf = mediaConf;
        this.transportManager = new PJTransportManager();
        this.soundDeviceManager = new PJSoundDeviceManager();
        this.codecManager = new PJCodecManager();
        this.accountManager = new PJAccountManager();
        this.state = State.CREATED;
    }

    public static PJNativeSoftphone create(SoftphoneConf softphoneConf,
            LogConf logConf, MediaConf mediaConf)
            throws PJSoftphoneException, IllegalStateException {
        LOCK.lock();
        try {
            // A second create fails while an instance exists, even if that instance was never
            // started.
            if (SOFTPHONE != null) {
                throw new IllegalStateException("Native softphone has been "
                        + "already created");
            }
            SOFTPHONE = new PJNativeSoftphone(softphoneConf, logConf,
                    mediaConf);
            return SOFTPHONE;
        } finally {
            LOCK.unlock();
        }
    }

    public static PJNativeSoftphone get() {
        LOCK.lock();
        try {
            return SOFTPHONE;
        } finally {
            LOCK.unlock();
        }
    }

    public void start() throws PJSoftphoneException {
        LOCK.lock();
        try {
            // Calling start in STARTED or DESTROYED does nothing.
            if (this.state == State.CREATED) {
                start_pjsoftphone();
                this.state = State.STARTED;
            }
        } finally {
            LOCK.unlock();
        }
    }

    public void destroy() throws PJSoftphoneException {
        LOCK.lock();
        try {
            if (this.state == State.CREATED || this.state == State.STARTED) {
                // The native destroy runs first; if it throws, the managers, SOFTPHONE and state
                // all keep their values.
                destroy_pjsoftphone();
                this.transportManager.reset();
                this.soundDeviceManager.reset();
                this.codecManager.reset();
                this.accountManager.reset();
                // Clearing the slot lets create build a new instance.
                SOFTPHONE = null;
                this.state = State.DESTROYED;
            }
        } finally {
            LOCK.unlock();
        }
    }

    public SoftphoneConf getSoftphoneConf() {
        return this.softphoneConf;
    }

    public MediaConf getMediaConf() {
        return this.mediaConf;
    }

    public LogConf getLogConf() {
        LOCK.lock();
        try {
            return this.logConf;
        } finally {
            LOCK.unlock();
        }
    }

    public void setLogConf(LogConf logConf) throws PJSoftphoneException {
        LOCK.lock();
        try {
            // After destroy the call is ignored; the stored configuration changes only once native
            // reconfiguration has succeeded.
            if (this.state != State.DESTROYED) {
                reconfigure_pjlogging(logConf);
                this.logConf = logConf;
            }
        } finally {
            LOCK.unlock();
        }
    }

    public CodecManager getCodecManager() {
        return this.codecManager;
    }

    public SoundDeviceManager getSoundDeviceManager() {
        return this.soundDeviceManager;
    }

    public AccountManager getAccountManager() {
        return this.accountManager;
    }

    public TransportManager getTransportManager() {
        return this.transportManager;
    }

    public static void loadNativeLibrary() {
        // Returns at once after a successful load; this check runs without LOCK.
        if (nativeLibraryLoaded) {
            return;
        }

        // On Windows the two runtime libraries load first, in this order, before the main library;
        // other systems load only the main library.
        if (System.getProperty("os.name").toLowerCase().indexOf("windows")
                >= 0) {
            System.loadLibrary(RT_MSVCR100_NAME);
            System.loadLibrary(MSVCP100);
        }
        System.loadLibrary(PJLIB_NAME);
        nativeLibraryLoaded = true;
    }

    private static native void create_pjsoftphone(LogConf logConf)
            throws PJSoftphoneException;

    private static native void reconfigure_pjlogging(LogConf logConf)
            throws PJSoftphoneException;

    private static native void configure_pjsoftphone(
            SoftphoneConf softphoneConf, LogConf logConf,
            MediaConf mediaConf) throws PJSoftphoneException;

    private static native void start_pjsoftphone() throws PJSoftphoneException;

    private static native void destroy_pjsoftphone() throws PJSoftphoneException;

}
