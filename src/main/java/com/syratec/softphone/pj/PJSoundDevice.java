package com.syratec.softphone.pj;

import com.syratec.softphone.SoundDevice;

/**
 * This class represents sound device
 */
public abstract class PJSoundDevice implements SoundDevice {
    /**
     * setLevel accepts both bounds inclusively.
     */
    public static final int MAX_LEVEL = 100;
    public static final int MIN_LEVEL = 0;

    private final int id;
    private final String name;
    private final String driver;
    private final String fullName;


    protected PJSoundDevice(int id, String name, String driver) {
        this.id = id;
        this.name = name;
        this.driver = driver;
        // Built once at construction: name "Out" and driver "drv" give "Out [drv]". A null part
        // appears as "null".
        this.fullName = name + " [" + driver + "]";
    }

    /**
     * Returns name
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns driver
     *
     * @return driver
     */
    public String getDriver() {
        return driver;
    }

    /**
     * Returns full name
     *
     * @return full name
     */
    public String getFullName() {
        return fullName;
    }

    private int getId() {
        return id;
    }
}
