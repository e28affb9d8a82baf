package com.syratec.softphone.pj;

import com.syratec.softphone.FileType;
import com.syratec.softphone.OutputSoundDevice;
import com.syratec.softphone.PlayHandler;
import com.syratec.softphone.PlayId;
import com.syratec.softphone.PlayOption;
import com.syratec.softphone.SoundDeviceVolumeHandler;
import com.syratec.utility.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class represents a sound device which could be used for audio output.
 */
public final class PJOutputSoundDevice extends PJSoundDevice implements OutputSoundDevice {
	/**
	 * Serializes the native level and mute calls on this device. playFile and setVolumeHandler do
	 * not take it.
	 */
	private final Lock lock = new ReentrantLock();

    /**
     * Private: outside this class, only code that bypasses Java access rules, such as JNI, can
     * construct instances.
     */
    private PJOutputSoundDevice(int id, String name, String driver) {
        super(id, name, driver);
    }

    /**
     * Set sound device volume level
     *
     * @param level volume level value from 0 to 100
     * @throws PJSoftphoneException
     * @throws PJSndDevInactiveException
     * @throws PJSndDevOutOfDateException
     */
    public void setLevel(int level)
                throws PJSoftphoneException, PJSndDevInactiveException, 
                PJSndDevOutOfDateException {
        // Checked before locking, so an out-of-range level such as 101 or -1 fails without
        // reaching the native device. Both bounds are inclusive.
        Preconditions.checkArgument(level <= MAX_LEVEL && level >= MIN_LEVEL);

    	// Held across the native call so that concurrent level and mute operations on the same
    	// device run one at a time.
    	lock.lock();
    	try {
	        set_level(level);
    	} finally {
    		lock.unlock();
    	}
    }

    /**
     * Returns device sound volume level
     *
     * @return device sound volume level
     * @throws PJSoftphoneException
     * @throws PJSndDevInactiveException
     * @throws PJSndDevOutOfDateException
     */
    public int getLevel() throws PJSoftphoneException, PJSndDevInactiveException,
                                  PJSndDevOutOfDateException {
    	lock.lock();
    	try {
    		return get_level();
    	} finally {
    		lock.unlock();
    	}
    }

    /**
     * Mute/low-level output sound to this device
     *
     * @param mute
     * @throws PJSoftphoneException
     * @throws PJSndDevInactiveException
     * @throws PJSndDevOutOfDateException
     */
    public void setMute(boolean mute)
                throws PJSoftphoneException, PJSndDevInactiveException,
                       PJSndDevOutOfDateException {
    	lock.lock();
    	try {
    		set_mute(mute);
    	} finally {
    		lock.unlock();
    	}
    }

    /**
     * Is output sound to this device muted/low-level
     *
     * @return is output sound muted/low-level
     * @throws PJSoftphoneException
     * @throws PJSndDevInactiveException
     * @throws PJSndDevOutOfDateException
     */
    public boolean isMuted() throws PJSoftphoneException,
                                    PJSndDevInactiveException, 
                                    PJSndDevOutOfDateException {
    	lock.lock();
    	try {
    		return is_muted();
    	} finally {
    		lock.unlock();
    	}
    }

    /**
     * Play file through this sound device
     *
     * @param playHandler
     * @param fileName file to play
     * @param playOption
     * @param fileType
     * @return PlayId
     * @throws PJSoftphoneException
     * @throws PJSndDevInactiveException
     * @throws PJSndDevOutOfDateException
     */
    public PlayId playFile(PlayHandler playHandler, String fileName, PlayOption playOption,
                         FileType fileType) throws PJSoftphoneException, PJSndDevInactiveException,
                                                   PJSndDevOutOfDateException {
    	// get() returns null before any softphone has been created, so this throws
    	// NullPointerException in that case.
    	PJSoundDeviceManager deviceManager = (PJSoundDeviceManager) PJSoftphone.get().getSoundDeviceManager();
    	return deviceManager.playFile(this, playHandler, fileName, playOption, fileType);
    }

    /**
     * Set device volume handler
     *
     * @param handler
     * @throws PJSoftphoneException
     * @throws PJSndDevOutOfDateException
     */
    public void setVolumeHandler(SoundDeviceVolumeHandler handler) throws PJSoftphoneException,
                                                                          PJSndDevOutOfDateException {
        // Not guarded by the device lock, unlike the level and mute calls.
        set_volume_handler(handler);
    }
    
    @Override
    public String toString() {
    	return "Output device: " + getFullName();
    }
    
   	@Override
   	public boolean equals(Object obj) {
   		if (this == obj) {
   			return true;
   		}
   		// Any OutputSoundDevice can compare equal, not only this class. Only name and driver
   		// count; id is ignored.
   		if (!(obj instanceof OutputSoundDevice)) {
   			return false;
   		}

       	OutputSoundDevice outputSndDev = (OutputSoundDevice) obj;
       	return getName().equals(outputSndDev.getName()) &&
       		   getDriver().equals(outputSndDev.getDriver());
       }

       @Override
       public int hashCode() {
           // Hashes the same fields equals compares, so equal devices get equal hashes: 31*(31*17
           // + name hash) + driver hash.
           int result = 17;
           result = 31*result + getName().hashCode();
           result = 31*result + getDriver().hashCode();
           return result;
       }

    private native void set_level(int level)
                throws PJSoftphoneException, PJSndDevInactiveException,
                       PJSndDevOutOfDateException;

    private native int get_level()
                throws PJSoftphoneException, PJSndDevInactiveException,
                       PJSndDevOutOfDateException;

    private native void set_mute(boolean mute)
                throws PJSoftphoneException, PJSndDevInactiveException,
                       PJSndDevOutOfDateException;

    private native boolean is_muted()
                throws PJSoftphoneException, PJSndDevInactiveException,
                       PJSndDevOutOfDateException;

    private native void set_volume_handler(SoundDeviceVolumeHandler handler)
                throws PJSoftphoneException, PJSndDevOutOfDateException;
}
