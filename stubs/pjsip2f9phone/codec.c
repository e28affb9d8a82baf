/*
 * Stand-in for the native engine pjsip2f9phone: its codec table, the codecs a call's SDP answer
 * may carry, each with a priority from 0 to 255 (0 disables). Listed by priority, highest first.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"


#define CODEC_PRIO_DEFAULT 128

static const struct {
	const char *name;  /* PJCodec's long name */
	const char *enc;   /* SDP encoding name */
	uint32_t srate;
	int prio;          /* the default */
} codecs[] = {
	{"PCMU/8000/1",  "PCMU", 8000,  CODEC_PRIO_DEFAULT + 2},
	{"PCMA/8000/1",  "PCMA", 8000,  CODEC_PRIO_DEFAULT + 1},
	{"G722/16000/1", "G722", 16000, CODEC_PRIO_DEFAULT},
};

#define CODEC_COUNT (sizeof(codecs) / sizeof(codecs[0]))


/* the priorities of this engine; the Java threads set them while the engine thread reads */
static int prio[CODEC_COUNT];
static bool prio_set;
static pthread_mutex_t prio_lock = PTHREAD_MUTEX_INITIALIZER;

/* call with prio_lock held: the defaults, on first use after load or destroy */
static void prio_init(void)
{
	size_t i;

	if (prio_set)
		return;

	for (i = 0; i < CODEC_COUNT; i++)
		prio[i] = codecs[i].prio;
	prio_set = true;
}


void codec_destroy(void)
{
	pthread_mutex_lock(&prio_lock);
	prio_set = false;
	pthread_mutex_unlock(&prio_lock);
}


int codec_priority(const char *name, uint32_t srate)
{
	int p = -1;
	size_t i;

	pthread_mutex_lock(&prio_lock);
	prio_init();
	for (i = 0; i < CODEC_COUNT; i++) {
		if (srate == codecs[i].srate && !str_casecmp(name, codecs[i].enc)) {
			p = prio[i];
			break;
		}
	}
	pthread_mutex_unlock(&prio_lock);

	return p;
}


JNIEXPORT jobjectArray JNICALL Java_com_syratec_softphone_pj_PJCodecManager_get_1codecs(
	JNIEnv *env, jclass cls)
{
	size_t order[CODEC_COUNT], i, j, k;
	jobjectArray arr;
	jclass codec_cls;

	/* by priority, the table's order among equals */
	pthread_mutex_lock(&prio_lock);
	prio_init();
	for (i = 0; i < CODEC_COUNT; i++) {
		for (j = i; j > 0 && prio[order[j - 1]] < prio[i]; j--)
			order[j] = order[j - 1];
		order[j] = i;
	}
	pthread_mutex_unlock(&prio_lock);

	codec_cls = (*env)->FindClass(env, PKG "PJCodec");
	if (!codec_cls)
		return NULL;
	arr = (*env)->NewObjectArray(env, CODEC_COUNT, codec_cls, NULL);
	if (!arr)
		return NULL;

	for (k = 0; k < CODEC_COUNT; k++) {
		jstring name = (*env)->NewStringUTF(env, codecs[order[k]].name);
		jobject codec;

		if (!name)
			return NULL;
		codec = eng_new(env, PKG "PJCodec", "(Ljava/lang/String;)V", name);
		if (!codec)
			return NULL;
		(*env)->SetObjectArrayElement(env, arr, k, codec);
		(*env)->DeleteLocalRef(env, codec);
		(*env)->DeleteLocalRef(env, name);
	}

	return arr;
}


JNIEXPORT void JNICALL Java_com_syratec_softphone_pj_PJCodecManager_set_1priority(
	JNIEnv *env, jclass cls, jint priority)
{
	size_t i;

	pthread_mutex_lock(&prio_lock);
	prio_init();
	for (i = 0; i < CODEC_COUNT; i++)
		prio[i] = priority;
	pthread_mutex_unlock(&prio_lock);
}


JNIEXPORT void JNICALL Java_com_syratec_softphone_pj_PJCodec_set_1priority(
	JNIEnv *env, jobject obj, jint priority)
{
	char *name = eng_get_str(env, obj, "getName");
	size_t i;

	if (!name)
		return;

	pthread_mutex_lock(&prio_lock);
	prio_init();
	for (i = 0; i < CODEC_COUNT; i++) {
		if (!strcmp(name, codecs[i].name))
			prio[i] = priority;
	}
	pthread_mutex_unlock(&prio_lock);

	free(name);
}
