/*
 * Immutable media settings for codec, echo canceller, sound device, jitter buffer and media
 * threads. They are built through a Builder whose setters each range-check one value and return
 * this; build() copies the current values into a MediaConf that only exposes getters. The echo
 * canceller tail and the four jitter-buffer fields default to -1, which their setters never store
 * because they require 0 or more. So -1 in a built MediaConf means that setter was never called.
 */
package com.syratec.softphone.pj;

import com.syratec.utility.Preconditions;

public final class MediaConf
{
    /**
     * Inclusive quality range accepted by Builder.quality; the default 8 lies inside it.
     */
    public static final int MIN_CODEC_QUALITY = 0;
    public static final int MAX_CODEC_QUALITY = 10;
    public static final int DEFAULT_CODEC_QUALITY = 8;
    /**
     * Default packet time of 0; ptime accepts any value from 0 upward.
     */
    public static final int DEFAULT_CODEC_PTIME = 0;

    /**
     * Each setter checks before assigning, so a rejected call leaves the earlier value in place.
     * build() may be called more than once, each time producing a separate snapshot.
     */
    public static final class Builder
    {
        // codec quality
        private int quality = DEFAULT_CODEC_QUALITY;

        // relative packet time
        private int ptime = DEFAULT_CODEC_PTIME;

        // flag of the basic voice activity detector.
        private boolean noVAD = false;

        // echo canceler tail length
        private int ecTailLen = -1;

        // echo canceler options
        private int ecOptions = ECOption.ECHO_DEFAULT.value();

        // sound device parameters
        private int sndClockRate = 0;
        /**
         * Defaults of 100 and 140; their setters accept any value of 0 or more.
         */
        private int sndRecLatency = 100;
        private int sndPlayLatency = 140;

        // jitter buffer parameters
        private int jbInit = -1;
        private int jbMinPre = -1;
        private int jbMaxPre = -1;
        private int jbMax = -1;

        // media threads setup
        private int threadCnt = 1;
        /**
         * threadCnt and audioFramePtime must stay positive: their setters require values above 0,
         * unlike the other numeric settings.
         */
        private int audioFramePtime = 20;

        public Builder quality(int quality)
        {
            // Values outside 0..10 are rejected, for example 11 or -1.
            Preconditions.checkArgument(quality >= MIN_CODEC_QUALITY && quality <= MAX_CODEC_QUALITY);
            this.quality = quality;
            return this;
        }

        public Builder ptime(int ptime)
        {
            Preconditions.checkArgument(ptime >= 0);
            this.ptime = ptime;
            return this;
        }

        public Builder noVAD(boolean noVAD)
        {
            this.noVAD = noVAD;
            return this;
        }

        /**
         * A tail length of 0 is allowed; only negatives are rejected, which keeps -1 as the unset
         * marker.
         */
        public Builder ecTailLen(int ecTailLen)
        {
            Preconditions.checkArgument(ecTailLen >= 0);
            this.ecTailLen = ecTailLen;
            return this;
        }

        public Builder ecOptions(ECOption... options)
        {
            Preconditions.checkArgument(ecOptions >= 0);
            // Replaces, not merges, any earlier options. The values are OR-ed together, so
            // ECHO_SPEEX (1) with ECHO_NO_LOCK (0x10) gives 0x11 = 17. Calling with no arguments
            // gives 0, the same as ECHO_DEFAULT.
            this.ecOptions = ECOption.combine(options);
            return this;
        }

        /**
         * 0: to use default device clock rate.
	 *    <b>Default:</b> 0.
         */        
        public Builder sndClockRate(int sndClockRate)
        {
            Preconditions.checkArgument(sndClockRate >= 0);
            this.sndClockRate = sndClockRate;
            return this;
        }

        public Builder sndRecLatency(int sndRecLatency)
        {
            Preconditions.checkArgument(sndRecLatency >= 0);
            this.sndRecLatency = sndRecLatency;
            return this;
        }

        public Builder sndPlayLatency(int sndPlayLatency)
        {
            Preconditions.checkArgument(sndPlayLatency >= 0);
            this.sndPlayLatency = sndPlayLatency;
            return this;
        }

        /**
         * Accepting 0 here makes 0 a real setting, distinct from the -1 default.
         */
        public Builder jbInit(int jbInit)
        {
            Preconditions.checkArgument(jbInit >= 0);
            this.jbInit = jbInit;
            return this;
        }

        public Builder jbMinPre(int jbMinPre)
        {
            Preconditions.checkArgument(jbMinPre >= 0);
            this.jbMinPre = jbMinPre;
            return this;
        }

        public Builder jbMaxPre(int jbMaxPre)
        {
            Preconditions.checkArgument(jbMaxPre >= 0);
            this.jbMaxPre = jbMaxPre;
            return this;
        }

        public Builder jbMax(int jbMax)
        {
            Preconditions.checkArgument(jbMax >= 0);
            this.jbMax = jbMax;
            return this;
        }

        public Builder threadCnt(int threadCnt)
        {
            Preconditions.checkArgument(threadCnt > 0);
            this.threadCnt = threadCnt;
            return this;
        }

        public Builder audioFramePtime(int audioFramePtime)
        {
            Preconditions.checkArgument(audioFramePtime > 0);
            this.audioFramePtime = audioFramePtime;
            return this;
        }

        public MediaConf build()
        {
            return new MediaConf(this);
        }
    }

    private final int quality;
    private final int ptime;
    private final boolean noVAD;
    private final int ecTailLen;
    private final int ecOptions;
    private final int sndClockRate;
    private final int sndRecLatency;
    private final int sndPlayLatency;
    private final int jbInit;
    private final int jbMinPre;
    private final int jbMaxPre;
    private final int jbMax;
    private final int threadCnt;
    private final int audioFramePtime;

    /**
     * Copies every builder field. All are primitives, so the result is independent of later
     * builder changes.
     */
    private MediaConf(Builder builder)
    {
        this.quality = builder.quality;
        this.ptime = builder.ptime;
        this.noVAD = builder.noVAD;
        this.ecTailLen = builder.ecTailLen;
        this.ecOptions = builder.ecOptions;
        this.sndClockRate = builder.sndClockRate;
        this.sndRecLatency = builder.sndRecLatency;
        this.sndPlayLatency = builder.sndPlayLatency;
        this.jbInit = builder.jbInit;
        this.jbMinPre = builder.jbMinPre;
        this.jbMaxPre = builder.jbMaxPre;
        this.jbMax = builder.jbMax;
        this.threadCnt = builder.threadCnt;
        this.audioFramePtime = builder.audioFramePtime;
    }

    public int getQuality()
    {
        return quality;
    }

    public int getPTime()
    {
        return ptime;
    }

    public boolean getNoVAD()
    {
        return noVAD;
    }

    public int getEcTailLen()
    {
        return ecTailLen;
    }

    /**
     * Bitwise OR of the chosen ECOption values, not a single option.
     */
    public int getEcOptions()
    {
        return ecOptions;
    }

    public int getSndClockRate()
    {
        return sndClockRate;
    }

    public int getSndRecLatency()
    {
        return sndRecLatency;
    }

    public int getSndPlayLatency()
    {
        return sndPlayLatency;
    }

    public int getJbInit()
    {
        return jbInit;
    }

    public int getJbMinPre()
    {
        return jbMinPre;
    }

    public int getJbMaxPre()
    {
        return jbMaxPre;
    }

    public int getJbMax()
    {
        return jbMax;
    }

    public int getThreadCnt()
    {
        return threadCnt;
    }

    public int getAudioFramePtime()
    {
        return audioFramePtime;
    }
}
