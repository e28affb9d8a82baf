/*
 * Callback with no arguments, signalled when the device list changes.
 */
package com.syratec.softphone;

public interface DeviceHandler {
    public void onDevicesChanged();
}
