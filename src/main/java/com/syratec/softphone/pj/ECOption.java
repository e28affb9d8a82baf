package com.syratec.softphone.pj;

/**
 * The first three values pick an algorithm. The last three are single bits (0x10, 0x20, 0x40)
 * meant to be OR-ed onto one of them via combine.
 */
public enum ECOption
{
    /**
     * Use default echo canceller options (i.e. leave it to the library default).
     */
    ECHO_DEFAULT(0),

    /**
     * Use Speex AEC. 
     */
    ECHO_SPEEX(1),

    /**
     * Use simple echo suppressor.
     */
    ECHO_SIMPLE(2),

    /**
     * Disable internal locking to gain more performance or less CPU usage.
     * By default, the audio device and the channel are locked in the direct media 
     * processing function, plus the echo cancellation algorithm may have its 
     * own lock. This option disables all of these locks, thus providing 
     * better performance and/or lower CPU consumption. But make sure you know 
     * what you're doing before using this option, otherwise the application 
     * may crash because this feature disables locking mechanisms which are 
     * needed for synchronization purposes. Also note that even if this 
     * locking is disabled, the echo canceller may or may not has its own 
     * internal locking.
     */
    ECHO_NO_LOCK(0x10),

    /**
     * Increases performance/reduces CPU usage of Speex EC, at the cost of 
     * effectiveness.
     */
    ECHO_USE_SIMPLE_FIFO(0x20),

    /**
     * Reduces CPU usage of Speex EC, at the cost of effectiveness. 
     */
    ECHO_USE_SW_ECHO(0x40);

    private final int value;

    private ECOption(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    /**
     * ORs all the values. No arguments gives 0, the same as ECHO_DEFAULT, and repeats change
     * nothing. ECHO_SPEEX with ECHO_NO_LOCK gives 1 | 0x10 = 0x11. Two algorithms give 1 | 2 = 3,
     * which matches neither. A null array throws NullPointerException.
     */
    public static int combine(ECOption... options)
    {
        int result = 0;
        for (ECOption opt: options)
        {
            result |= opt.value();
        }
        return result;
    }

}
