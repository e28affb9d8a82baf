/*
 * Input sound device that forwards gain control, echo cancellation, level and mute to native
 * methods, each under a per-instance reentrant lock. When native set_mute throws
 * PJSoftphoneException, mute is emulated instead: the current level is saved in beforeMute and set
 * to 0, then restored on unmute, with muted tracking this emulated state. isMuted combines the
 * native answer (or the emulated flag when native fails) with the sound device manager's global
 * input-mute flag. Equality and hashing use name and driver, not the id.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.InputSoundDevice;
import com.syratec.softphone.SoundDeviceVolumeHandler;
import com.syratec.utility.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class PJInputSoundDevice extends PJSoundDevice implements InputSoundDevice {

    /**
     * Level saved when mute is emulated; -1 means no level is saved.
     */
    private int beforeMute = -1;
    /**
     * Emulated mute state, changed only on the fallback path of setMute.
     */
    private boolean muted = false;
    /**
     * Reentrant, so setMute can call the locked getLevel and setLevel while it already holds the
     * lock.
     */
    private final Lock lock;

    private PJInputSoundDevice(int id, String name, String driver) {
        super(id, name, driver);
        this.lock = new ReentrantLock();
    }

    @Override
    public void setAutomaticGainControl(boolean enabled)
            throws PJSoftphoneException, PJSndDevInactiveException,
            PJSndDevOutOfDateException {
        this.lock.lock();
        try {
            this.set_agc(enabled);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void setEchoCancellation(boolean enabled)
            throws PJSoftphoneException, PJSndDevInactiveException,
            PJSndDevOutOfDateException {
        this.lock.lock();
        try {
            this.set_aec(enabled);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void setLevel(int percent) throws PJSoftphoneException,
            PJSndDevInactiveException, PJSndDevOutOfDateException {
        // Range limits MIN_LEVEL and MAX_LEVEL come from PJSoundDevice and are checked before the
        // lock is taken.
        Preconditions.checkArgument(percent <= MAX_LEVEL && percent >= MIN_LEVEL);
        this.lock.lock();
        try {
            this.set_level(percent);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public int getLevel() throws PJSoftphoneException,
            PJSndDevInactiveException, PJSndDevOutOfDateException {
        this.lock.lock();
        try {
            return this.get_level();
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void setMute(boolean mute) throws PJSoftphoneException,
            PJSndDevInactiveException, PJSndDevOutOfDateException {
        this.lock.lock();
        try {
            try {
                this.set_mute(mute);
            } catch (PJSoftphoneException e) {
                // A request for the mute state already in effect does nothing, so a second mute
                // cannot overwrite the saved level with 0.
                if (mute == this.muted) {
                    return;
                }
                if (mute) {
                    // Example: at level 70, muting saves 70 and sets the level to 0; unmuting
                    // later sets 70 again and resets beforeMute to -1.
                    this.beforeMute = this.getLevel();
                    this.setLevel(0);
                } else {
                    this.setLevel(this.beforeMute);
                    this.beforeMute = -1;
                }
                this.muted = mute;
            }
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public boolean isMuted() throws PJSoftphoneException,
            PJSndDevInactiveException, PJSndDevOutOfDateException {
        this.lock.lock();
        try {
            boolean result = this.muted;
            try {
                // A successful native query replaces the cached flag; on PJSoftphoneException the
                // emulated flag is kept.
                result = this.is_muted();
            } catch (PJSoftphoneException e) {
            }
            PJSoundDeviceManager deviceManager
                    = (PJSoundDeviceManager) PJSoftphone.get().
                    getSoundDeviceManager();
            // Reports muted if either this device or the manager's global input mute says so; the
            // cast expects PJSoftphone to return a PJSoundDeviceManager.
            return result || deviceManager.isInputMuted();
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void setVolumeHandler(SoundDeviceVolumeHandler handler)
            throws PJSoftphoneException, PJSndDevOutOfDateException {
        this.set_volume_handler(handler);
    }

    @Override
    public String toString() {
        return "Input device: " + this.getFullName();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InputSoundDevice)) {
            return false;
        }
        InputSoundDevice inputSndDev = (InputSoundDevice) obj;

        // The id is not compared, so two objects with different ids but the same name and driver
        // are equal.
        return this.getName().equals(inputSndDev.getName())
                && this.getDriver().equals(inputSndDev.getDriver());
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + this.getName().hashCode();
        result = 31 * result + this.getDriver().hashCode();
        return result;
    }

    private native void set_aec(boolean enabled)
            throws PJSoftphoneException, PJSndDevInactiveException,
            PJSndDevOutOfDateException;

    private native void set_agc(boolean enabled)
            throws PJSoftphoneException, PJSndDevInactiveException,
            PJSndDevOutOfDateException;

    private native void set_level(int percent) throws PJSoftphoneException,
            PJSndDevInactiveException, PJSndDevOutOfDateException;

    private native int get_level() throws PJSoftphoneException,
            PJSndDevInactiveException, PJSndDevOutOfDateException;

    private native void set_mute(boolean mute) throws PJSoftphoneException,
            PJSndDevInactiveException, PJSndDevOutOfDateException;

    private native boolean is_muted() throws PJSoftphoneException,
            PJSndDevInactiveException, PJSndDevOutOfDateException;

    private native void set_volume_handler(SoundDeviceVolumeHandler handler)
            throws PJSoftphoneException, PJSndDevOutOfDateException;
}
