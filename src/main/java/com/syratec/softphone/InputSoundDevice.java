/*
 * Input device adding gain-control and echo-cancellation toggles, which declare the same
 * exceptions as other device settings.
 */
package com.syratec.softphone;

public interface InputSoundDevice extends SoundDevice {
    void setAutomaticGainControl(boolean agc) throws SoftphoneException, SndDevInactiveException, SndDevOutOfDateException;
    void setEchoCancellation(boolean ec) throws SoftphoneException, SndDevInactiveException, SndDevOutOfDateException;
}
