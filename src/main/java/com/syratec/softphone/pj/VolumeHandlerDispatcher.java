/*
 * Defines how sound-device volume handlers are registered and removed for each input or output
 * device, and how a volume change on a device is reported so it can be passed to those handlers.
 * Registration and removal declare both SoftphoneException and SndDevOutOfDateException.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.InputSoundDevice;
import com.syratec.softphone.OutputSoundDevice;
import com.syratec.softphone.SndDevOutOfDateException;
import com.syratec.softphone.SoftphoneException;
import com.syratec.softphone.SoundDeviceVolumeHandler;

public interface VolumeHandlerDispatcher
{

    void unregisterHandlers(InputSoundDevice device)
        throws SoftphoneException, SndDevOutOfDateException;
    void unregisterHandlers(OutputSoundDevice device)
        throws SoftphoneException, SndDevOutOfDateException;
    
    
    void registerHandler(InputSoundDevice device, SoundDeviceVolumeHandler handler)
        throws SoftphoneException, SndDevOutOfDateException;
    
    void registerHandler(OutputSoundDevice device, SoundDeviceVolumeHandler handler)
        throws SoftphoneException, SndDevOutOfDateException;

       
    /**
     * Volume change reports declare no checked exceptions.
     */
    void onVolumeChanged(InputSoundDevice device, int newVolume, boolean guiShown);
    void onVolumeChanged(OutputSoundDevice device, int newVolume, boolean guiShown);
    
}
