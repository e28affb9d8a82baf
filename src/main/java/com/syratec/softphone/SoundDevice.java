/*
 * Common device operations: name details, level, mute and a volume-change handler. Level and mute
 * calls declare both the inactive and out-of-date exceptions, while setting the handler declares
 * only out-of-date.
 */
package com.syratec.softphone;

public interface SoundDevice {
    String getName();
    String getDriver();
    String getFullName();

    void setLevel(int level) throws SoftphoneException, SndDevInactiveException, SndDevOutOfDateException;
    int getLevel() throws SoftphoneException, SndDevInactiveException, SndDevOutOfDateException;
    void setMute(boolean mute) throws SoftphoneException, SndDevInactiveException, SndDevOutOfDateException;
    boolean isMuted() throws SoftphoneException, SndDevInactiveException, SndDevOutOfDateException;
    void setVolumeHandler(SoundDeviceVolumeHandler volumeHandler) throws SoftphoneException, SndDevOutOfDateException;

}
