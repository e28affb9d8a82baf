/*
 * Stand-in for the native engine pjsip2f9phone (a PJSIP-based SIP and media engine that is not
 * in this repository): its sound devices. There is no sound hardware here: the devices come from
 * a list file (or one stand-in input and output), the engine only holds their levels and
 * switches, and a WAV file "plays" as a timer that runs for the duration its header gives.
 */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include "engine.h"

/* the setting that names the device list file: system property, else environment variable */
#define DEV_PROP "pjsip2f9phone.devices"
#define DEV_ENV  "PJSIP2F9PHONE_DEVICES"

#define CLS_IN  PKG "PJInputSoundDevice"
#define CLS_OUT PKG "PJOutputSoundDevice"
#define EXC_INACTIVE PKG "PJSndDevInactiveException"
#define EXC_OUTDATED PKG "PJSndDevOutOfDateException"
#define SIG_IN  "Lcom/syratec/softphone/InputSoundDevice;"
#define SIG_OUT "Lcom/syratec/softphone/OutputSoundDevice;"

/* a device listed at some time since create; pos is its place in its direction's list, -1 when
 * it is no longer listed (out of date) */
struct sdev {
	struct le le;
	int id;
	bool out;
	char *name;
	char *driver;
	int pos;
	int oldpos;
	int level;
	bool muted;
	bool agc;
	bool aec;
};

/* a playing file */
struct play {
	struct le le;
	struct tmr tmr;
	jlong id;
	jobject obj;    /* its PJPlayId, global reference */
	bool loop;
	uint64_t dur;   /* ms */
};

static struct list devl;
static struct list playl;
static bool loaded;
static char *path;              /* the list file, NULL without the setting */
static struct stat fst;         /* its mtime and size when last read */
static struct tmr watch_tmr;
static int act_id[2] = {-1, -1};  /* indexed by out: the devices set_snd_devices made active */
static int ndev;
static jlong nplay;
static jobject dev_handler;     /* DeviceHandler, global reference */
static jobject def_handler;     /* DefaultDeviceHandler, global reference */


/* an exception a Java callback left on the engine thread is printed and cleared */
static void clear_exc(JNIEnv *env)
{
	if (eng_catch(env))
		eng_log(LOG_ERROR, "sound: a Java callback threw");
}


static void dev_destructor(void *arg)
{
	struct sdev *d = arg;

	list_unlink(&d->le);
	mem_deref(d->name);
	mem_deref(d->driver);
}


static struct sdev *dev_by_id(int id)
{
	struct le *le;

	LIST_FOREACH(&devl, le) {
		struct sdev *d = le->data;
		if (d->id == id)
			return d;
	}
	return NULL;
}


static struct sdev *dev_by_pos(bool out, int pos)
{
	struct le *le;

	LIST_FOREACH(&devl, le) {
		struct sdev *d = le->data;
		if (d->out == out && d->pos == pos)
			return d;
	}
	return NULL;
}


/* the active device of a direction: the one set_snd_devices chose while it is listed, else the
 * system default (the first listed) */
static struct sdev *dev_active(bool out)
{
	struct sdev *d = dev_by_id(act_id[out]);

	if (d && d->pos >= 0)
		return d;
	return dev_by_pos(out, 0);
}


/* lists a device at the next place of its direction, known or new */
static void dev_list(bool out, const char *name, const char *driver, int *n)
{
	struct sdev *d;
	struct le *le;

	LIST_FOREACH(&devl, le) {
		d = le->data;
		if (d->out == out && !strcmp(d->name, name) && !strcmp(d->driver, driver)) {
			if (d->pos < 0)
				d->pos = n[out]++;
			return;
		}
	}

	d = mem_zalloc(sizeof(*d), dev_destructor);
	if (!d)
		return;
	d->id = ndev++;
	d->out = out;
	d->level = 100;
	d->oldpos = -1;
	d->pos = n[out]++;
	if (str_dup(&d->name, name) || str_dup(&d->driver, driver)) {
		mem_deref(d);
		return;
	}
	list_append(&devl, &d->le, d);
}


static char *trim(char *s)
{
	char *e;

	while (*s == ' ' || *s == '\t')
		++s;
	e = s + strlen(s);
	while (e > s && strchr(" \t\r\n", e[-1]))
		--e;
	*e = '\0';
	return s;
}


/* (re)reads the device list: lines "in, name, driver" or "out, name, driver" */
static void dev_read(void)
{
	int n[2] = {0, 0};
	char line[512];
	struct le *le;
	FILE *f;

	LIST_FOREACH(&devl, le) {
		struct sdev *d = le->data;
		d->oldpos = d->pos;
		d->pos = -1;
	}

	if (!path) {
		dev_list(false, "Stand-in input", "stand-in", n);
		dev_list(true, "Stand-in output", "stand-in", n);
		return;
	}

	memset(&fst, 0, sizeof(fst));
	f = fopen(path, "r");
	if (!f) {
		eng_log(LOG_WARNING, "sound: cannot read the device list %s: %s",
			path, strerror(errno));
		return;
	}
	fstat(fileno(f), &fst);

	while (fgets(line, sizeof(line), f)) {
		char *dir = strtok(line, ",");
		char *name = strtok(NULL, ",");
		char *driver = strtok(NULL, "\n");

		if (!dir || !name || !driver)
			continue;
		dir = trim(dir);
		if (!strcmp(dir, "in") || !strcmp(dir, "out"))
			dev_list(!strcmp(dir, "out"), trim(name), trim(driver), n);
		else
			eng_log(LOG_WARNING, "sound: %s: no direction in or out: %s", path, dir);
	}
	fclose(f);
	eng_log(LOG_INFO, "sound: %d inputs and %d outputs listed in %s", n[0], n[1], path);
}


/* the name of the device list file from the setting, malloc'ed, or NULL */
static char *dev_setting(JNIEnv *env)
{
	jstring key = (*env)->NewStringUTF(env, DEV_PROP);
	jstring val = eng_static_obj(env, "java/lang/System", "getProperty",
				     "(Ljava/lang/String;)Ljava/lang/String;", key);
	char *s = eng_str(env, val);

	(*env)->DeleteLocalRef(env, val);
	(*env)->DeleteLocalRef(env, key);
	if (!s && getenv(DEV_ENV))
		s = strdup(getenv(DEV_ENV));
	return s;
}


/* the device list is read on first use after create */
static void sound_load(JNIEnv *env)
{
	if (loaded)
		return;
	loaded = true;
	path = dev_setting(env);
	dev_read();
}


/* takes libre's lock for a native call; false, with an exception, when there is no engine */
static bool sound_enter(JNIEnv *env)
{
	if (!eng_created()) {
		eng_throw(env, EXC_SOFTPHONE, "the softphone is not created");
		return false;
	}
	eng_enter();
	sound_load(env);
	return true;
}


/* a new PJInputSoundDevice or PJOutputSoundDevice for the device (NULL for none) */
static jobject dev_object(JNIEnv *env, const struct sdev *d)
{
	jstring name, driver;
	jobject obj;

	if (!d)
		return NULL;
	name = (*env)->NewStringUTF(env, d->name);
	driver = (*env)->NewStringUTF(env, d->driver);
	obj = eng_new(env, d->out ? CLS_OUT : CLS_IN, "(ILjava/lang/String;Ljava/lang/String;)V",
		      d->id, name, driver);
	(*env)->DeleteLocalRef(env, name);
	(*env)->DeleteLocalRef(env, driver);
	return obj;
}


static jobjectArray dev_array(JNIEnv *env, bool out)
{
	jobjectArray arr;
	struct le *le;
	jclass cls;
	int n = 0;

	if (!sound_enter(env))
		return NULL;
	LIST_FOREACH(&devl, le) {
		struct sdev *d = le->data;
		if (d->out == out && d->pos >= 0)
			++n;
	}
	cls = (*env)->FindClass(env, out ? CLS_OUT : CLS_IN);
	arr = cls ? (*env)->NewObjectArray(env, n, cls, NULL) : NULL;
	LIST_FOREACH(&devl, le) {
		struct sdev *d = le->data;
		jobject obj;
		if (!arr || d->out != out || d->pos < 0)
			continue;
		obj = dev_object(env, d);
		if (!obj)
			break;
		(*env)->SetObjectArrayElement(env, arr, d->pos, obj);
		(*env)->DeleteLocalRef(env, obj);
	}
	eng_leave();
	return arr;
}


static jobject dev_get(JNIEnv *env, bool out, bool active)
{
	jobject obj;

	if (!sound_enter(env))
		return NULL;
	obj = dev_object(env, active ? dev_active(out) : dev_by_pos(out, 0));
	eng_leave();
	return obj;
}


/* the listed device of a device object, else NULL with PJSndDevOutOfDateException */
static struct sdev *dev_listed(JNIEnv *env, jobject obj)
{
	struct sdev *d = dev_by_id(eng_get_int_field(env, obj, "id"));

	if (d && d->pos >= 0)
		return d;
	eng_throw(env, EXC_OUTDATED, "sound device %s [%s] is out of date",
		  d ? d->name : "?", d ? d->driver : "?");
	return NULL;
}


/* the active device of a device object, else NULL with an exception */
static struct sdev *dev_act(JNIEnv *env, jobject obj)
{
	struct sdev *d = dev_listed(env, obj);

	if (d && d != dev_active(d->out)) {
		eng_throw(env, EXC_INACTIVE, "sound device %s [%s] is not active",
			  d->name, d->driver);
		return NULL;
	}
	return d;
}


/* tells the VolumeHandlerDispatcher of a level or mute change (obj: the device, or NULL) */
static void volume_changed(JNIEnv *env, const struct sdev *d, jobject obj)
{
	jobject o = obj ? obj : dev_object(env, d);

	if (!o)
		return;
	eng_call_void(env, eng_volume_dispatcher, "onVolumeChanged",
		      d->out ? "(" SIG_OUT "IZ)V" : "(" SIG_IN "IZ)V", o, d->level, d->muted);
	if (!obj)
		(*env)->DeleteLocalRef(env, o);
}


/* the manager's levels: those of the active device of a direction */
static void mgr_set_level(JNIEnv *env, bool out, int level)
{
	struct sdev *d;

	if (!sound_enter(env))
		return;
	d = dev_active(out);
	if (d) {
		d->level = level;
		volume_changed(env, d, NULL);
	}
	else {
		eng_throw(env, EXC_SOFTPHONE, "no %s sound device", out ? "output" : "input");
	}
	eng_leave();
}


static jint mgr_get_level(JNIEnv *env, bool out)
{
	struct sdev *d;
	jint level = 0;

	if (!sound_enter(env))
		return 0;
	d = dev_active(out);
	if (d)
		level = d->level;
	else
		eng_throw(env, EXC_SOFTPHONE, "no %s sound device", out ? "output" : "input");
	eng_leave();
	return level;
}


static jboolean mgr_is_active(JNIEnv *env, jobject obj)
{
	struct sdev *d;
	jboolean active;

	if (!sound_enter(env))
		return false;
	d = dev_listed(env, obj);
	active = d && d == dev_active(d->out);
	eng_leave();
	return active;
}


static void set_handler(JNIEnv *env, jobject *ref, jobject h)
{
	if (!sound_enter(env))
		return;
	if (*ref)
		(*env)->DeleteGlobalRef(env, *ref);
	*ref = h ? (*env)->NewGlobalRef(env, h) : NULL;
	eng_leave();
}


/* the per-device calls, on the active device only */
enum { DEV_LEVEL, DEV_MUTE, DEV_AGC, DEV_AEC };

static void dev_set(JNIEnv *env, jobject obj, int what, int val)
{
	struct sdev *d;

	if (!sound_enter(env))
		return;
	d = dev_act(env, obj);
	if (d) {
		switch (what) {

		case DEV_LEVEL: d->level = val; break;
		case DEV_MUTE:  d->muted = val; break;
		case DEV_AGC:   d->agc = val;   break;
		case DEV_AEC:   d->aec = val;   break;
		}
		eng_log(LOG_DEBUG, "sound: %s [%s]: level %d%s%s%s", d->name, d->driver,
			d->level, d->muted ? ", muted" : "", d->agc ? ", agc" : "",
			d->aec ? ", aec" : "");
		if (what == DEV_LEVEL || what == DEV_MUTE)
			volume_changed(env, d, obj);
	}
	eng_leave();
}


static jint dev_value(JNIEnv *env, jobject obj, int what)
{
	struct sdev *d;
	jint val = 0;

	if (!sound_enter(env))
		return 0;
	d = dev_act(env, obj);
	if (d)
		val = what == DEV_LEVEL ? d->level : d->muted;
	eng_leave();
	return val;
}


static void dev_set_volume_handler(JNIEnv *env, jobject obj, jobject h)
{
	struct sdev *d;

	if (!sound_enter(env))
		return;
	d = dev_listed(env, obj);
	if (d)
		eng_call_void(env, eng_volume_dispatcher, "registerHandler",
			      d->out ? "(" SIG_OUT "Lcom/syratec/softphone/SoundDeviceVolumeHandler;)V"
			      : "(" SIG_IN "Lcom/syratec/softphone/SoundDeviceVolumeHandler;)V", obj, h);
	eng_leave();
}


/* looks at the list file's mtime and size once a second; tells the handlers of changes */
static void watch_h(void *arg)
{
	struct sdev *def[2] = {NULL, NULL};
	JNIEnv *env = eng_env();
	jobject dh, fh, obj[2];
	bool changed = false;
	struct stat st;
	struct le *le;
	int i;

	tmr_start(&watch_tmr, 1000, watch_h, NULL);

	if (stat(path, &st))
		memset(&st, 0, sizeof(st));
	if (st.st_mtim.tv_sec == fst.st_mtim.tv_sec && st.st_mtim.tv_nsec == fst.st_mtim.tv_nsec
	    && st.st_size == fst.st_size)
		return;

	dev_read();
	LIST_FOREACH(&devl, le) {
		struct sdev *d = le->data;
		if (d->pos != d->oldpos)
			changed = true;
		if (d->pos == 0 && d->oldpos != 0)
			def[d->out] = d;
	}

	/* the handlers and devices are held by local references while the lock is let go: a handler
	 * may wait for a Java lock that a thread holds while it waits for libre's */
	dh = changed ? (*env)->NewLocalRef(env, dev_handler) : NULL;
	fh = (*env)->NewLocalRef(env, def_handler);
	for (i = 0; i < 2; i++)
		obj[i] = fh ? dev_object(env, def[i]) : NULL;
	eng_unlock();
	if (dh) {
		eng_call_void(env, dh, "onDevicesChanged", "()V");
		clear_exc(env);
	}
	for (i = 0; i < 2; i++) {
		if (!obj[i])
			continue;
		eng_call_void(env, fh, i ? "onSystemDefaultOutputChanged" :
			      "onSystemDefaultInputChanged", i ? "(" SIG_OUT ")V" : "(" SIG_IN ")V",
			      obj[i]);
		clear_exc(env);
		(*env)->DeleteLocalRef(env, obj[i]);
	}
	eng_relock();
	(*env)->DeleteLocalRef(env, dh);
	(*env)->DeleteLocalRef(env, fh);
}


static void play_destructor(void *arg)
{
	struct play *p = arg;
	JNIEnv *env = eng_env();

	tmr_cancel(&p->tmr);
	list_unlink(&p->le);
	if (p->obj)
		(*env)->DeleteGlobalRef(env, p->obj);
}


static void play_set_id(JNIEnv *env, jobject obj, jlong id)
{
	jclass cls = (*env)->GetObjectClass(env, obj);

	(*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, "nativePlayId", "J"), id);
	(*env)->DeleteLocalRef(env, cls);
}


/* ends a playback: its PJPlayId's native id is cleared and it is told, once */
static void play_stop(JNIEnv *env, struct play *p)
{
	eng_log(LOG_INFO, "sound: playback %lld stops", (long long)p->id);
	list_unlink(&p->le);
	tmr_cancel(&p->tmr);
	play_set_id(env, p->obj, 0);
	eng_call_void(env, p->obj, "onPlayStop", "()V");
	mem_deref(p);
}


/* the end of the file: LOOP plays it again, NO_LOOP stops */
static void eof_h(void *arg)
{
	struct play *p = arg;
	JNIEnv *env = eng_env();

	if (p->loop)
		tmr_start(&p->tmr, p->dur, eof_h, p);
	eng_call_void(env, p->obj, "onEndOfFile", "()V");
	clear_exc(env);
	if (!p->loop) {
		play_stop(env, p);
		clear_exc(env);
	}
}


static uint32_t le32(const uint8_t *b)
{
	return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t)b[3] << 24;
}


/* the duration in ms that a WAV file's header gives: RIFF, WAVE, fmt (its byte rate), data */
static int wav_duration(const char *file, uint64_t *ms)
{
	uint32_t rate = 0;
	uint8_t b[16];
	int err = EBADMSG;
	FILE *f;

	f = fopen(file, "rb");
	if (!f)
		return errno;

	if (fread(b, 1, 12, f) != 12 || memcmp(b, "RIFF", 4) || memcmp(b + 8, "WAVE", 4))
		goto out;

	while (fread(b, 1, 8, f) == 8) {
		uint32_t size = le32(b + 4);

		if (!memcmp(b, "fmt ", 4)) {
			if (size < 16 || fread(b, 1, 16, f) != 16)
				break;
			rate = le32(b + 8);
			size -= 16;
		}
		else if (!memcmp(b, "data", 4)) {
			if (rate) {
				*ms = (uint64_t)size * 1000 / rate;
				err = 0;
			}
			break;
		}
		if (fseek(f, size + (size & 1), SEEK_CUR))
			break;
	}

 out:
	fclose(f);
	return err;
}


void sound_start(void)
{
	sound_load(eng_env());
	if (path)
		tmr_start(&watch_tmr, 1000, watch_h, NULL);
}


void sound_destroy(void)
{
	JNIEnv *env = eng_env();

	tmr_cancel(&watch_tmr);
	while (!list_isempty(&playl)) {
		play_stop(env, list_head(&playl)->data);
		clear_exc(env);
	}
	list_flush(&devl);
	if (dev_handler)
		(*env)->DeleteGlobalRef(env, dev_handler);
	if (def_handler)
		(*env)->DeleteGlobalRef(env, def_handler);
	dev_handler = def_handler = NULL;
	free(path);
	path = NULL;
	memset(&fst, 0, sizeof(fst));
	loaded = false;
	act_id[0] = act_id[1] = -1;
	ndev = 0;
	nplay = 0;
}


/* PJSoundDeviceManager */

JNIEXPORT jobjectArray JNICALL
Java_com_syratec_softphone_pj_PJSoundDeviceManager_get_1input_1devices(JNIEnv *env, jobject self)
{
	return dev_array(env, false);
}


JNIEXPORT jobjectArray JNICALL
Java_com_syratec_softphone_pj_PJSoundDeviceManager_get_1output_1devices(JNIEnv *env, jobject self)
{
	return dev_array(env, true);
}


JNIEXPORT jobject JNICALL
Java_com_syratec_softphone_pj_PJSoundDeviceManager_get_1default_1in_1device(JNIEnv *env,
									 jobject self)
{
	return dev_get(env, false, false);
}


JNIEXPORT jobject JNICALL
Java_com_syratec_softphone_pj_PJSoundDeviceManager_get_1default_1out_1device(JNIEnv *env,
									  jobject self)
{
	return dev_get(env, true, false);
}


JNIEXPORT jobject JNICALL
Java_com_syratec_softphone_pj_PJSoundDeviceManager_get_1active_1in_1device(JNIEnv *env,
									jobject self)
{
	return dev_get(env, false, true);
}


JNIEXPORT jobject JNICALL
Java_com_syratec_softphone_pj_PJSoundDeviceManager_get_1active_1out_1device(JNIEnv *env,
									 jobject self)
{
	return dev_get(env, true, true);
}


JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJSoundDeviceManager_set_1output_1level(JNIEnv *env, jobject self,
								    jint percent)
{
	mgr_set_level(env, true, percent);
}


JNIEXPORT jint JNICALL
Java_com_syratec_softphone_pj_PJSoundDeviceManager_get_1output_1level(JNIEnv *env, jobject self)
{
	return mgr_get_level(env, true);
}


JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJSoundDeviceManager_set_1input_1level(JNIEnv *env, jobject self,
								   jint percent)
{
	mgr_set_level(env, false, percent);
}


JNIEXPORT jint JNICALL
Java_com_syratec_softphone_pj_PJSoundDeviceManager_get_1input_1level(JNIEnv *env, jobject self)
{
	return mgr_get_level(env, false);
}


JNIEXPORT jboolean JNICALL
Java_com_syratec_softphone_pj_PJSoundDeviceManager_is_1active_1input(JNIEnv *env, jobject self,
								   jobject device)
{
	return mgr_is_active(env, device);
}


JNIEXPORT jboolean JNICALL
Java_com_syratec_softphone_pj_PJSoundDeviceManager_is_1active_1output(JNIEnv *env, jobject self,
								    jobject device)
{
	return mgr_is_active(env, device);
}


JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJSoundDeviceManager_set_1snd_1devices(JNIEnv *env, jobject self,
								   jobject in, jobject out)
{
	struct sdev *din, *dout;

	if (!sound_enter(env))
		return;
	din = dev_listed(env, in);
	dout = din ? dev_listed(env, out) : NULL;
	if (dout) {
		act_id[0] = din->id;
		act_id[1] = dout->id;
		eng_log(LOG_INFO, "sound: active devices: %s [%s], %s [%s]",
			din->name, din->driver, dout->name, dout->driver);
	}
	eng_leave();
}


JNIEXPORT jobject JNICALL
Java_com_syratec_softphone_pj_PJSoundDeviceManager_play_1file(JNIEnv *env, jobject self,
							      jobject device, jobject handler,
							      jstring jfile, jobject option,
							      jobject type)
{
	char *file = eng_str(env, jfile);
	struct play *p;
	struct sdev *d;
	jobject obj = NULL;
	uint64_t dur = 0;
	int err;

	if (!sound_enter(env)) {
		free(file);
		return NULL;
	}
	d = dev_listed(env, device);
	if (!d)
		goto out;

	err = wav_duration(file, &dur);
	if (err == EBADMSG) {
		eng_throw(env, EXC_SOFTPHONE, "%s is not a WAV file", file);
		goto out;
	}
	else if (err) {
		eng_throw(env, EXC_SOFTPHONE, "cannot open %s: %s", file, strerror(err));
		goto out;
	}

	p = mem_zalloc(sizeof(*p), play_destructor);
	if (!p) {
		eng_throw(env, EXC_SOFTPHONE, "out of memory");
		goto out;
	}
	p->id = ++nplay;
	p->loop = eng_ordinal(env, option) == 0;
	p->dur = dur;
	obj = eng_new(env, PKG "PJPlayId", "(JLcom/syratec/softphone/PlayHandler;)V",
		      p->id, handler);
	if (!obj) {
		mem_deref(p);
		goto out;
	}
	p->obj = (*env)->NewGlobalRef(env, obj);
	list_append(&playl, &p->le, p);
	tmr_start(&p->tmr, dur, eof_h, p);
	eng_log(LOG_INFO, "sound: playback %lld: %s (%llu ms%s) on %s [%s]", (long long)p->id,
		file, (unsigned long long)dur, p->loop ? ", loop" : "", d->name, d->driver);

 out:
	eng_leave();
	free(file);
	return obj;
}


JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJSoundDeviceManager_set_1device_1handler(JNIEnv *env, jobject self,
								      jobject h)
{
	set_handler(env, &dev_handler, h);
}


JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJSoundDeviceManager_set_1default_1device_1handler(JNIEnv *env,
									       jobject self,
									       jobject h)
{
	set_handler(env, &def_handler, h);
}


/* PJInputSoundDevice */

JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJInputSoundDevice_set_1aec(JNIEnv *env, jobject obj, jboolean on)
{
	dev_set(env, obj, DEV_AEC, on);
}


JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJInputSoundDevice_set_1agc(JNIEnv *env, jobject obj, jboolean on)
{
	dev_set(env, obj, DEV_AGC, on);
}


JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJInputSoundDevice_set_1level(JNIEnv *env, jobject obj,
							    jint percent)
{
	dev_set(env, obj, DEV_LEVEL, percent);
}


JNIEXPORT jint JNICALL
Java_com_syratec_softphone_pj_PJInputSoundDevice_get_1level(JNIEnv *env, jobject obj)
{
	return dev_value(env, obj, DEV_LEVEL);
}


JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJInputSoundDevice_set_1mute(JNIEnv *env, jobject obj,
							   jboolean mute)
{
	dev_set(env, obj, DEV_MUTE, mute);
}


JNIEXPORT jboolean JNICALL
Java_com_syratec_softphone_pj_PJInputSoundDevice_is_1muted(JNIEnv *env, jobject obj)
{
	return dev_value(env, obj, DEV_MUTE);
}


JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJInputSoundDevice_set_1volume_1handler(JNIEnv *env, jobject obj,
								    jobject h)
{
	dev_set_volume_handler(env, obj, h);
}


/* PJOutputSoundDevice */

JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJOutputSoundDevice_set_1level(JNIEnv *env, jobject obj,
							     jint percent)
{
	dev_set(env, obj, DEV_LEVEL, percent);
}


JNIEXPORT jint JNICALL
Java_com_syratec_softphone_pj_PJOutputSoundDevice_get_1level(JNIEnv *env, jobject obj)
{
	return dev_value(env, obj, DEV_LEVEL);
}


JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJOutputSoundDevice_set_1mute(JNIEnv *env, jobject obj,
							    jboolean mute)
{
	dev_set(env, obj, DEV_MUTE, mute);
}


JNIEXPORT jboolean JNICALL
Java_com_syratec_softphone_pj_PJOutputSoundDevice_is_1muted(JNIEnv *env, jobject obj)
{
	return dev_value(env, obj, DEV_MUTE);
}


JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJOutputSoundDevice_set_1volume_1handler(JNIEnv *env, jobject obj,
								     jobject h)
{
	dev_set_volume_handler(env, obj, h);
}


/* PJPlayId */

JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJPlayId_stop_1playing(JNIEnv *env, jobject obj)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jlong id = (*env)->GetLongField(env, obj,
					(*env)->GetFieldID(env, cls, "nativePlayId", "J"));
	struct le *le;

	(*env)->DeleteLocalRef(env, cls);
	if (!id || !sound_enter(env))
		return;
	LIST_FOREACH(&playl, le) {
		struct play *p = le->data;
		if (p->id == id)
			break;
	}
	if (le)
		play_stop(env, le->data);
	else
		play_set_id(env, obj, 0);
	eng_leave();
}
