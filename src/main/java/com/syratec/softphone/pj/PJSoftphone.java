package com.syratec.softphone.pj;

import com.syratec.softphone.AccountManager;
import com.syratec.softphone.CodecManager;
import com.syratec.softphone.Softphone;
import com.syratec.softphone.SoundDeviceManager;
import com.syratec.softphone.TransportManager;
import com.syratec.utility.DirCleaner;
import com.syratec.utility.FileUtility;
import com.syratec.utility.Preconditions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * This class represents a java wrapper around native Softphone.
 * Only one instance is valid at a given point of time; it is created via one of the
 * create methods and retrieved via get(). A new instance can be created only after
 * the current one has been stopped.
 *
 * If start is called two times in a row, the second call is ignored;
 * if stop is called two times in a row, the second call is ignored.
 *
 * To free all resources held by the native library, stop MUST be called.
 * A shutdown hook stops the current instance on JVM exit, but it should not be relied on.
 */
public final class PJSoftphone implements Softphone {
    /**
     * Set by the shutdown hook before it stops the softphone. Removing a hook while shutdown is
     * running throws IllegalStateException, so deleteFinalizer checks this first.
     */
    private static volatile boolean shutdownInProgress = false;
    /**
     * Volatile, so get() can read it without LOCK. All writes happen under LOCK.
     */
    private static volatile PJSoftphone INSTANCE = null;

    /**
     * Guards instance replacement and state changes. It must be reentrant: restart calls stop and
     * start while holding it, and start calls itself.
     */
    private static final Lock LOCK = new ReentrantLock();
    private static final Logger LOG = Logger.getLogger(PJSoftphone.class);

    /**
     * Softphone state, with method to get it as an integer.
     */
    public static enum PJSoftphoneState {
        /**
         * stop compares value() numbers, so the values must stay in lifecycle order.
         */
        CREATED(0), STARTED(1), STOPPING(2), STOPPED(3);

        private final int value;

        PJSoftphoneState(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public static enum LogSuffix {
        CREATION_DATE {
            public String getPattern() {
                return "'.'yyyy-MM-dd";
            }

            public String getValue() {
                // Evaluated on each call: a dot, then the current local date as year-month-day.
                return new SimpleDateFormat(getPattern()).format(new Date());
            }
        };

        public abstract String getPattern();

        public abstract String getValue();
    }

    private PJNativeSoftphone softphone = null;
    private ScheduledFuture<?> logConfTask = null; 
    private volatile PJSoftphoneState state = null;

    private final String originalLogFileName;
    private final int splitEveryNumOfDays;
    private final DirCleaner cleaner;
    private final LogSuffix[] logSuffixes;

    private ScheduledExecutorService scheduler = null;

    /**
     * Constructs softphone object
     *
     * @param conf softphone conf
     * @param logConf log conf
     * @param mediaConf media conf
     * @param splitEveryNumOfDays configures log split
     * @param cleaner cleaner responsible for log file cleanup
     * @param logSufixes suffixes to be applied during log split
     *
     * @throws PJSoftphoneException
     */
    private PJSoftphone(SoftphoneConf conf, LogConf logConf, MediaConf mediaConf, int splitEveryNumOfDays,
            DirCleaner cleaner, LogSuffix... logSufixes)
            throws PJSoftphoneException {
        // Either no split (0), or a positive split together with a cleaner and suffixes. && binds
        // tighter than ||, so a negative value always fails.
        Preconditions.checkArgument(splitEveryNumOfDays == 0 || splitEveryNumOfDays > 0 && cleaner != null && logSufixes != null);

        this.splitEveryNumOfDays = splitEveryNumOfDays;
        this.cleaner = cleaner;
        this.originalLogFileName = logConf.getFileName();
        this.logSuffixes = logSufixes;
        initNativeSoftphone(conf, logConf, mediaConf);

        state = PJSoftphoneState.CREATED;

        // The hook is one static thread, and registering it twice throws IllegalArgumentException.
        // Removing it first keeps exactly one registration.
        deleteFinalizer();
        addFinalizer();
    }

    /**
     * Creates softphone.
     * 
     * @param softphoneConf
     * @param logConf
     * @param mediaConf
     * @param splitEveryNumOfDays
     * @param cleaner
     * @param logSufixes
     * @return SoftPhone object instance or null if current instance is not stopped
     * @throws PJSoftphoneException
     */
    private static PJSoftphone create(SoftphoneConf softphoneConf, LogConf logConf, MediaConf mediaConf,
    		 								int splitEveryNumOfDays, DirCleaner cleaner, LogSuffix... logSufixes) throws PJSoftphoneException {
    	LOCK.lock();
    	try {
    		if (INSTANCE == null) {
    			INSTANCE = new PJSoftphone(softphoneConf, logConf, mediaConf, splitEveryNumOfDays, cleaner, logSufixes);
    			return INSTANCE;
    		}
    		// Returns null while the current instance is CREATED, STARTED or STOPPING.
    		if (INSTANCE.state != PJSoftphoneState.STOPPED) {
    			return null;
    		}
    		INSTANCE = new PJSoftphone(softphoneConf, logConf, mediaConf, splitEveryNumOfDays, cleaner, logSufixes);
    		return INSTANCE;
    	} finally {
    		LOCK.unlock();
    	}
    }

    /**
     * Creates softphone working with system clock
     *
     * @param conf softphone conf
     * @param logConf log conf
     * @param mediaConf media conf
     * @param splitEveryNumOfDays configures log split
     * @param keepLogsForLastDays configures time span of keeping log files 
     * @param cleanDir directory which to be considered during log file cleanup 
     * @param cleanFileNamePattern pattern of log file names to be considered during log file cleanup
     *
     * @return softphone object
     *
     * @throws PJSoftphoneException
     */
    public static PJSoftphone create(SoftphoneConf conf, LogConf logConf, MediaConf mediaConf, 
    			 									int splitEveryNumOfDays, int keepLogsForLastDays, 
    			 									String cleanDir, String cleanFileNamePattern)
    			 									throws PJSoftphoneException {

    	// Math.abs turns negative counts positive. Math.abs(Integer.MIN_VALUE) stays negative, so
    	// the precondition rejects it.
    	return create(conf, logConf, mediaConf, Math.abs(splitEveryNumOfDays), 
    							DirCleaner.olderThan(cleanDir, cleanFileNamePattern, 
    												 Math.abs(keepLogsForLastDays)), LogSuffix.CREATION_DATE);
    }

   /**
     * Creates softphone working with system clock
     *
     * @param conf softphone conf
     * @param logConf log conf
     * @param mediaConf media conf
     * @param keepLogsForLastDays configures time span of keeping log files 
     * @param cleanDir directory which to be considered during log file cleanup 
     * @param cleanFileNamePattern pattern of log file names to be considered during log file cleanup
     *
     * @return softphone object
     *
     * @throws PJSoftphoneException
     */
    public static PJSoftphone create(SoftphoneConf conf, LogConf logConf, MediaConf mediaConf, 
    								 int keepLogsForLastDays, String cleanDir, String cleanFileNamePattern) 
    								 throws PJSoftphoneException {
    	// No log split; the cleaner still runs once at creation and then daily.
    	return create(conf, logConf, mediaConf, 0, 
    								  DirCleaner.olderThan(cleanDir, cleanFileNamePattern, 
    								  					   Math.abs(keepLogsForLastDays)));
    }

    /**
     * Creates softphone
     * 
     * @param conf
     * @param logConf
     * @param mediaConf
     * @return SoftPhone object instance or null if current instance is not stopped
     * @throws PJSoftphoneException
     */
    public static PJSoftphone create(SoftphoneConf conf, LogConf logConf, MediaConf mediaConf)
    								 throws PJSoftphoneException {
    	// No split and no cleaner, so no task is scheduled.
    	return create(conf, logConf, mediaConf, 0,  null);
    }

    /**
     * Gets softphone.
     * 
     * @return SoftPhone object instance or null if it never been created 
     */
    public static PJSoftphone get() {
    	// Unlocked read; it may return an instance that is already stopped.
    	return INSTANCE;
    }

    /**
     * Get codec manager
     *
     * @return codec manager
     */
    public CodecManager getCodecManager() {
        return softphone.getCodecManager();
    }

    /**
     * Get sound device audio manager
     *
     * @return sound device audio manager
     */
    public SoundDeviceManager getSoundDeviceManager() {
        return softphone.getSoundDeviceManager();
    }

    /**
     * Get account manager
     *
     * @return account manager
     */
    public AccountManager getAccountManager() {
        return softphone.getAccountManager();
    }

    /**
     * Get transport manager
     *
     * @return transport manager
     */
    public TransportManager getTransportManager() {
        return softphone.getTransportManager();
    }

    /**
     * Start softphone.
     *
     * @throws PJSoftphoneException
     */
    public void start() throws PJSoftphoneException {
        LOCK.lock();
        try {
        	// An instance replaced by a later create can no longer be started.
        	if (INSTANCE != this) {
        		throw new PJSoftphoneException("Trying to start no longer valid instance");
        	}
	        if (state == PJSoftphoneState.CREATED) {
	            softphone.start();
	        } else if (state == PJSoftphoneState.STOPPED){
	            // Rebuilds the native softphone from the confs of the destroyed one. The call then
	            // recurses once to take the CREATED branch, which works because LOCK is reentrant.
	            initNativeSoftphone(softphone.getSoftphoneConf(), softphone.getLogConf(), softphone.getMediaConf());
	            state = PJSoftphoneState.CREATED;
	            start();
	            return;
	        } else {
	            // nothing to do here, so return
	            return;
	        }
	        // Reached only if the native start returned normally; if it throws, the state stays
	        // CREATED.
	        state = PJSoftphoneState.STARTED;
        } finally {
        	LOCK.unlock();
        }
    }

    /**
     * Stop softphone.
     * Does nothing if the softphone is already stopping or stopped.
     *
     * @throws PJSoftphoneException
     */
    public void stop() throws PJSoftphoneException {
    	LOCK.lock();
    	// Captured so the finally block can restore it when destroy or the instance check throws.
    	PJSoftphoneState prevState = state;
    	boolean stopped = false;
    	try {
    		if (INSTANCE != this) {
    			throw new PJSoftphoneException("Trying to stop no longer valid instance");
    		}
    		// Only CREATED and STARTED are stopped; a second stop leaves the state untouched.
    		if (state.value() < PJSoftphoneState.STOPPING.value()) {
    			state = PJSoftphoneState.STOPPING;
    			destroyNativeSoftphone();
    			stopped = true;
    		} 
    	} finally {
    		// If destroy throws, the state reverts to its previous value so stop can be tried
    		// again.
    		if (stopped) {
    			state = PJSoftphoneState.STOPPED;
    		} else {
    			state = prevState;
    		}
    		LOCK.unlock();
    	}
    }

    /**
     * Restart softphone.
     *
     * @throws PJSoftphoneException
     */
    public void restart() throws PJSoftphoneException {
    	LOCK.lock();
    	try {
        	// Holding LOCK across both steps keeps create from replacing the instance between stop
        	// and start.
        	stop();
        	start();
    	} finally {
    		LOCK.unlock();
    	}
    }

    public PJSoftphoneState getState() {
        return state;
    }

    private void initNativeSoftphone(SoftphoneConf conf, final LogConf logConf, MediaConf mediaConf)
    			 					 throws PJSoftphoneException {
    	// a new scheduler for each run: stop shuts the previous one down
    	scheduler = Executors.newSingleThreadScheduledExecutor();
    	if (splitEveryNumOfDays != 0) {
    		FileUtility.normalizeFile(getLogSuffixPattern(), originalLogFileName);
            // create native softphone with same conf except the log file name
    		softphone = PJNativeSoftphone.create(conf, new PJLogConf(logConf.isMsgLogging(),
					    									         logConf.getLevel(),
					    									         logConf.getConsoleLevel(),
					    									         originalLogFileName + getLogSuffix(),
					    									         logConf.getFileFlag()), mediaConf);
			// Runs once at creation; later runs happen after each rotation.
			cleaner.clean();

			// split log file every given number of days, starting just after next midnight
			Calendar c = Calendar.getInstance();
			long now = c.getTimeInMillis();
			c.add(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// Integer division drops milliseconds, and the extra second lands the run just past
			// midnight, when the suffix already shows the new day. Example: at 23:00:00 the gap is
			// 3600 s, so the first run is at 00:00:01.
			long secondsUntilMidnight = 1 + ((c.getTimeInMillis() - now) / 1000);
			long secondsInDay = 24 * 60 * 60;
			// Example: a split of 2 days gives 172800 s between runs.
			long splitPeriodSec = secondsInDay * splitEveryNumOfDays;
			logConfTask = scheduler.scheduleAtFixedRate(new Runnable() {

				@Override
				public void run() {
					try {
					    // log rotation
					    String currentLogFileName = softphone.getLogConf().getFileName();
					    softphone.setLogConf(new PJLogConf(logConf.isMsgLogging(),
													       logConf.getLevel(),
													       logConf.getConsoleLevel(),
													       originalLogFileName + getLogSuffix(),
													       logConf.getFileFlag()));
		    			// The end of yesterday is stamped on the rotated file, so the cleaner ages
		    			// it by the day it covers.
		    			Calendar c = Calendar.getInstance();
		    			c.add(Calendar.DAY_OF_MONTH, -1);
		    			c.set(Calendar.HOUR_OF_DAY, 23);
		    			c.set(Calendar.MINUTE, 59);
		    			c.set(Calendar.SECOND, 58);
		    			c.set(Calendar.MILLISECOND, 997);

						// set the rotated file's modification time to the end of yesterday
						new File(currentLogFileName).setLastModified(c.getTimeInMillis());
						cleaner.clean();
						
					} catch (PJSoftphoneException e) {
						LOG.warn("Unexpected exception", e);
					} 
				}
			}, secondsUntilMidnight, splitPeriodSec, TimeUnit.SECONDS);
    		
    	} else {
    		softphone = PJNativeSoftphone.create(conf, logConf, mediaConf);
    		if (cleaner != null) {
    			long secondsInDay = 24 * 60 * 60;
    			// Initial delay 0: cleans at once, then every 86400 s.
    			logConfTask = scheduler.scheduleAtFixedRate(new Runnable() {

    				@Override
    				public void run() {
    					cleaner.clean();
    				}
    			}, 0, secondsInDay, TimeUnit.SECONDS);
    		}
    	}
    }

    /**
     * cancel(false) lets a rotation that is already running finish. The scheduler is shut down, so
     * its thread ends and no longer keeps the JVM alive; a later init makes a new one.
     */
    private void destroyNativeSoftphone() throws PJSoftphoneException {
    	if (logConfTask != null) {
    		logConfTask.cancel(false);
    		logConfTask = null;
    	}
    	scheduler.shutdown();
    	softphone.destroy();
    }

    private String getLogSuffix() {
    	StringBuilder builder = new StringBuilder();
    	for (LogSuffix logSuffix : logSuffixes) {
    		builder.append(logSuffix.getValue());
    	}
    	return builder.toString();
    }

    private String getLogSuffixPattern() {
    	StringBuilder builder = new StringBuilder();
    	for (LogSuffix logSuffix : logSuffixes) {
    		builder.append(logSuffix.getPattern());
    	}
    	return builder.toString();
    }

    /**
     * Failures are only logged; without the hook, nothing stops the softphone at JVM exit.
     */
    private static void addFinalizer() {
        try {
            Runtime.getRuntime().addShutdownHook(finalizer);
        } catch (IllegalArgumentException e) {
            LOG.warn("Unable to add shutdown hook", e);
        } catch (IllegalStateException e) {
            LOG.warn("Unable to add shutdown hook", e);
        } catch (SecurityException e) {
            LOG.warn("Unable to add shutdown hook", e);
        }
    }

    private static void deleteFinalizer() {
        try {
        	if (!shutdownInProgress) {
        		Runtime.getRuntime().removeShutdownHook(finalizer);
        	}
        } catch (Exception e) {
            LOG.warn("Unable to delete shutdown hook", e);
        }
    }

    /**
     * One hook shared by all instances; at exit it stops whichever instance get() returns then.
     */
    private static final Thread finalizer = new Thread(new Runnable() {
        public void run() {
            final PJSoftphone softphone = get();
            if(softphone != null){
                try {
                	// Set before stop, so no hook removal is attempted while shutdown is running.
                	shutdownInProgress = true;
                	softphone.stop();
                } catch (PJSoftphoneException e) {
                    LOG.error("Failed to stop softphone", e);
                }
            }
        }
    }, "Finalizer for " + PJSoftphone.class);
}
