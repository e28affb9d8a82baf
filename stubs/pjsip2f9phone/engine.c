/*
 * Stand-in for the native engine pjsip2f9phone (a PJSIP-based SIP and media engine that is not
 * in this repository). The engine's base: its lifecycle (PJNativeSoftphone), the engine thread
 * running libre's main loop, the log (a file, or log4j through JNI) and the JNI helpers.
 */
#include <pthread.h>
#include <semaphore.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>
#include "engine.h"

JavaVM *eng_jvm;
jobject eng_softphone_conf;
jobject eng_media_conf;
jobject eng_volume_dispatcher;
struct dnsc *eng_dnsc;
char *eng_outbound[ENG_MAX_OUTBOUND];
int eng_outbound_n;

static bool created;
static pthread_t thread;
static __thread bool on_engine;
static __thread int depth;
static __thread bool was_engine;  /* this thread's state before its eng_unlock */
static __thread int was_depth;
static int away;  /* the engine thread is in a Java callback with the lock let go (eng_unlock) */
static struct tmr tick;
static sem_t looping;

/* the log: a file, or the log4j logger when the LogConf is a Log4jLogConf */
static struct {
	pthread_mutex_t mutex;
	FILE *f;
	int level;
	int console;
	bool msg;
	jobject logger;   /* org.apache.log4j.Logger */
	jobject appender; /* its appender, closed on a switch */
	jobject levels[6]; /* org.apache.log4j.Level by our level */
} lg = {PTHREAD_MUTEX_INITIALIZER};


JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	eng_jvm = vm;
	if (libre_init())
		return JNI_ERR;
	return JNI_VERSION_1_8;
}


JNIEnv *eng_env(void)
{
	JNIEnv *env = NULL;

	if ((*eng_jvm)->GetEnv(eng_jvm, (void **)&env, JNI_VERSION_1_8) == JNI_EDETACHED)
		(*eng_jvm)->AttachCurrentThreadAsDaemon(eng_jvm, (void **)&env, NULL);
	return env;
}


bool eng_created(void)
{
	return created;
}


void eng_enter(void)
{
	if (!on_engine && depth++ == 0)
		re_thread_enter();
}


void eng_unlock(void)
{
	was_engine = on_engine;
	was_depth = depth;
	away += on_engine;
	on_engine = false;
	depth = 0;
	re_thread_leave();
}


void eng_relock(void)
{
	re_thread_enter();
	on_engine = was_engine;
	depth = was_depth;
	away -= on_engine;
}


bool eng_on_engine(void)
{
	return on_engine || away;
}


/* under the lock: waits until the engine thread is back from a callback that let go of the lock,
 * as it is inside libre's handlers there */
static void engine_wait(void)
{
	while (away) {
		eng_leave();
		sys_msleep(1);
		eng_enter();
	}
}


void eng_leave(void)
{
	if (!on_engine && --depth == 0)
		re_thread_leave();
}


void eng_throw(JNIEnv *env, const char *cls, const char *fmt, ...)
{
	char msg[512];
	va_list ap;
	jclass c;

	va_start(ap, fmt);
	re_vsnprintf(msg, sizeof(msg), fmt, ap);
	va_end(ap);
	if ((*env)->ExceptionCheck(env))
		return;
	c = (*env)->FindClass(env, cls);
	if (c)
		(*env)->ThrowNew(env, c, msg);
}


bool eng_catch(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return false;
	(*env)->ExceptionDescribe(env);
	(*env)->ExceptionClear(env);
	return true;
}


jobject eng_new(JNIEnv *env, const char *cls, const char *sig, ...)
{
	jclass c = (*env)->FindClass(env, cls);
	jmethodID m;
	jobject obj;
	va_list ap;

	if (!c)
		return NULL;
	m = (*env)->GetMethodID(env, c, "<init>", sig);
	if (!m)
		return NULL;
	va_start(ap, sig);
	obj = (*env)->NewObjectV(env, c, m, ap);
	va_end(ap);
	(*env)->DeleteLocalRef(env, c);
	return obj;
}


static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass c;
	jmethodID m;

	if (!obj || (*env)->ExceptionCheck(env))
		return NULL;
	c = (*env)->GetObjectClass(env, obj);
	m = (*env)->GetMethodID(env, c, name, sig);
	(*env)->DeleteLocalRef(env, c);
	return m;
}


void eng_call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	jmethodID m = method(env, obj, name, sig);
	va_list ap;

	if (!m)
		return;
	va_start(ap, sig);
	(*env)->CallVoidMethodV(env, obj, m, ap);
	va_end(ap);
}


jobject eng_call_obj(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	jmethodID m = method(env, obj, name, sig);
	jobject r;
	va_list ap;

	if (!m)
		return NULL;
	va_start(ap, sig);
	r = (*env)->CallObjectMethodV(env, obj, m, ap);
	va_end(ap);
	return r;
}


jint eng_call_int(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	jmethodID m = method(env, obj, name, sig);
	jint r;
	va_list ap;

	if (!m)
		return 0;
	va_start(ap, sig);
	r = (*env)->CallIntMethodV(env, obj, m, ap);
	va_end(ap);
	return r;
}


jboolean eng_call_bool(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	jmethodID m = method(env, obj, name, sig);
	jboolean r;
	va_list ap;

	if (!m)
		return JNI_FALSE;
	va_start(ap, sig);
	r = (*env)->CallBooleanMethodV(env, obj, m, ap);
	va_end(ap);
	return r;
}


char *eng_str(JNIEnv *env, jstring s)
{
	const char *c;
	char *copy;

	if (!s)
		return NULL;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	if (!c)
		return NULL;
	copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}


char *eng_get_str(JNIEnv *env, jobject obj, const char *getter)
{
	jstring s = eng_call_obj(env, obj, getter, "()Ljava/lang/String;");
	char *copy = eng_str(env, s);

	if (s)
		(*env)->DeleteLocalRef(env, s);
	return copy;
}


int eng_ordinal(JNIEnv *env, jobject e)
{
	if (!e)
		return -1;
	return eng_call_int(env, e, "ordinal", "()I");
}


jint eng_get_int_field(JNIEnv *env, jobject obj, const char *field)
{
	jclass c = (*env)->GetObjectClass(env, obj);
	jfieldID f = (*env)->GetFieldID(env, c, field, "I");

	(*env)->DeleteLocalRef(env, c);
	return f ? (*env)->GetIntField(env, obj, f) : 0;
}


/* the number of a LogConf getter's LogLevel */
static int log_level(JNIEnv *env, jobject conf, const char *getter)
{
	jobject l = eng_call_obj(env, conf, getter, "()L" PKG "LogConf$LogLevel;");
	int n = eng_call_int(env, l, "getLevel", "()I");

	(*env)->DeleteLocalRef(env, l);
	return n;
}


jobject eng_static_obj(JNIEnv *env, const char *cls, const char *name, const char *sig, ...)
{
	jclass c = (*env)->FindClass(env, cls);
	jmethodID m;
	jobject r = NULL;
	va_list ap;

	if (!c)
		return NULL;
	m = (*env)->GetStaticMethodID(env, c, name, sig);
	if (m) {
		va_start(ap, sig);
		r = (*env)->CallStaticObjectMethodV(env, c, m, ap);
		va_end(ap);
	}
	(*env)->DeleteLocalRef(env, c);
	return r;
}


static void log_close(JNIEnv *env)
{
	int i;

	if (lg.f)
		fclose(lg.f);
	lg.f = NULL;
	if (lg.appender) {
		eng_call_void(env, lg.logger, "removeAppender", "(Lorg/apache/log4j/Appender;)V",
			      lg.appender);
		eng_call_void(env, lg.appender, "close", "()V");
		(*env)->DeleteGlobalRef(env, lg.appender);
		(*env)->DeleteGlobalRef(env, lg.logger);
		for (i = 0; i < 6; i++)
			if (lg.levels[i])
				(*env)->DeleteGlobalRef(env, lg.levels[i]);
	}
	lg.appender = lg.logger = NULL;
	memset(lg.levels, 0, sizeof(lg.levels));
}


/*
 * Configures log4j from the Log4jLogConf's file and gives the engine's lines a logger whose
 * daily rolling file appender writes the log file, behind an AsyncAppender when asked.
 */
static int log4j_open(JNIEnv *env, jobject conf, bool append)
{
	static const char *names[6] = {"OFF", "ERROR", "WARN", "INFO", "DEBUG", "TRACE"};
	jobject type = eng_call_obj(env, conf, "getConfFileType",
				    "()L" PKG "Log4jLogConf$Log4jConfFileType;");
	jstring file = eng_call_obj(env, conf, "getLog4jConfFile", "()Ljava/lang/String;");
	jclass configurator = (*env)->FindClass(env, eng_call_int(env, type, "getValue", "()I") ?
						"org/apache/log4j/xml/DOMConfigurator" :
						"org/apache/log4j/PropertyConfigurator");
	jobject layout, app, logger;
	jmethodID configure;
	int i;

	if (!configurator)
		return EINVAL;
	configure = (*env)->GetStaticMethodID(env, configurator, "configure",
					      "(Ljava/lang/String;)V");
	if (configure)
		(*env)->CallStaticVoidMethod(env, configurator, configure, file);
	if ((*env)->ExceptionCheck(env))
		return EINVAL;

	layout = eng_new(env, "org/apache/log4j/PatternLayout", "(Ljava/lang/String;)V",
			 eng_call_obj(env, conf, "getLog4jConversionPattern", "()Ljava/lang/String;"));
	app = eng_new(env, "org/apache/log4j/DailyRollingFileAppender", "()V");
	eng_call_void(env, app, "setLayout", "(Lorg/apache/log4j/Layout;)V", layout);
	eng_call_void(env, app, "setFile", "(Ljava/lang/String;)V",
		      eng_call_obj(env, conf, "getFileName", "()Ljava/lang/String;"));
	eng_call_void(env, app, "setAppend", "(Z)V", append);
	eng_call_void(env, app, "setDatePattern", "(Ljava/lang/String;)V",
		      eng_call_obj(env, conf, "getLog4jDatePattern", "()Ljava/lang/String;"));
	eng_call_void(env, app, "activateOptions", "()V");
	if (eng_call_bool(env, conf, "useAsync", "()Z")) {
		jobject async = eng_new(env, "org/apache/log4j/AsyncAppender", "()V");
		eng_call_void(env, async, "addAppender", "(Lorg/apache/log4j/Appender;)V", app);
		app = async;
	}
	logger = eng_static_obj(env, "org/apache/log4j/Logger", "getLogger",
			    "(Ljava/lang/String;)Lorg/apache/log4j/Logger;",
			    (*env)->NewStringUTF(env, "pjsip2f9phone"));
	eng_call_void(env, logger, "addAppender", "(Lorg/apache/log4j/Appender;)V", app);
	eng_call_void(env, logger, "setAdditivity", "(Z)V", JNI_FALSE);
	for (i = 0; i < 6; i++) {
		jobject l = eng_static_obj(env, "org/apache/log4j/Level", "toLevel",
				       "(Ljava/lang/String;)Lorg/apache/log4j/Level;",
				       (*env)->NewStringUTF(env, names[i]));
		lg.levels[i] = l ? (*env)->NewGlobalRef(env, l) : NULL;
	}
	eng_call_void(env, logger, "setLevel", "(Lorg/apache/log4j/Level;)V", lg.levels[5]);
	if ((*env)->ExceptionCheck(env))
		return EINVAL;
	lg.logger = (*env)->NewGlobalRef(env, logger);
	lg.appender = (*env)->NewGlobalRef(env, app);
	return 0;
}


/* opens the log that the LogConf describes, in place of the one open now */
static void log_open(JNIEnv *env, jobject conf)
{
	jclass log4j = (*env)->FindClass(env, PKG "Log4jLogConf");
	jobject flag = eng_call_obj(env, conf, "getFileFlag", "()L" PKG "LogConf$FileFlag;");
	bool append = eng_call_int(env, flag, "getValue", "()I") == 0x1108;
	char *name = eng_get_str(env, conf, "getFileName");
	FILE *f = NULL;
	int err = 0;

	if ((*env)->ExceptionCheck(env))
		goto out;
	pthread_mutex_lock(&lg.mutex);
	log_close(env);
	lg.level = log_level(env, conf, "getLevel");
	lg.console = log_level(env, conf, "getConsoleLevel");
	lg.msg = eng_call_bool(env, conf, "isMsgLogging", "()Z");
	if ((*env)->IsInstanceOf(env, conf, log4j))
		err = log4j_open(env, conf, append);
	else if (!(f = fopen(name, append ? "a" : "w")))
		err = errno;
	lg.f = f;
	pthread_mutex_unlock(&lg.mutex);
	if (err)
		eng_throw(env, EXC_SOFTPHONE, "Cannot open log %s: %m", name, err);
 out:
	free(name);
}


void eng_log(int level, const char *fmt, ...)
{
	static const char *names[] = {"", "ERROR", "WARN ", "INFO ", "DEBUG", "TRACE"};
	char *msg = NULL, stamp[32];
	struct timeval tv;
	struct tm tm;
	va_list ap;

	if (level > lg.level && level > lg.console)
		return;
	va_start(ap, fmt);
	re_vsdprintf(&msg, fmt, ap);
	va_end(ap);
	if (!msg)
		return;
	gettimeofday(&tv, NULL);
	localtime_r(&tv.tv_sec, &tm);
	strftime(stamp, sizeof(stamp), "%H:%M:%S", &tm);

	pthread_mutex_lock(&lg.mutex);
	if (level <= lg.console) {
		printf("%s.%03d %s %s\n", stamp, (int)(tv.tv_usec / 1000), names[level], msg);
		fflush(stdout);
	}
	if (level <= lg.level && lg.f) {
		fprintf(lg.f, "%s.%03d %s %s\n", stamp, (int)(tv.tv_usec / 1000),
			names[level], msg);
		fflush(lg.f);
	}
	else if (level <= lg.level && lg.logger) {
		JNIEnv *env = eng_env();
		jstring s = (*env)->NewStringUTF(env, msg);
		eng_call_void(env, lg.logger, "log",
			      "(Lorg/apache/log4j/Priority;Ljava/lang/Object;)V",
			      lg.levels[level], s);
		(*env)->ExceptionClear(env);
		(*env)->DeleteLocalRef(env, s);
	}
	pthread_mutex_unlock(&lg.mutex);
	mem_deref(msg);
}


void eng_sip_trace(bool tx, enum sip_transp tp, const struct sa *src, const struct sa *dst,
		   const uint8_t *pkt, size_t len, void *arg)
{
	if (lg.msg)
		eng_log(lg.level, "%s %s message %J -> %J:\n%b", tx ? "TX" : "RX",
			sip_transp_name(tp), src, dst, pkt, len);
}


static void tick_handler(void *arg)
{
	/* the first tick tells create that the main loop runs, so that a re_cancel reaches it */
	if (arg)
		sem_post(&looping);
	/* bounds the main loop's wait, so that timers started from other threads run in time */
	tmr_start(&tick, 20, tick_handler, NULL);
}


static void *engine_main(void *arg)
{
	eng_env();
	on_engine = true;
	re_main(NULL);
	(*eng_jvm)->DetachCurrentThread(eng_jvm);
	return NULL;
}


JNIEXPORT void JNICALL Java_com_syratec_softphone_pj_PJNativeSoftphone_create_1pjsoftphone(
	JNIEnv *env, jclass cls, jobject logConf)
{
	int err;

	if (created) {
		eng_throw(env, EXC_SOFTPHONE, "Softphone already created");
		return;
	}
	log_open(env, logConf);
	if ((*env)->ExceptionCheck(env))
		return;
	tmr_init(&tick);
	tmr_start(&tick, 0, tick_handler, &looping);
	sem_init(&looping, 0, 0);
	err = pthread_create(&thread, NULL, engine_main, NULL);
	if (err) {
		tmr_cancel(&tick);
		eng_throw(env, EXC_SOFTPHONE, "Cannot start the engine thread: %m", err);
		return;
	}
	sem_wait(&looping);
	created = true;
	eng_log(LOG_INFO, "Softphone created");
}


JNIEXPORT void JNICALL Java_com_syratec_softphone_pj_PJNativeSoftphone_reconfigure_1pjlogging(
	JNIEnv *env, jclass cls, jobject logConf)
{
	log_open(env, logConf);
	eng_log(LOG_INFO, "Logging reconfigured");
}


/* the name of the enum a getter returns, or "null" */
static const char *enum_name(JNIEnv *env, jobject obj, const char *getter, const char *type,
			     char *buf, size_t size)
{
	char sig[128];
	jobject e;
	char *s;

	re_snprintf(sig, sizeof(sig), "()L%s;", type);
	e = eng_call_obj(env, obj, getter, sig);
	s = e ? eng_get_str(env, e, "name") : NULL;
	re_snprintf(buf, size, "%s", s ? s : "null");
	free(s);
	return buf;
}


static void set_dns(JNIEnv *env, jobjectArray servers)
{
	struct sa nsv[8];
	uint32_t i, n = 0;
	char domain[64];
	int err;

	for (i = 0; servers && i < (uint32_t)(*env)->GetArrayLength(env, servers) && n < 8; i++) {
		char *s = eng_str(env, (*env)->GetObjectArrayElement(env, servers, i));
		if (s && (!sa_decode(&nsv[n], s, strlen(s)) || !sa_set_str(&nsv[n], s, 53)))
			n++;
		else
			eng_log(LOG_WARNING, "Bad nameserver %s", s);
		free(s);
	}
	if (!n) {
		n = 8;
		if (dns_srv_get(domain, sizeof(domain), nsv, &n))
			n = 0;
	}
	err = dnsc_alloc(&eng_dnsc, NULL, nsv, n);
	if (err)
		eng_log(LOG_ERROR, "Cannot make the DNS client: %m", err);
}


JNIEXPORT void JNICALL Java_com_syratec_softphone_pj_PJNativeSoftphone_configure_1pjsoftphone(
	JNIEnv *env, jclass cls, jobject conf, jobject logConf, jobject media)
{
	jobjectArray proxies = eng_call_obj(env, conf, "getOutboundProxy", "()[Ljava/lang/String;");
	jobject disp = eng_call_obj(env, conf, "getVolumeChangeDispatcher",
				    "()L" PKG "VolumeHandlerDispatcher;");
	jobjectArray stun = eng_call_obj(env, conf, "getStunServers", "()[Ljava/lang/String;");
	char b[4][32];
	int i;

	if ((*env)->ExceptionCheck(env))
		return;
	eng_softphone_conf = (*env)->NewGlobalRef(env, conf);
	eng_media_conf = (*env)->NewGlobalRef(env, media);
	eng_volume_dispatcher = disp ? (*env)->NewGlobalRef(env, disp) : NULL;

	eng_enter();
	set_dns(env, eng_call_obj(env, conf, "getNameservers", "()[Ljava/lang/String;"));
	eng_leave();
	for (i = 0; proxies && i < (*env)->GetArrayLength(env, proxies); i++) {
		if (eng_outbound_n < ENG_MAX_OUTBOUND)
			eng_outbound[eng_outbound_n++] =
				eng_str(env, (*env)->GetObjectArrayElement(env, proxies, i));
	}

	/* what the stand-in does not act on is only logged */
	eng_log(LOG_INFO, "Not acted on by the stand-in: %d STUN server(s), STUN ignore failure %d,"
		" NAT type in SDP %s, 100rel %s, SRTP %s, secure signaling %s, threads %d",
		stun ? (*env)->GetArrayLength(env, stun) : 0,
		eng_call_bool(env, conf, "isStunIgnoreFailure", "()Z"),
		enum_name(env, conf, "getNatTypeInSDP", PKG "SoftphoneConf$NatType", b[0], 32),
		enum_name(env, conf, "getReq100Rel", PKG "SoftphoneConf$Req100Rel", b[1], 32),
		enum_name(env, conf, "getUseSRTP", "com/syratec/softphone/AccountConf$UseSrtp", b[2], 32),
		enum_name(env, conf, "getSrtpSecureSignaling", "com/syratec/softphone/AccountConf$SrtpSecureSignaling",
			  b[3], 32),
		eng_call_int(env, conf, "getThreadCnt", "()I"));
	eng_log(LOG_INFO, "Not acted on by the stand-in: quality %d, no VAD %d, EC tail %d options %d,"
		" sound clock rate %d, latencies rec %d play %d, jitter buffer %d/%d/%d/%d,"
		" media threads %d",
		eng_call_int(env, media, "getQuality", "()I"),
		eng_call_bool(env, media, "getNoVAD", "()Z"),
		eng_call_int(env, media, "getEcTailLen", "()I"),
		eng_call_int(env, media, "getEcOptions", "()I"),
		eng_call_int(env, media, "getSndClockRate", "()I"),
		eng_call_int(env, media, "getSndRecLatency", "()I"),
		eng_call_int(env, media, "getSndPlayLatency", "()I"),
		eng_call_int(env, media, "getJbInit", "()I"),
		eng_call_int(env, media, "getJbMinPre", "()I"),
		eng_call_int(env, media, "getJbMaxPre", "()I"),
		eng_call_int(env, media, "getJbMax", "()I"),
		eng_call_int(env, media, "getThreadCnt", "()I"));
}


JNIEXPORT void JNICALL Java_com_syratec_softphone_pj_PJNativeSoftphone_start_1pjsoftphone(
	JNIEnv *env, jclass cls)
{
	eng_enter();
	if (sound_start)
		sound_start();
	eng_leave();
	eng_log(LOG_INFO, "Softphone started");
}


JNIEXPORT void JNICALL Java_com_syratec_softphone_pj_PJNativeSoftphone_destroy_1pjsoftphone(
	JNIEnv *env, jclass cls)
{
	int i;

	if (!created)
		return;
	eng_log(LOG_INFO, "Softphone destroyed");
	eng_enter();
	engine_wait();
	if (codec_destroy)
		codec_destroy();
	if (sound_destroy)
		sound_destroy();
	if (call_destroy)
		call_destroy();
	engine_wait();
	if (account_destroy)
		account_destroy();
	if (transport_destroy)
		transport_destroy();
	eng_dnsc = mem_deref(eng_dnsc);
	tmr_cancel(&tick);
	re_cancel();
	/* while the lock is held, so that no part takes up its work again */
	created = false;
	eng_leave();
	pthread_join(thread, NULL);

	for (i = 0; i < eng_outbound_n; i++)
		free(eng_outbound[i]);
	eng_outbound_n = 0;
	if (eng_softphone_conf)
		(*env)->DeleteGlobalRef(env, eng_softphone_conf);
	if (eng_media_conf)
		(*env)->DeleteGlobalRef(env, eng_media_conf);
	if (eng_volume_dispatcher)
		(*env)->DeleteGlobalRef(env, eng_volume_dispatcher);
	eng_softphone_conf = eng_media_conf = eng_volume_dispatcher = NULL;
	pthread_mutex_lock(&lg.mutex);
	log_close(env);
	lg.level = lg.console = 0;
	pthread_mutex_unlock(&lg.mutex);
}
