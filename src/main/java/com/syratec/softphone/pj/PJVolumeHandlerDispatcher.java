/*
 * Keeps one volume handler per input device and one per output device, and delivers volume events
 * to them after a 200 ms delay on a single scheduler thread. Each new event cancels the pending
 * task of the same direction, so a burst delivers only its last event. The cancel is per
 * direction, not per device. The handler is looked up when the task runs, so unregistering in the
 * meantime drops the event.
 */
package com.syratec.softphone.pj;

import com.syratec.softphone.InputSoundDevice;
import com.syratec.softphone.OutputSoundDevice;
import com.syratec.softphone.SoundDeviceVolumeHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PJVolumeHandlerDispatcher implements VolumeHandlerDispatcher
{
    private final Map<InputSoundDevice, SoundDeviceVolumeHandler> 
            inputVolumeHandlers = 
            new ConcurrentHashMap<InputSoundDevice, SoundDeviceVolumeHandler>();
    private final Map<OutputSoundDevice, SoundDeviceVolumeHandler> 
            outputVolumeHandlers = 
            new ConcurrentHashMap<OutputSoundDevice, SoundDeviceVolumeHandler>();
    private final ScheduledThreadPoolExecutor executor = 
            new ScheduledThreadPoolExecutor(1);
    /**
     * Last scheduled task for each direction; volatile so that the next event sees it from any
     * calling thread.
     */
    private volatile Future<?> inputLastTask = null;
    private volatile Future<?> outputLastTask = null;

    {
        // The thread ends once no event is waiting, so it neither stays per instance nor keeps
        // the JVM alive.
        executor.allowCoreThreadTimeOut(true);
    }
    
    @Override
    public void unregisterHandlers(InputSoundDevice device)
            throws PJSoftphoneException, PJSndDevOutOfDateException
    {
        // ConcurrentHashMap throws NullPointerException for a null key, so a null device is
        // rejected here.
        inputVolumeHandlers.remove(device);
    }

    @Override
    public void unregisterHandlers(OutputSoundDevice device)
            throws PJSoftphoneException, PJSndDevOutOfDateException
    {
        outputVolumeHandlers.remove(device);
    }

    @Override
    public void registerHandler(InputSoundDevice device,
            SoundDeviceVolumeHandler handler) throws PJSoftphoneException,
            PJSndDevOutOfDateException
    {
        // A null handler means unregister; ConcurrentHashMap does not accept null values, so put
        // would throw.
        if (handler == null)
        {
            unregisterHandlers(device);
            return;
        }
        inputVolumeHandlers.put(device, handler);
    }

    @Override
    public void registerHandler(OutputSoundDevice device,
            SoundDeviceVolumeHandler handler) throws PJSoftphoneException,
            PJSndDevOutOfDateException
    {
        if (handler == null)
        {
            unregisterHandlers(device);
            return;
        }
        outputVolumeHandlers.put(device, handler);
    }

    @Override
    public void onVolumeChanged(final InputSoundDevice device,
            final int volume, final boolean muted)
    {
        // cancel(false) does not interrupt a running handler and has no effect on one already
        // finished. Example: events at 0, 100 and 150 ms leave only the last one, which runs near
        // 350 ms.
        if (inputLastTask != null) inputLastTask.cancel(false);
        
        inputLastTask = executor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                final SoundDeviceVolumeHandler handler = 
                        inputVolumeHandlers.get(device);
                
                if (handler != null) handler.onVolumeChanged(volume, muted);
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onVolumeChanged(final OutputSoundDevice device, 
            final int volume, final boolean muted)
    {
        // Mirrors the input path with its own last-task field, so input and output events never
        // cancel each other.
        if (outputLastTask != null) outputLastTask.cancel(false);
        
        outputLastTask = executor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                final SoundDeviceVolumeHandler handler = 
                        outputVolumeHandlers.get(device);
                
                if (handler != null) handler.onVolumeChanged(volume, muted);
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

}
