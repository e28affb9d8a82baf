/*
 * Exposes the native sound-device layer as a SoundDeviceManager. Each overridden method first
 * calls check(), which fails unless this object is the manager held by the current
 * PJNativeSoftphone. It then holds the per-instance lock around its native call, so native calls
 * through one manager never overlap. Input mute is handled in Java: the current input level is
 * saved, the level is set to 0, and the saved value is written back on unmute; reset() clears that
 * bookkeeping. Handlers given to the native side are wrapped so that their callbacks are re-posted
 * to one shared background thread.
 */
package com.syratec.softphone.pj;

import static com.syratec.utility.Preconditions.checkArgument;
import static com.syratec.utility.Preconditions.checkNotNull;

import com.syratec.softphone.DefaultDeviceHandler;
import com.syratec.softphone.DeviceHandler;
import com.syratec.softphone.FileType;
import com.syratec.softphone.InputSoundDevice;
import com.syratec.softphone.OutputSoundDevice;
import com.syratec.softphone.PlayHandler;
import com.syratec.softphone.PlayId;
import com.syratec.softphone.PlayOption;
import com.syratec.softphone.SoundDeviceManager;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class PJSoundDeviceManager implements SoundDeviceManager
{
    /**
     * One thread shared by every manager instance. Handler callbacks run one at a time, in the
     * order they were submitted, and never on the thread that delivered the event. The thread ends
     * after a second without work, so it does not keep the JVM alive.
     */
    private static final Executor EXECUTOR = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    
    /**
     * Forwards onDevicesChanged to the wrapped handler by queuing it on EXECUTOR, so the native
     * caller returns at once and the handler runs on the shared thread instead. Equality is
     * identity, so each setDeviceHandler call registers a new wrapper object.
     */
    private static final class DeviceHandlerWrapper implements DeviceHandler
    {
        private final DeviceHandler handler;
        
        public DeviceHandlerWrapper(final DeviceHandler handler)
        {
            this.handler = handler;
        }

        @Override
        public void onDevicesChanged()
        {
            EXECUTOR.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    handler.onDevicesChanged();
                }
            });
            
        }
    }
    
    /**
     * Re-posts both default-device events the same way as DeviceHandlerWrapper. The device passed
     * in is captured and handed to the handler unchanged, in arrival order relative to every other
     * wrapped callback.
     */
    private static final class DefaultDeviceHandlerWrapper implements DefaultDeviceHandler
    {
        private final DefaultDeviceHandler handler;
        
        public DefaultDeviceHandlerWrapper(final DefaultDeviceHandler handler)
        {
            this.handler = handler;
        }

        @Override
        public void onSystemDefaultInputChanged(final InputSoundDevice newDefaultInDevice)
        {
            EXECUTOR.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    handler.onSystemDefaultInputChanged(newDefaultInDevice);
                }
            });
            
            
        }

        @Override
        public void onSystemDefaultOutputChanged(final OutputSoundDevice newDefaultOutDevice)
        {
            EXECUTOR.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    handler.onSystemDefaultOutputChanged(newDefaultOutDevice);
                }
            });
            
        }
    }
    
    /**
     * Guards every native call and the two mute fields. It must be reentrant because setMuteInput
     * holds it while calling getInputLevel and setInputLevel, which lock it again.
     */
    private final Lock lock;
    /**
     * Input level saved when muting; it is -1 whenever input is not muted through setMuteInput.
     */
    private int inputBeforeMute = -1;
    /**
     * Mute state known only to this class; a later setInputLevel call does not clear it, and the
     * native level is never consulted to derive it.
     */
    private boolean inputMuted = false;
    
    public PJSoundDeviceManager()
    {
        lock = new ReentrantLock();
    }
    
    @Override
    public InputSoundDevice[] getInputDevices() throws PJSoftphoneException 
    {
        // Runs before locking, so a stale manager throws IllegalStateException without waiting for
        // the lock or reaching native code.
        check();
        
        lock.lock();
        
        try
        {
            return get_input_devices();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public OutputSoundDevice[] getOutputDevices() throws PJSoftphoneException 
    {
        check();
        
        lock.lock();
        try
        {
            return get_output_devices();
        }
        finally
        {
            lock.unlock();
        }

    }

    @Override
    public InputSoundDevice getDefaultInputDevice() throws PJSoftphoneException 
    {
        check();
        
        lock.lock();
        try
        {
            return get_default_in_device();
        }
        finally
        {
            lock.unlock();
        }

    }

    @Override
    public OutputSoundDevice getDefaultOutputDevice() 
            throws PJSoftphoneException 
    {
        check();
        
        lock.lock();
        try
        {
            return get_default_out_device();
        }
        finally
        {
            lock.unlock();
        }

    }

    @Override
    public InputSoundDevice getActiveInputDevice() throws PJSoftphoneException 
    {
        check();
        
        lock.lock();
        try
        {
            return get_active_in_device();
        }
        finally
        {
            lock.unlock();
        }

    }

    @Override
    public OutputSoundDevice getActiveOutputDevice() 
            throws PJSoftphoneException
    {
        check();
        
        lock.lock();
        try
        {
            return get_active_out_device();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void activateDevices(OutputSoundDevice out, InputSoundDevice in) 
            throws PJSoftphoneException, PJSndDevOutOfDateException
    {
        check();
        
        lock.lock();
        try
        {
            // instanceof is false for null, so these checks also reject null devices and guarantee
            // that the casts below succeed.
            checkArgument(out instanceof PJOutputSoundDevice);
            checkArgument(in instanceof PJInputSoundDevice);
            // The native call takes the input device first, the reverse of this method's parameter
            // order.
            set_snd_devices((PJInputSoundDevice)in, (PJOutputSoundDevice)out);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void setOutputLevel(int percent) throws PJSoftphoneException 
    {
        check();
        
        // Validated before locking, so an out-of-range percent never reaches the native layer.
        checkArgument(percent <= PJSoundDevice.MAX_LEVEL && percent >= PJSoundDevice.MIN_LEVEL);
        
        lock.lock();
        try
        {
            set_output_level(percent);
        }
        finally
        {
            lock.unlock();
        }
        
    }

    @Override
    public int getOutputLevel() throws PJSoftphoneException 
    {
        check();
        
        lock.lock();
        
        try
        {
            return get_output_level();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void setInputLevel(int percent) throws PJSoftphoneException 
    {
        check();
        
        checkArgument(percent <= PJSoundDevice.MAX_LEVEL && percent >= PJSoundDevice.MIN_LEVEL);
        
        lock.lock();
        try
        {
            set_input_level(percent);
        }
        finally
        {
            lock.unlock();
        }
        
    }

    @Override
    public int getInputLevel() throws PJSoftphoneException 
    {
        check();
        
        lock.lock();
        try
        {
            return get_input_level();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void setMuteInput(boolean mute) throws PJSoftphoneException 
    {
        check();
        
        lock.lock();
        try
        {
            // Repeating the current state is a no-op, which keeps a second mute from overwriting
            // the saved level with 0. Example: at level 70, mute saves 70 and sets 0; a second
            // mute returns here; unmute restores 70 and stores -1.
            if (mute == inputMuted) return;
            if (mute)
            {
                // Reenters the lock and check(). If either native call throws, inputMuted stays
                // false because the assignment below is skipped.
                inputBeforeMute = getInputLevel();
                setInputLevel(0);
            }
            else
            {
                // The saved value goes back through setInputLevel, so it is range-checked again
                // before the native call.
                setInputLevel(inputBeforeMute);
                
                inputBeforeMute = -1;
            }
            
            // Reached only when the native level change succeeded, so the flag follows the last
            // successful switch.
            inputMuted = mute;
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public boolean isInputMuted()
    {
        check();
        lock.lock();
        
        try
        {
            // Read under the lock because the field is not volatile; the lock also orders this
            // read after any setMuteInput call in progress.
            return inputMuted;
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void setDeviceHandler(DeviceHandler deviceHandler)
            throws PJSoftphoneException
    {
        check();
        
        lock.lock();
        try
        {
            // Null is passed to native as is; any other handler gets a fresh wrapper so that its
            // callbacks run on EXECUTOR.
            set_device_handler(deviceHandler != null? 
                    new DeviceHandlerWrapper(deviceHandler) : null);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void setDefaultDeviceHandler(DefaultDeviceHandler defaultDeviceHandler)
            throws PJSoftphoneException
    {
        check();
        
        lock.lock();
        try
        {
            set_default_device_handler(defaultDeviceHandler != null? 
                    new DefaultDeviceHandlerWrapper(defaultDeviceHandler) : null);
        }
        finally
        {
            lock.unlock();
        }
        
    }
    
    /**
     * Not part of SoundDeviceManager. It follows the same check-then-lock pattern and passes a
     * native PJSndDevOutOfDateException on to the caller.
     */
    boolean isActiveInput(PJInputSoundDevice device) 
            throws PJSoftphoneException, PJSndDevOutOfDateException 
    {
        check();
        
        lock.lock();
        try
        {
            return is_active_input(device);
        }
        finally
        {
            lock.unlock();
        }
    }
    
    boolean isActiveOutput(PJOutputSoundDevice device) 
            throws PJSoftphoneException, PJSndDevOutOfDateException 
    {
        check();
        
        lock.lock();
        try
        {
            return is_active_output(device);
        }
        finally
        {
            lock.unlock();
        }
    }
    
    PlayId playFile(PJOutputSoundDevice device,
            PlayHandler playHandler, String fileName, PlayOption playOption, 
            FileType fileType) 
            throws PJSoftphoneException, PJSndDevInactiveException, 
            PJSndDevOutOfDateException
    {
        check();
        
        // Arguments are validated before the lock, and an empty file name is rejected as well as
        // null. The device itself is checked only under the lock.
        checkNotNull(playHandler);
        checkNotNull(fileName);
        checkArgument(!fileName.isEmpty());
        checkNotNull(playOption);
        checkNotNull(fileType);
        
        lock.lock();
        try
        {
            // The active check and play_file run under one lock hold, so no other call on this
            // manager can change the active devices between them.
            checkOutputActive(device);
            
            return play_file(device, playHandler, fileName, playOption, fileType);
        }
        finally
        {
            lock.unlock();
        }
    }
    
    private void checkOutputActive(PJOutputSoundDevice device) 
            throws PJSoftphoneException, PJSndDevInactiveException, 
            PJSndDevOutOfDateException 
    {
        // This method is called when lock is aquired;
        
        if (!is_active_output(device))
            throw new PJSndDevInactiveException(
                    device + " is inactive. Make it active before using.");
    }
    
    /**
     * Clears only the Java mute bookkeeping. It neither calls check() nor restores the native
     * input level, so it also works on a manager that is no longer current.
     */
    void reset()
    {
        lock.lock();
        try
        {
            inputBeforeMute = -1;
            inputMuted = false;
        }
        finally
        {
            lock.unlock();
        }
    }
    
    /**
     * Checks that instance is still relevant and not of deleted library instance.
     */
    private void check()
    {
        // Compares by identity: once PJNativeSoftphone.get() returns null or a softphone holding a
        // different manager, every checked method of this instance throws.
        if (PJNativeSoftphone.get() == null 
                || PJNativeSoftphone.get().getSoundDeviceManager() != this)
            throw new IllegalStateException("Sound device manager is out of date");
    }
    
    /**
     * Every native method below is reached only from code that holds lock.
     */
    private native PJInputSoundDevice[] get_input_devices()
            throws PJSoftphoneException;
    private native PJOutputSoundDevice[] get_output_devices()
            throws PJSoftphoneException;
    private native PJInputSoundDevice get_default_in_device() 
            throws PJSoftphoneException;
    private native PJOutputSoundDevice get_default_out_device() 
            throws PJSoftphoneException;
    private native PJInputSoundDevice get_active_in_device() 
            throws PJSoftphoneException;
    private native PJOutputSoundDevice get_active_out_device() 
            throws PJSoftphoneException;
    private native void set_output_level(int percent) throws PJSoftphoneException;
    private native int get_output_level() throws PJSoftphoneException;
    private native void set_input_level(int percent) throws PJSoftphoneException;
    private native int get_input_level() throws PJSoftphoneException;
    private native boolean is_active_input(PJInputSoundDevice device) 
            throws PJSoftphoneException, PJSndDevOutOfDateException;
    private native boolean is_active_output(PJOutputSoundDevice device) 
            throws PJSoftphoneException, PJSndDevOutOfDateException;
    private native void set_snd_devices(PJInputSoundDevice in, 
            PJOutputSoundDevice out) 
            throws PJSoftphoneException, PJSndDevOutOfDateException;
    private native PJPlayId play_file(PJOutputSoundDevice device, 
            PlayHandler playHandler, String fileName, PlayOption playOption, 
            FileType fileType) 
            throws PJSoftphoneException, PJSndDevOutOfDateException;
    private native void set_device_handler(DeviceHandler deviceHandler) 
            throws PJSoftphoneException;
    private native void set_default_device_handler(
            DefaultDeviceHandler defaultDeviceHandler) throws PJSoftphoneException;
}
