/*
 * Stand-in for the native engine pjsip2f9phone (a PJSIP-based SIP and media engine that is not
 * in this repository). Shared declarations of its parts: the engine thread and its libre lock, the
 * log, the JNI helpers and the confs kept from configure_pjsoftphone. SIP and RTP are libre's.
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>
#include <stdarg.h>
#include <stdbool.h>
#include <re.h>

#define PKG "com/syratec/softphone/pj/"
#define EXC_SOFTPHONE PKG "PJSoftphoneException"

/* log levels, as LogConf.LogLevel numbers them */
enum { LOG_ERROR = 1, LOG_WARNING, LOG_INFO, LOG_DEBUG, LOG_TRACE };

/* the JVM, kept by JNI_OnLoad */
extern JavaVM *eng_jvm;

/* global references from configure_pjsoftphone; NULL before it and after destroy */
extern jobject eng_softphone_conf;   /* SoftphoneConf */
extern jobject eng_media_conf;       /* MediaConf */
extern jobject eng_volume_dispatcher; /* SoftphoneConf.getVolumeChangeDispatcher(), or NULL */

/* from configure_pjsoftphone: the DNS client on the conf's nameservers (else the system's), and
 * the conf's outbound proxies, the route set of the requests the engine starts */
#define ENG_MAX_OUTBOUND 8
extern struct dnsc *eng_dnsc;
extern char *eng_outbound[ENG_MAX_OUTBOUND];
extern int eng_outbound_n;

/* the JNIEnv of the calling thread, which is attached to the JVM as a daemon when it was not */
JNIEnv *eng_env(void);

/* true between create_pjsoftphone and destroy_pjsoftphone */
bool eng_created(void);

/*
 * Takes libre's lock for a thread other than the engine thread (re_thread_enter); on the engine
 * thread, which holds it already while it runs handlers and Java callbacks, both do nothing.
 */
void eng_enter(void);
void eng_leave(void);
/* around a Java callback made with libre's lock held (on the engine thread, or under eng_enter):
 * eng_unlock lets other threads take the lock (one of them may hold a Java lock that the callback
 * waits for), eng_relock takes it back */
void eng_unlock(void);
void eng_relock(void);
/* true on the engine thread, where libre's handlers (and the Java callbacks they make) run, and
 * on any thread while the engine thread is in such a callback with the lock let go */
bool eng_on_engine(void);

/* a line to the engine log at the level (LOG_ERROR .. LOG_TRACE), with re_printf's formats */
void eng_log(int level, const char *fmt, ...);

/* sip_trace_h: set it with sip_set_trace_handler; it logs each SIP message when msg logging is on */
void eng_sip_trace(bool tx, enum sip_transp tp, const struct sa *src, const struct sa *dst,
		   const uint8_t *pkt, size_t len, void *arg);

/* throws a new exception of the class (a JNI class name) with a formatted message */
void eng_throw(JNIEnv *env, const char *cls, const char *fmt, ...);

/* prints and clears an exception that a Java callback left; true when there was one */
bool eng_catch(JNIEnv *env);

/* Java helpers; each returns 0 / NULL with a pending exception on failure */
jobject eng_new(JNIEnv *env, const char *cls, const char *sig, ...);  /* any constructor, private too */
jobject eng_static_obj(JNIEnv *env, const char *cls, const char *name, const char *sig, ...);
jobject eng_call_obj(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
jint eng_call_int(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
jboolean eng_call_bool(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
void eng_call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
/* a malloc'ed copy of a Java string (NULL for null); free() it */
char *eng_str(JNIEnv *env, jstring s);
/* a malloc'ed copy of the String an object's getter returns (NULL for null) */
char *eng_get_str(JNIEnv *env, jobject obj, const char *getter);
/* the ordinal of an enum constant, -1 for null */
int eng_ordinal(JNIEnv *env, jobject e);
/* an int field of the object, private too: the ids the Java objects carry ("id") */
jint eng_get_int_field(JNIEnv *env, jobject obj, const char *field);

/*
 * Each part frees what it holds when the engine is destroyed; destroy_pjsoftphone calls these
 * with libre's lock held (eng_enter), before the engine thread stops. Weak, so a part that is not linked is skipped.
 */
void codec_destroy(void) __attribute__((weak));
void sound_destroy(void) __attribute__((weak));
void call_destroy(void) __attribute__((weak));
void account_destroy(void) __attribute__((weak));
void transport_destroy(void) __attribute__((weak));
/* called by start_pjsoftphone, with libre's lock held */
void sound_start(void) __attribute__((weak));

/* codec.c: the priority (0 disables) of the codec of that name and rate, -1 when not in the table */
int codec_priority(const char *name, uint32_t srate);

#endif
