package com.syratec.softphone.pj;

import java.util.HashMap;
import java.util.Map;

public final class PJThread
{
    /**
     * Each Java thread has its own map from native thread ID to descriptor. Holding the array here
     * keeps it reachable for as long as that thread's value lives.
     */
    private static final ThreadLocal<Map<Long, byte[]>> nativeThreads = 
            new ThreadLocal<Map<Long, byte[]>>()
    {
        @Override
        protected Map<Long, byte[]> initialValue()
        {
            return new HashMap<Long, byte[]>(1);
        }
    };
    
    /**
     * Allocates the memory for PJSIP thread descriptor
     * 
     * @return allocated descriptor
     */
    private static byte[] createDescriptor(final int descriptorSize)
    {
        return new byte[descriptorSize];
    }
    
    /**
     * Keeps the descriptor of the given native thread referenced from the
     * current Java thread. The first descriptor stored for an ID is kept.
     * 
     * @param thread_id thread ID
     * @param descriptor thread descriptor (allocated by createDescriptor method).
     */
    private static void registerThread(final long thread_id, final byte[] descriptor)
    {
        // The map is per thread, so no locking is needed.
        final Map<Long, byte[]> nativeThread = nativeThreads.get();
        
        if (!nativeThread.containsKey(thread_id))
        {
            nativeThread.put(thread_id, descriptor);
        }
    }
}
