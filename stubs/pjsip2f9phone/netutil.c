/*
 * Stand-in for the native engine pjsip2f9phone: PJNetUtility's network helpers, answered with
 * real sockets of the machine.
 */
#include <errno.h>
#include <netdb.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "engine.h"


/* IPVersion: IPv4, IPv6; SocketType: STREAM, DATAGRAM */
static int version_af(JNIEnv *env, jobject version)
{
	return eng_ordinal(env, version) == 1 ? AF_INET6 : AF_INET;
}


static int socket_type(JNIEnv *env, jobject type)
{
	return eng_ordinal(env, type) == 0 ? SOCK_STREAM : SOCK_DGRAM;
}


/* 0 when a socket of that family and type binds the port on every address, else an errno */
static int port_bind(int af, int type, uint16_t port)
{
	struct sa sa;
	int fd, err = 0;

	fd = socket(af, type, 0);
	if (fd < 0)
		return errno;

	/* a listener binds over connections left in TIME_WAIT */
	if (type == SOCK_STREAM)
		(void)net_sockopt_reuse_set(fd, true);

	sa_init(&sa, af);
	sa_set_port(&sa, port);
	if (bind(fd, &sa.u.sa, sa.len) < 0)
		err = errno;

	(void)close(fd);
	return err;
}


JNIEXPORT jint JNICALL Java_com_syratec_softphone_pj_PJNetUtility_get_1available_1port(
	JNIEnv *env, jclass cls, jobject version, jobject type, jintArray ports)
{
	int af = version_af(env, version), st = socket_type(env, type);
	jsize i, n = (*env)->GetArrayLength(env, ports);
	jint *p = (*env)->GetIntArrayElements(env, ports, NULL);
	jint port = -1;

	for (i = 0; i < n; i++) {
		if (p[i] >= 0 && p[i] <= 65535 && !port_bind(af, st, p[i])) {
			port = p[i];
			break;
		}
	}
	(*env)->ReleaseIntArrayElements(env, ports, p, JNI_ABORT);

	if (port < 0)
		eng_throw(env, EXC_SOFTPHONE, "none of %d ports can be bound", n);
	return port;
}


JNIEXPORT jboolean JNICALL Java_com_syratec_softphone_pj_PJNetUtility_check_1port(
	JNIEnv *env, jclass cls, jobject version, jobject type, jint port)
{
	if (port < 0 || port > 65535)
		return JNI_FALSE;

	return port_bind(version_af(env, version), socket_type(env, type), port) ?
		JNI_FALSE : JNI_TRUE;
}


/* connects a UDP socket to the destination, which picks the route's source address; nothing is sent */
static int src_addr(char *buf, int size, const struct sa *dst)
{
	struct sa src;
	int fd, err = 0;

	fd = socket(sa_af(dst), SOCK_DGRAM, 0);
	if (fd < 0)
		return errno;

	sa_init(&src, sa_af(dst));
	if (connect(fd, &dst->u.sa, dst->len) < 0 ||
	    getsockname(fd, &src.u.sa, &src.len) < 0)
		err = errno;
	else
		err = sa_ntop(&src, buf, size);

	(void)close(fd);
	return err;
}


JNIEXPORT jstring JNICALL Java_com_syratec_softphone_pj_PJNetUtility_get_1ip_1interface(
	JNIEnv *env, jclass cls, jobject version, jstring destination,
	jboolean allowResolve)
{
	int af = version_af(env, version);
	char *dst = eng_str(env, destination);
	char buf[NET_ADDRSTRLEN];
	struct addrinfo hints, *res;
	struct sa sa;
	jstring ip = NULL;
	int err;

	if (!dst) {
		eng_throw(env, EXC_SOFTPHONE, "no destination");
		return NULL;
	}

	if (allowResolve) {
		memset(&hints, 0, sizeof(hints));
		hints.ai_family = af;
		hints.ai_socktype = SOCK_DGRAM;
		err = getaddrinfo(dst, NULL, &hints, &res);
		if (err) {
			eng_throw(env, EXC_SOFTPHONE, "cannot resolve %s: %s", dst,
				  gai_strerror(err));
			goto out;
		}
		err = sa_set_sa(&sa, res->ai_addr);
		freeaddrinfo(res);
	}
	else {
		err = sa_set_str(&sa, dst, 0);
		if (!err && sa_af(&sa) != af)
			err = EAFNOSUPPORT;
	}
	if (err) {
		eng_throw(env, EXC_SOFTPHONE, "%s is not an address: %m", dst, err);
		goto out;
	}

	sa_set_port(&sa, 9);
	err = src_addr(buf, sizeof(buf), &sa);
	if (err)
		eng_throw(env, EXC_SOFTPHONE, "no route to %s: %m", dst, err);
	else
		ip = (*env)->NewStringUTF(env, buf);

 out:
	free(dst);
	return ip;
}
