/*
 * Stand-in for the native engine pjsip2f9phone: its SIP transports (PJTransportManager,
 * PJTransport). Each transport is a libre sip instance of its own, so that each one closes alone;
 * TLS is libre's over OpenSSL.
 */
#include <dirent.h>
#include <errno.h>
#include <stdlib.h>
#include <string.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <openssl/err.h>
#include <openssl/ssl.h>
#include "sip.h"

enum { MAX_ADDRS = 16 };

/* TLS verify flags, kept as the SSL_CTX's app data */
enum { VERIFY_SERVER = 1, VERIFY_CLIENT = 2, REQUIRE_CERT = 4 };

struct transp {
	struct le le;
	struct tmr tmr;
	int id;
	enum sip_transp tp;
	struct sip *sip;
	struct sip_lsnr *lsnr;
	char *pubaddr;
	bool enabled;
};

static struct list transpl;
static struct list closel;  /* closed, until the handlers that may use them have returned */
static int next_id;

static void transp_destructor(void *arg)
{
	struct transp *t = arg;

	list_unlink(&t->le);
	tmr_cancel(&t->tmr);
	t->lsnr = mem_deref(t->lsnr);
	if (t->sip) {
		sip_transp_flush(t->sip);
		sip_close(t->sip, true);
	}
	t->sip = mem_deref(t->sip);
	mem_deref(t->pubaddr);
}

static void free_handler(void *arg)
{
	mem_deref(arg);
}

/* the calls and the accounts let go of its sip instance, then its sockets close; the sip
 * instance goes on the next turn, as a handler of one of its transactions may have called this */
static void transp_close(struct transp *t)
{
	if (call_sip_close)
		call_sip_close(t->sip);
	acc_sip_close(t->sip);
	/* from a handler, libre may still be inside a connection's receive: the timer frees it */
	if (!eng_on_engine())
		sip_transp_flush(t->sip);
	list_unlink(&t->le);
	list_append(&closel, &t->le, t);
	tmr_start(&t->tmr, 0, free_handler, t);
}

static struct transp *transp_find(int id)
{
	struct le *le;

	for (le = transpl.head; le; le = le->next) {
		struct transp *t = le->data;
		if (t->id == id)
			return t;
	}

	return NULL;
}

static struct transp *transp_of(const struct sip *sip)
{
	struct le *le;

	for (le = transpl.head; le; le = le->next) {
		struct transp *t = le->data;
		if (t->sip == sip)
			return t;
	}

	return NULL;
}

struct sip *transp_sip(int id, enum sip_transp tp)
{
	struct le *le;

	for (le = transpl.head; le; le = le->next) {
		struct transp *t = le->data;
		if (id >= 0 ? t->id == id : t->tp == tp)
			return t->sip;
	}

	return NULL;
}

bool transp_enabled(const struct sip *sip)
{
	struct transp *t = transp_of(sip);

	return t && t->enabled;
}

enum sip_transp transp_type(const struct sip *sip)
{
	struct transp *t = transp_of(sip);

	return t ? t->tp : SIP_TRANSP_NONE;
}

const char *transp_pubaddr(const struct sip *sip)
{
	struct transp *t = transp_of(sip);

	return t ? t->pubaddr : NULL;
}

/* a disabled transport drops the requests it receives, before the calls see them */
static bool request_handler(const struct sip_msg *msg, void *arg)
{
	struct transp *t = arg;

	if (t->enabled)
		return false;

	eng_log(LOG_DEBUG, "transport %d is disabled: %r from %J dropped", t->id, &msg->met,
		&msg->src);
	return true;
}

static int verify_handler(int ok, X509_STORE_CTX *store)
{
	SSL *ssl = X509_STORE_CTX_get_ex_data(store, SSL_get_ex_data_X509_STORE_CTX_idx());
	int flags = (int)(intptr_t)SSL_CTX_get_app_data(SSL_get_SSL_CTX(ssl));

	if (!(flags & (SSL_is_server(ssl) ? VERIFY_CLIENT : VERIFY_SERVER)))
		return 1;

	return ok;
}

/* the accepting side asks for the client's certificate as the flags say */
static int hello_handler(SSL *ssl, int *al, void *arg)
{
	int flags = (int)(intptr_t)SSL_CTX_get_app_data(SSL_get_SSL_CTX(ssl));
	int mode = SSL_VERIFY_NONE;

	if (flags & (VERIFY_CLIENT | REQUIRE_CERT))
		mode = SSL_VERIFY_PEER;
	if (flags & REQUIRE_CERT)
		mode |= SSL_VERIFY_FAIL_IF_NO_PEER_CERT;

	SSL_set_verify(ssl, mode, verify_handler);

	return SSL_CLIENT_HELLO_SUCCESS;
}

static int passwd_handler(char *buf, int size, int rwflag, void *arg)
{
	if (!arg)
		return 0;

	str_ncpy(buf, arg, size);

	return (int)strlen(buf);
}

static int tls_version(int method)
{
	switch (method) {

	case 33: return TLS1_2_VERSION;
	case 32: return TLS1_1_VERSION;
	case 31: return TLS1_VERSION;
	case 30: return SSL3_VERSION;
	case 20: return SSL2_VERSION;
	default: return 0;  /* UNSPECIFIED and SSLV23: any version */
	}
}

/* the TLS context from TlsSettings (none: no certificate of its own); throws on failure */
static struct tls *tls_setup(JNIEnv *env, jobject s)
{
	char *ca = NULL, *cert = NULL, *key = NULL, *pwd = NULL;
	struct tls *tls = NULL;
	SSL_CTX *ctx;
	jobject method;
	int flags = 0, ver = 0, err;

	if (s) {
		ca = eng_get_str(env, s, "getCaListFile");
		cert = eng_get_str(env, s, "getCertFile");
		key = eng_get_str(env, s, "getPrivKeyFile");
		pwd = eng_get_str(env, s, "getPassword");
		method = eng_call_obj(env, s, "getMethod",
				      "()Lcom/syratec/softphone/TlsSettings$Method;");
		ver = tls_version(eng_call_int(env, method, "getValue", "()I"));
		if (eng_call_bool(env, s, "isVerifyServer", "()Z"))
			flags |= VERIFY_SERVER;
		if (eng_call_bool(env, s, "isVerifyClient", "()Z"))
			flags |= VERIFY_CLIENT;
		if (eng_call_bool(env, s, "isRequireClientCert", "()Z"))
			flags |= REQUIRE_CERT;
	}

	err = tls_alloc(&tls, TLS_METHOD_SSLV23, NULL, NULL);
	if (err) {
		eng_throw(env, EXC_SOFTPHONE, "TLS context: %m", err);
		goto out;
	}

	ctx = tls_openssl_context(tls);
	SSL_CTX_set_default_passwd_cb(ctx, passwd_handler);
	SSL_CTX_set_default_passwd_cb_userdata(ctx, pwd);

	if (cert && SSL_CTX_use_certificate_chain_file(ctx, cert) != 1) {
		eng_throw(env, EXC_SOFTPHONE, "cannot read certificate file %s", cert);
		goto fail;
	}
	if (key && SSL_CTX_use_PrivateKey_file(ctx, key, SSL_FILETYPE_PEM) != 1) {
		eng_throw(env, EXC_SOFTPHONE, "cannot read private key file %s", key);
		goto fail;
	}
	if (cert && key && SSL_CTX_check_private_key(ctx) != 1) {
		eng_throw(env, EXC_SOFTPHONE, "private key %s does not match %s", key, cert);
		goto fail;
	}
	if (ca && tls_add_ca(tls, ca)) {
		eng_throw(env, EXC_SOFTPHONE, "cannot read CA list file %s", ca);
		goto fail;
	}
	if (ver && (SSL_CTX_set_min_proto_version(ctx, ver) != 1 ||
		    SSL_CTX_set_max_proto_version(ctx, ver) != 1)) {
		eng_throw(env, EXC_SOFTPHONE, "TLS method not supported");
		goto fail;
	}

	SSL_CTX_set_default_passwd_cb_userdata(ctx, NULL);
	SSL_CTX_set_app_data(ctx, (void *)(intptr_t)flags);
	SSL_CTX_set_verify(ctx, flags & VERIFY_SERVER ? SSL_VERIFY_PEER : SSL_VERIFY_NONE,
			   verify_handler);
	SSL_CTX_set_client_hello_cb(ctx, hello_handler, NULL);
	goto out;

 fail:
	ERR_clear_error();
	tls = mem_deref(tls);
 out:
	free(ca);
	free(cert);
	free(key);
	free(pwd);
	return tls;
}

static bool if_handler(const char *ifname, const struct sa *sa, void *arg)
{
	struct sa *addrv = arg;
	size_t i;

	if (sa_is_linklocal(sa))
		return false;

	for (i = 0; i < MAX_ADDRS && sa_isset(&addrv[i], SA_ADDR); i++) {
		if (sa_cmp(&addrv[i], sa, SA_ADDR))
			return false;
	}
	if (i < MAX_ADDRS)
		addrv[i] = *sa;

	return false;
}

/* binds the sip instance on each address, all on one port; the first free one of the range */
static int bind_port(struct sip *sip, enum sip_transp tp, const struct sa *addrv,
		     uint16_t port, struct tls *tls)
{
	struct sa laddr;
	size_t i;
	int err = 0;

	for (i = 0; i < MAX_ADDRS && sa_isset(&addrv[i], SA_ADDR) && !err; i++) {
		laddr = addrv[i];
		sa_set_port(&laddr, port);
		err = sip_transp_add(sip, tp, &laddr, tls);
		if (!err && !port && !sip_transp_laddr(sip, &laddr, tp, NULL))
			port = sa_port(&laddr);
	}

	if (err)
		sip_transp_flush(sip);

	return err;
}

/* marks the sockets bound on the transport's addresses with the QoS type's TOS */
static void qos_mark(struct transp *t, const struct sa *addrv, int qos)
{
	static const int tosv[] = {0x00, 0x20, 0xa0, 0xb8, 0xc0};
	int type = t->tp == SIP_TRANSP_UDP ? SOCK_DGRAM : SOCK_STREAM;
	struct sa laddr, sa;
	struct dirent *de;
	DIR *dir;
	size_t i;
	int tos = tosv[qos], n = 0;

	if (sip_transp_laddr(t->sip, &laddr, t->tp, NULL))
		return;

	dir = opendir("/proc/self/fd");
	while (dir && (de = readdir(dir))) {
		int fd = atoi(de->d_name), st = 0;
		socklen_t len = sizeof(st);

		sa_init(&sa, AF_UNSPEC);
		if (getsockname(fd, &sa.u.sa, &sa.len) || sa_port(&sa) != sa_port(&laddr) ||
		    getsockopt(fd, SOL_SOCKET, SO_TYPE, &st, &len) || st != type)
			continue;
		for (i = 0; i < MAX_ADDRS && sa_isset(&addrv[i], SA_ADDR); i++) {
			if (!sa_cmp(&addrv[i], &sa, SA_ADDR))
				continue;
			if (sa_af(&sa) == AF_INET
			    ? setsockopt(fd, IPPROTO_IP, IP_TOS, &tos, sizeof(tos))
			    : setsockopt(fd, IPPROTO_IPV6, IPV6_TCLASS, &tos, sizeof(tos)))
				eng_log(LOG_WARNING, "transport %d: TOS 0x%02x on %J: %m", t->id,
					tos, &sa, errno);
			else
				++n;
		}
	}
	if (dir)
		closedir(dir);

	eng_log(LOG_INFO, "transport %d: QoS type %d, TOS 0x%02x on %d sockets", t->id, qos, tos,
		n);
}

JNIEXPORT jobject JNICALL
Java_com_syratec_softphone_pj_PJTransportManager_create_1transport(JNIEnv *env, jclass cls,
								   jobject jtype, jobject conf)
{
	enum sip_transp tp = eng_ordinal(env, jtype);  /* UDP, TCP, TLS: libre's order */
	int port = eng_call_int(env, conf, "getPort", "()I");
	int range = eng_call_int(env, conf, "getPortRange", "()I");
	char *bound = eng_get_str(env, conf, "getBoundAddr");
	char *pub = eng_get_str(env, conf, "getPublicAddr");
	jobject qos = eng_call_obj(env, conf, "getQosType",
				   "()Lcom/syratec/softphone/TransportConf$QosType;");
	int qosv = eng_call_int(env, qos, "getValue", "()I");
	struct sa addrv[MAX_ADDRS], laddr;
	struct tls *tls = NULL;
	struct transp *t = NULL;
	jobject obj = NULL;
	int i, err;

	eng_enter();

	memset(addrv, 0, sizeof(addrv));
	if (bound) {
		if (sa_set_str(&addrv[0], bound, 0)) {
			eng_throw(env, EXC_SOFTPHONE, "bad bound address %s", bound);
			goto leave;
		}
	}
	else {
		/* all addresses: the default source address first, which libre sends from */
		net_default_source_addr_get(AF_INET, &addrv[0]);
		net_if_apply(if_handler, addrv);
	}

	if (tp == SIP_TRANSP_TLS) {
		tls = tls_setup(env, eng_call_obj(env, conf, "getTlsSettings",
						  "()Lcom/syratec/softphone/TlsSettings;"));
		if (!tls)
			goto leave;
	}

	t = mem_zalloc(sizeof(*t), transp_destructor);
	if (!t) {
		err = ENOMEM;
		goto fail;
	}
	t->tp = tp;
	t->enabled = true;
	if (pub)
		str_dup(&t->pubaddr, pub);

	err = sip_alloc(&t->sip, eng_dnsc, 32, 32, 32, "softphone", NULL, NULL);
	if (err)
		goto fail;

	err = EADDRINUSE;
	for (i = 0; i <= (port ? range : 0) && (err == EADDRINUSE || err == EACCES); i++)
		err = bind_port(t->sip, tp, addrv, port + i, tls);
	if (err)
		goto fail;

	err = sip_listen(&t->lsnr, t->sip, true, request_handler, t);
	if (err)
		goto fail;

	sip_set_trace_handler(t->sip, eng_sip_trace);
	t->id = next_id++;
	list_append(&transpl, &t->le, t);
	if (qosv)
		qos_mark(t, addrv, qosv);
	if (call_sip_open)
		call_sip_open(t->sip);
	if (!sip_transp_laddr(t->sip, &laddr, tp, NULL))
		eng_log(LOG_INFO, "transport %d: %s on %J", t->id, sip_transp_name(tp), &laddr);

	obj = eng_new(env, PKG "PJTransport", "(I)V", t->id);
	goto leave;

 fail:
	if (err == EADDRINUSE || err == EACCES)
		eng_throw(env, EXC_SOFTPHONE, "no free port in %d..%d", port, port + range);
	else
		eng_throw(env, EXC_SOFTPHONE, "cannot open %s transport: %m",
			  sip_transp_name(tp), err);
	mem_deref(t);
 leave:
	mem_deref(tls);
	eng_leave();
	free(bound);
	free(pub);
	return obj;
}

JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJTransport_close_1transport(JNIEnv *env, jobject obj)
{
	int id = eng_get_int_field(env, obj, "id");
	struct transp *t;

	eng_enter();
	t = transp_find(id);
	if (t) {
		eng_log(LOG_INFO, "transport %d: closed", id);
		transp_close(t);
	}
	eng_leave();

	if (!t)
		eng_throw(env, EXC_SOFTPHONE, "no transport %d", id);
}

JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJTransport_set_1enabled(JNIEnv *env, jobject obj, jboolean on)
{
	int id = eng_get_int_field(env, obj, "id");
	struct transp *t;

	eng_enter();
	t = transp_find(id);
	if (t) {
		t->enabled = on;
		eng_log(LOG_INFO, "transport %d: %s", id, on ? "enabled" : "disabled");
	}
	eng_leave();

	if (!t)
		eng_throw(env, EXC_SOFTPHONE, "no transport %d", id);
}

void transport_destroy(void)
{
	while (transpl.head)
		transp_close(transpl.head->data);
	list_flush(&closel);
	next_id = 0;
}
