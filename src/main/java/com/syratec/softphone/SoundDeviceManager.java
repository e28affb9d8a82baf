/*
 * Lists input and output devices, reports the system default and the active pair, and activates a
 * chosen output and input together. Level and mute setters take no device argument and act through
 * the manager, and two handlers report list changes and default-device changes. Only
 * activateDevices declares SndDevOutOfDateException besides SoftphoneException.
 */
package com.syratec.softphone;

public interface SoundDeviceManager {
    InputSoundDevice getDefaultInputDevice() throws SoftphoneException;
    OutputSoundDevice getDefaultOutputDevice() throws SoftphoneException;
    OutputSoundDevice getActiveOutputDevice() throws SoftphoneException;
    InputSoundDevice getActiveInputDevice() throws SoftphoneException;
    InputSoundDevice[] getInputDevices() throws SoftphoneException;
    OutputSoundDevice[] getOutputDevices() throws SoftphoneException;
    void activateDevices(OutputSoundDevice outputDevice, InputSoundDevice inputDevice) throws SoftphoneException, SndDevOutOfDateException;

    void setOutputLevel(int outputLevel) throws SoftphoneException;
    int getOutputLevel() throws SoftphoneException;

    void setInputLevel(int inputLevel) throws SoftphoneException;
    int getInputLevel() throws SoftphoneException;

    void setMuteInput(boolean mute) throws SoftphoneException;
    boolean isInputMuted() throws SoftphoneException;

    void setDeviceHandler(DeviceHandler deviceHandler) throws SoftphoneException;
    void setDefaultDeviceHandler(DefaultDeviceHandler defaultDeviceHandler) throws SoftphoneException;


}
