/*
 * Callbacks that receive the new device when the system default input or output changes.
 */
package com.syratec.softphone;

public interface DefaultDeviceHandler {
    void onSystemDefaultInputChanged(InputSoundDevice newInputSoundDevice);
    void onSystemDefaultOutputChanged(OutputSoundDevice newOutputSoundDevice);
}
