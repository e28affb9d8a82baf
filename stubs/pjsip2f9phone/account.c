/*
 * Stand-in for the native engine pjsip2f9phone: its accounts and their registration
 * (PJAccountManager, PJAccount). REGISTER goes out through libre's sip_request on the account's
 * transport; the digest answer is computed here, so that an HA1 works as well as a password.
 */
#include <stdlib.h>
#include <string.h>
#include "sip.h"

#define ACC "com/syratec/softphone/Account"
#define HANDLER_SIG "()Lcom/syratec/softphone/RegistrationHandler;"

struct cred {
	char *realm;
	char *user;
	char *data;
	bool ha1;         /* HASHED_DIGEST: data is the HA1 */
};

/* what the AccountConf says */
struct aconf {
	char *aor;        /* id as a name-addr: From and To */
	char *user;       /* user part of id */
	char *reguri;
	char **routev;
	uint32_t routec;
	struct cred *credv;
	uint32_t credc;
	jobject media;    /* mediaTranportConf, global reference */
	int tpid;         /* the transport's id, -1: one of the registrar's type */
	uint32_t expires;
	uint32_t delay;
	uint32_t unreg_timeout;
	uint32_t ka_interval;
	char *ka_data;
};

/* a digest challenge answered in each REGISTER until the next one */
struct chall {
	char *realm;
	char *nonce;
	char *opaque;
	char *user;
	char ha1[MD5_STR_SIZE];
	bool qop;
	uint32_t nc;
};

struct acc {
	struct le le;
	int id;
	jobject obj;      /* PJAccount, global reference */
	struct aconf c;
	struct sip *sip;  /* the one of the last REGISTER */
	struct sip_request *req;
	struct tmr tmr;   /* next REGISTER */
	struct tmr tmr_ka;
	struct tmr tmr_unreg;
	struct chall chv[2];  /* 401, 407 */
	struct sa srv;    /* where the registrar answered from */
	char callid[24];
	char tag[12];
	char *hop;
	char *contact;
	uint32_t cseq;
	uint32_t asked;   /* Expires of the REGISTER in progress */
	uint32_t granted;
	uint32_t authc;
	bool registered;
	bool deleted;
};

static struct list accl;   /* accounts */
static struct list dell;   /* deleted ones, until their un-REGISTER ends */
static struct acc *acc_dflt;
static int next_id;

static void chall_reset(struct chall *ch)
{
	ch->realm = mem_deref(ch->realm);
	ch->nonce = mem_deref(ch->nonce);
	ch->opaque = mem_deref(ch->opaque);
	ch->user = mem_deref(ch->user);
}

static void aconf_reset(struct aconf *c)
{
	uint32_t i;

	for (i = 0; i < c->routec; i++)
		mem_deref(c->routev[i]);
	for (i = 0; i < c->credc; i++) {
		mem_deref(c->credv[i].realm);
		mem_deref(c->credv[i].user);
		mem_deref(c->credv[i].data);
	}
	mem_deref(c->aor);
	mem_deref(c->user);
	mem_deref(c->reguri);
	mem_deref(c->ka_data);
	free(c->routev);
	free(c->credv);
	if (c->media)
		(*eng_env())->DeleteGlobalRef(eng_env(), c->media);
	memset(c, 0, sizeof(*c));
}

/* the account sends nothing more and waits for nothing */
static void acc_stop(struct acc *acc)
{
	tmr_cancel(&acc->tmr);
	tmr_cancel(&acc->tmr_ka);
	tmr_cancel(&acc->tmr_unreg);
	acc->req = mem_deref(acc->req);
}

static void acc_destructor(void *arg)
{
	struct acc *acc = arg;

	acc_stop(acc);
	list_unlink(&acc->le);
	aconf_reset(&acc->c);
	chall_reset(&acc->chv[0]);
	chall_reset(&acc->chv[1]);
	mem_deref(acc->hop);
	mem_deref(acc->contact);
	if (acc->obj)
		(*eng_env())->DeleteGlobalRef(eng_env(), acc->obj);
}

static struct acc *acc_find(int id)
{
	struct le *le;

	for (le = accl.head; le; le = le->next) {
		struct acc *acc = le->data;
		if (acc->id == id)
			return acc;
	}

	return NULL;
}

struct acc *acc_for_user(const struct pl *user)
{
	struct le *le;

	for (le = accl.head; le; le = le->next) {
		struct acc *acc = le->data;
		if (!pl_strcmp(user, acc->c.user))
			return acc;
	}

	return acc_dflt;
}

jobject acc_object(const struct acc *acc)
{
	return acc->obj;
}

jobject acc_media_conf(const struct acc *acc)
{
	return acc->c.media;
}

const char *acc_user(const struct acc *acc)
{
	return acc->c.user;
}

/* a libre copy of the String a getter returns (NULL for null) */
static char *get_str(JNIEnv *env, jobject obj, const char *getter)
{
	char *s = eng_get_str(env, obj, getter), *d = NULL;

	if (s)
		str_dup(&d, s);
	free(s);

	return d;
}

static int get_val(JNIEnv *env, jobject obj, const char *getter, const char *cls)
{
	char sig[96];
	jobject e;
	int v;

	re_snprintf(sig, sizeof(sig), "()Lcom/syratec/softphone/%s;", cls);
	e = eng_call_obj(env, obj, getter, sig);
	v = e ? eng_call_int(env, e, "getValue", "()I") : -1;
	(*env)->DeleteLocalRef(env, e);

	return v;
}

/* the route set: the conf's outbound proxies, then the account's, as regUseProxy says */
static void add_routes(JNIEnv *env, struct aconf *c, jobject conf, int rup)
{
	jobjectArray arr = eng_call_obj(env, conf, "getProxies", "()[Ljava/lang/String;");
	int i, n = rup & 2 ? (*env)->GetArrayLength(env, arr) : 0;

	c->routev = calloc(eng_outbound_n + n + 1, sizeof(char *));
	for (i = 0; rup & 1 && i < eng_outbound_n; i++)
		str_dup(&c->routev[c->routec++], eng_outbound[i]);
	for (i = 0; i < n; i++) {
		jstring js = (*env)->GetObjectArrayElement(env, arr, i);
		char *s = eng_str(env, js);
		str_dup(&c->routev[c->routec++], s);
		free(s);
		(*env)->DeleteLocalRef(env, js);
	}
}

/* reads the AccountConf; throws when its transport is not open */
static int aconf_load(JNIEnv *env, struct aconf *c, jobject conf, int id)
{
	jobjectArray creds;
	jobject tp, media;
	struct sip_addr addr;
	struct pl pl;
	char *s;
	int i;

	s = eng_get_str(env, conf, "getId");
	re_sdprintf(&c->aor, strchr(s, '<') ? "%s" : "<%s>", s);
	free(s);
	pl_set_str(&pl, c->aor);
	if (sip_addr_decode(&addr, &pl)) {
		eng_throw(env, EXC_SOFTPHONE, "bad account id %s", c->aor);
		return EINVAL;
	}
	if (pl_strdup(&c->user, &addr.uri.user))
		str_dup(&c->user, "");

	c->reguri = get_str(env, conf, "getRegUri");
	add_routes(env, c, conf, get_val(env, conf, "getRegUseProxy", "AccountConf$RegUseProxy"));

	creds = eng_call_obj(env, conf, "getCreds", "()[Lcom/syratec/softphone/CredInfo;");
	c->credc = (*env)->GetArrayLength(env, creds);
	c->credv = calloc(c->credc + 1, sizeof(*c->credv));
	for (i = 0; i < (int)c->credc; i++) {
		jobject cr = (*env)->GetObjectArrayElement(env, creds, i);
		c->credv[i].realm = get_str(env, cr, "getRealm");
		c->credv[i].user = get_str(env, cr, "getUsername");
		c->credv[i].data = get_str(env, cr, "getData");
		c->credv[i].ha1 = get_val(env, cr, "getDataType", "CredInfo$DataType") == 1;
		(*env)->DeleteLocalRef(env, cr);
	}

	media = eng_call_obj(env, conf, "getMediaTranportConf",
			     "()Lcom/syratec/softphone/TransportConf;");
	c->media = media ? (*env)->NewGlobalRef(env, media) : NULL;
	c->expires = eng_call_int(env, conf, "getRegTimeout", "()I");
	c->delay = eng_call_int(env, conf, "getRegDelayBeforeRefresh", "()I");
	c->unreg_timeout = eng_call_int(env, conf, "getUnregTimeout", "()I");
	c->ka_interval = eng_call_int(env, conf, "getSipKaInterval", "()I");
	c->ka_data = get_str(env, conf, "getSipKaData");

	eng_log(LOG_INFO, "account %d: %s, registrar %s; useSrtp %d, srtpSecureSignaling %d, "
		"priority %d, allowContactRewrite %d (method %d), allowViaRewrite %d are not used "
		"by the stand-in", id, c->aor, c->reguri,
		get_val(env, conf, "getUseSrtp", "AccountConf$UseSrtp"),
		get_val(env, conf, "getSrtpSecureSignaling", "AccountConf$SrtpSecureSignaling"),
		eng_call_int(env, conf, "getPriority", "()I"),
		eng_call_bool(env, conf, "getAllowContactRewrite", "()Z"),
		get_val(env, conf, "getContactRewriteMethod", "AccountConf$ContactRewriteMethod"),
		eng_call_bool(env, conf, "getAllowViaRewrite", "()Z"));

	tp = eng_call_obj(env, conf, "getSipTransport", "()Lcom/syratec/softphone/Transport;");
	c->tpid = tp ? eng_call_int(env, tp, "getId", "()I") : -1;
	if (c->tpid >= 0 && !transp_sip(c->tpid, SIP_TRANSP_NONE)) {
		eng_throw(env, EXC_SOFTPHONE, "no transport %d", c->tpid);
		return ENOENT;
	}

	return 0;
}

/* the transport type a URI asks for */
static enum sip_transp uri_transp(const char *s)
{
	struct uri uri;
	struct pl pl;

	pl_set_str(&pl, s);
	if (uri_decode(&uri, &pl))
		return SIP_TRANSP_UDP;
	if (!pl_strcasecmp(&uri.scheme, "sips"))
		return SIP_TRANSP_TLS;
	if (!msg_param_decode(&uri.params, "transport", &pl)) {
		if (!pl_strcasecmp(&pl, "tcp"))
			return SIP_TRANSP_TCP;
		if (!pl_strcasecmp(&pl, "tls"))
			return SIP_TRANSP_TLS;
	}

	return SIP_TRANSP_UDP;
}

static void report(struct acc *acc, uint16_t scode, const char *reason, uint32_t expires)
{
	JNIEnv *env = eng_env();
	jobject h, code, jreason;

	eng_log(LOG_INFO, "account %d: %u %s, expires %u", acc->id, scode, reason, expires);
	if (!eng_softphone_conf)
		return;

	h = eng_call_obj(env, eng_softphone_conf, "getRegistrationHandler", HANDLER_SIG);
	if (!h)
		return;

	code = eng_static_obj(env, PKG "PJSipStatusCode", "fromInt", "(I)L" PKG "PJSipStatusCode;",
			      (jint)scode);
	jreason = (*env)->NewStringUTF(env, reason);
	/* the callers hold a reference to the account; the handler may wait for a PJAccount's lock
	 * that a thread holds while it waits for libre's */
	eng_unlock();
	eng_call_void(env, h, "onRegistrationState",
		      "(L" ACC ";Lcom/syratec/softphone/SipStatusCode;Ljava/lang/String;I)V",
		      acc->obj, code, jreason, (jint)expires);
	eng_catch(env);
	eng_relock();
	(*env)->DeleteLocalRef(env, h);
	(*env)->DeleteLocalRef(env, code);
	(*env)->DeleteLocalRef(env, jreason);
}

static void started(struct acc *acc, bool reg)
{
	JNIEnv *env = eng_env();
	jobject h;

	if (!eng_softphone_conf)
		return;

	h = eng_call_obj(env, eng_softphone_conf, "getRegistrationHandler", HANDLER_SIG);
	if (!h)
		return;

	eng_unlock();
	eng_call_void(env, h, reg ? "onRegistrationStarted" : "onUnregistrationStarted",
		      "(L" ACC ";)V", acc->obj);
	eng_catch(env);
	eng_relock();
	(*env)->DeleteLocalRef(env, h);
}

/* the end of a REGISTER: the handler hears of it, a deleted account goes */
static void reg_done(struct acc *acc, uint16_t scode, const char *reason, uint32_t expires)
{
	bool gone = acc->deleted && !acc->asked;

	tmr_cancel(&acc->tmr_unreg);
	acc->req = mem_deref(acc->req);
	mem_ref(acc);
	/* off the deleted list, so that a transport closed meanwhile does not let it go too */
	if (gone)
		list_unlink(&acc->le);
	report(acc, scode, reason, expires);
	if (gone)
		mem_deref(acc);
	mem_deref(acc);
}

static int route_print(struct re_printf *pf, const struct aconf *c)
{
	uint32_t i;
	int err = 0;

	for (i = 0; i < c->routec; i++)
		err |= re_hprintf(pf, "Route: <%s>\r\n", c->routev[i]);

	return err;
}

static int auth_print(struct re_printf *pf, struct acc *acc)
{
	uint8_t ha2[MD5_SIZE], resp[MD5_SIZE];
	int i, err = 0;

	for (i = 0; i < 2; i++) {
		struct chall *ch = &acc->chv[i];
		uint64_t cnonce = rand_u64();

		if (!ch->nonce)
			continue;

		++ch->nc;
		err |= md5_printf(ha2, "REGISTER:%s", acc->c.reguri);
		if (ch->qop)
			err |= md5_printf(resp, "%s:%s:%08x:%016llx:auth:%w", ch->ha1, ch->nonce,
					  ch->nc, cnonce, ha2, sizeof(ha2));
		else
			err |= md5_printf(resp, "%s:%s:%w", ch->ha1, ch->nonce, ha2, sizeof(ha2));

		err |= re_hprintf(pf, "%s: Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", "
				  "uri=\"%s\", response=\"%w\", algorithm=MD5",
				  i ? "Proxy-Authorization" : "Authorization", ch->user, ch->realm,
				  ch->nonce, acc->c.reguri, resp, sizeof(resp));
		if (ch->opaque)
			err |= re_hprintf(pf, ", opaque=\"%s\"", ch->opaque);
		if (ch->qop)
			err |= re_hprintf(pf, ", qop=auth, nc=%08x, cnonce=\"%016llx\"", ch->nc,
					  cnonce);
		err |= re_hprintf(pf, "\r\n");
	}

	return err;
}

/* takes the challenge of a 401 or 407 when a credential matches its realm */
static int challenge(struct acc *acc, const struct sip_msg *msg)
{
	bool proxy = msg->scode == 407;
	struct httpauth_digest_chall dc;
	struct chall *ch = &acc->chv[proxy];
	const struct sip_hdr *hdr;
	const struct cred *cr = NULL;
	uint8_t ha1[MD5_SIZE];
	uint32_t i;

	hdr = sip_msg_hdr(msg, proxy ? SIP_HDR_PROXY_AUTHENTICATE : SIP_HDR_WWW_AUTHENTICATE);
	if (!hdr || httpauth_digest_challenge_decode(&dc, &hdr->val) || ++acc->authc > 2)
		return EAUTH;

	for (i = 0; i < acc->c.credc && !cr; i++) {
		const char *r = acc->c.credv[i].realm;
		if (!str_isset(r) || !strcmp(r, "*") || !pl_strcmp(&dc.realm, r))
			cr = &acc->c.credv[i];
	}
	if (!cr)
		return EAUTH;

	chall_reset(ch);
	pl_strdup(&ch->realm, &dc.realm);
	pl_strdup(&ch->nonce, &dc.nonce);
	if (pl_isset(&dc.opaque))
		pl_strdup(&ch->opaque, &dc.opaque);
	str_dup(&ch->user, cr->user);
	ch->qop = pl_isset(&dc.qop);
	ch->nc = 0;
	if (cr->ha1) {
		str_ncpy(ch->ha1, cr->data, sizeof(ch->ha1));
	}
	else {
		md5_printf(ha1, "%s:%s:%s", cr->user, ch->realm, cr->data);
		re_snprintf(ch->ha1, sizeof(ch->ha1), "%w", ha1, sizeof(ha1));
	}

	return 0;
}

static bool contact_handler(const struct sip_hdr *hdr, const struct sip_msg *msg, void *arg)
{
	struct acc *acc = arg;
	struct sip_addr addr;
	struct pl pl;

	if (sip_addr_decode(&addr, &hdr->val) || pl_strcasecmp(&addr.auri, acc->contact))
		return false;

	if (!msg_param_decode(&addr.params, "expires", &pl))
		acc->granted = pl_u32(&pl);

	return true;
}

static void ka_handler(void *arg)
{
	struct acc *acc = arg;
	struct mbuf *mb;

	tmr_start(&acc->tmr_ka, acc->c.ka_interval * 1000, ka_handler, acc);
	if (!transp_enabled(acc->sip))
		return;

	mb = mbuf_alloc(64);
	if (!mb)
		return;
	mbuf_write_str(mb, acc->c.ka_data);
	mb->pos = 0;
	sip_send(acc->sip, NULL, transp_type(acc->sip), &acc->srv, mb);
	mem_deref(mb);
}

static int send_register(struct acc *acc);
static void reg_begin(struct acc *acc, uint32_t expires);

static void reg_handler(void *arg)
{
	struct acc *acc = arg;

	reg_begin(acc, acc->c.expires);
}

static void response_handler(int err, const struct sip_msg *msg, void *arg)
{
	struct acc *acc = arg;
	char reason[128];
	uint32_t t;

	if (!err && msg->scode < 200)
		return;

	if (!err && (msg->scode == 401 || msg->scode == 407) && !challenge(acc, msg) &&
	    !send_register(acc))
		return;

	tmr_cancel(&acc->tmr_ka);
	if (err) {
		re_snprintf(reason, sizeof(reason), "%m", err);
		acc->registered = false;
		reg_done(acc, err == ETIMEDOUT ? 408 : 503, reason, 0);
		return;
	}

	pl_strcpy(&msg->reason, reason, sizeof(reason));
	acc->granted = 0;
	if (msg->scode < 300 && acc->asked) {
		acc->granted = pl_isset(&msg->expires) ? pl_u32(&msg->expires) : acc->asked;
		sip_msg_hdr_apply(msg, true, SIP_HDR_CONTACT, contact_handler, acc);
	}
	acc->registered = acc->granted > 0;
	if (acc->registered) {
		acc->srv = msg->src;
		t = acc->granted > acc->c.delay ? acc->granted - acc->c.delay : acc->granted / 2;
		tmr_start(&acc->tmr, t * 1000, reg_handler, acc);
		if (acc->c.ka_interval)
			tmr_start(&acc->tmr_ka, acc->c.ka_interval * 1000, ka_handler, acc);
	}

	reg_done(acc, msg->scode, reason, acc->granted);
}

/* adds the Contact; the Via libre wrote gets publicAddr when the transport has one */
static int send_handler(enum sip_transp tp, const struct sa *src, const struct sa *dst,
			struct mbuf *mb, void *arg)
{
	struct acc *acc = arg;
	const char *pub = transp_pubaddr(acc->sip);
	struct pl tpn, host;
	char *tail;
	size_t n;
	int err;

	if (pub && !re_regex((char *)mb->buf, mb->end, "Via: SIP/2.0/[A-Z]+ [^;]+;",
			     &tpn, &host)) {
		n = mb->end - (host.p + host.l - (char *)mb->buf);
		tail = mem_alloc(n, NULL);
		if (!tail)
			return ENOMEM;
		memcpy(tail, host.p + host.l, n);
		mb->pos = mb->end = host.p - (char *)mb->buf;
		err = mbuf_printf(mb, "%s:%u%b", pub, sa_port(src), tail, n);
		mem_deref(tail);
		if (err)
			return err;
	}

	acc->contact = mem_deref(acc->contact);
	if (pub)
		err = re_sdprintf(&acc->contact, "sip:%s%s%s:%u%s", acc->c.user,
				  *acc->c.user ? "@" : "", pub, sa_port(src), sip_transp_param(tp));
	else
		err = re_sdprintf(&acc->contact, "sip:%s%s%J%s", acc->c.user,
				  *acc->c.user ? "@" : "", src, sip_transp_param(tp));

	return err ? err : mbuf_printf(mb, "Contact: <%s>\r\n", acc->contact);
}

/* a REGISTER of acc->asked over the account's transport, towards the first route or the
 * registrar */
static int send_register(struct acc *acc)
{
	const char *next = acc->c.routec ? acc->c.routev[0] : acc->c.reguri;
	enum sip_transp tp;
	struct uri route;
	char port[8] = "";
	struct pl pl;
	int err;

	acc->sip = transp_sip(acc->c.tpid, uri_transp(acc->c.reguri));
	if (!acc->sip)
		return ENOTCONN;
	if (!transp_enabled(acc->sip))
		return ENETDOWN;

	tp = transp_type(acc->sip);
	pl_set_str(&pl, next);
	if (uri_decode(&route, &pl))
		return EINVAL;

	if (route.port)
		re_snprintf(port, sizeof(port), ":%u", route.port);
	acc->hop = mem_deref(acc->hop);
	err = re_sdprintf(&acc->hop, "sip:%s%r%s%s;transport=%s",
			  route.af == AF_INET6 ? "[" : "", &route.host,
			  route.af == AF_INET6 ? "]" : "", port,
			  tp == SIP_TRANSP_TLS ? "tls" : tp == SIP_TRANSP_TCP ? "tcp" : "udp");
	if (err)
		return err;
	pl_set_str(&pl, acc->hop);
	uri_decode(&route, &pl);

	return sip_requestf(&acc->req, acc->sip, true, "REGISTER", acc->c.reguri, &route, NULL,
			    send_handler, response_handler, acc,
			    "From: %s;tag=%s\r\n"
			    "To: %s\r\n"
			    "Call-ID: %s\r\n"
			    "CSeq: %u REGISTER\r\n"
			    "%H"
			    "%H"
			    "Expires: %u\r\n"
			    "Content-Length: 0\r\n"
			    "\r\n",
			    acc->c.aor, acc->tag, acc->c.aor, acc->callid, ++acc->cseq,
			    route_print, &acc->c, auth_print, acc, acc->asked);
}

static void unreg_timeout(void *arg)
{
	struct acc *acc = arg;

	acc->registered = false;
	reg_done(acc, 408, "Request Timeout", 0);
}

/* starts a REGISTER with that Expires, 0 for the un-REGISTER */
static void reg_begin(struct acc *acc, uint32_t expires)
{
	char reason[64];
	int err;

	acc_stop(acc);
	acc->asked = expires;
	acc->authc = 0;

	/* the handler may delete the account or start another REGISTER */
	mem_ref(acc);
	started(acc, expires > 0);
	if (!acc->le.list || tmr_isrunning(&acc->tmr)) {
		mem_deref(acc);
		return;
	}
	mem_deref(acc);

	err = send_register(acc);
	if (err) {
		re_snprintf(reason, sizeof(reason), "%m", err);
		reg_done(acc, 503, reason, 0);
		return;
	}
	if (!expires && acc->c.unreg_timeout)
		tmr_start(&acc->tmr_unreg, acc->c.unreg_timeout, unreg_timeout, acc);
}

static void unreg_handler(void *arg)
{
	reg_begin(arg, 0);
}

void acc_sip_close(struct sip *sip)
{
	struct le *le;

	for (le = accl.head; le; le = le->next) {
		struct acc *acc = le->data;
		if (acc->sip == sip) {
			acc_stop(acc);
			acc->sip = NULL;
			acc->registered = false;
		}
	}

	for (le = dell.head; le; ) {
		struct acc *acc = le->data;
		le = le->next;
		if (acc->sip == sip)
			mem_deref(acc);
	}
}

/* the account of a PJAccount, under libre's lock (eng_leave() after); throws when it is gone */
static struct acc *acc_enter(JNIEnv *env, jobject obj)
{
	int id = eng_get_int_field(env, obj, "id");
	struct acc *acc;

	eng_enter();
	acc = acc_find(id);
	if (!acc) {
		eng_leave();
		eng_throw(env, EXC_SOFTPHONE, "no account %d", id);
	}

	return acc;
}

JNIEXPORT jobject JNICALL
Java_com_syratec_softphone_pj_PJAccountManager_create_1account(JNIEnv *env, jclass cls,
								 jobject conf)
{
	struct acc *acc;
	jobject obj = NULL;

	eng_enter();

	acc = mem_zalloc(sizeof(*acc), acc_destructor);
	if (!acc) {
		eng_throw(env, EXC_SOFTPHONE, "out of memory");
		goto out;
	}
	acc->id = next_id;
	if (aconf_load(env, &acc->c, conf, acc->id))
		goto out;

	obj = eng_new(env, PKG "PJAccount", "(I)V", acc->id);
	if (!obj)
		goto out;
	acc->obj = (*env)->NewGlobalRef(env, obj);
	rand_str(acc->callid, sizeof(acc->callid));
	rand_str(acc->tag, sizeof(acc->tag));
	++next_id;
	list_append(&accl, &acc->le, acc);
	if (!acc_dflt)
		acc_dflt = acc;
	if (acc->c.reguri && eng_call_bool(env, conf, "isRegisterOnCreation", "()Z"))
		tmr_start(&acc->tmr, 0, reg_handler, acc);
	acc = NULL;

 out:
	mem_deref(acc);
	eng_leave();
	return obj;
}

JNIEXPORT jobject JNICALL
Java_com_syratec_softphone_pj_PJAccountManager_get_1default(JNIEnv *env, jclass cls)
{
	jobject obj = NULL;

	eng_enter();
	if (acc_dflt)
		obj = (*env)->NewLocalRef(env, acc_dflt->obj);
	eng_leave();

	if (!obj)
		eng_throw(env, EXC_SOFTPHONE, "there is no account");

	return obj;
}

JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJAccount_delete_1account(JNIEnv *env, jobject obj)
{
	struct acc *acc = acc_enter(env, obj);

	if (!acc)
		return;

	list_unlink(&acc->le);
	if (acc == acc_dflt)
		acc_dflt = accl.head ? accl.head->data : NULL;
	acc->deleted = true;
	acc_stop(acc);
	if (acc->registered) {
		list_append(&dell, &acc->le, acc);
		tmr_start(&acc->tmr, 0, unreg_handler, acc);
	}
	else {
		mem_deref(acc);
	}

	eng_leave();
}

JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJAccount_set_1default(JNIEnv *env, jobject obj)
{
	struct acc *acc = acc_enter(env, obj);

	if (!acc)
		return;

	acc_dflt = acc;
	eng_leave();
}

JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJAccount_modify_1account(JNIEnv *env, jobject obj, jobject conf)
{
	struct acc *acc = acc_enter(env, obj);
	struct aconf c;
	bool again;

	if (!acc)
		return;

	memset(&c, 0, sizeof(c));
	if (aconf_load(env, &c, conf, acc->id)) {
		aconf_reset(&c);
		goto out;
	}

	again = acc->registered || acc->req;
	acc_stop(acc);
	aconf_reset(&acc->c);
	acc->c = c;
	chall_reset(&acc->chv[0]);
	chall_reset(&acc->chv[1]);
	if (again && acc->c.reguri)
		tmr_start(&acc->tmr, 0, reg_handler, acc);

 out:
	eng_leave();
}

JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJAccount_set_1transport(JNIEnv *env, jobject obj, jobject tp)
{
	int id = eng_call_int(env, tp, "getId", "()I");
	struct acc *acc = acc_enter(env, obj);

	if (!acc)
		return;

	if (transp_sip(id, SIP_TRANSP_NONE))
		acc->c.tpid = id;
	else
		eng_throw(env, EXC_SOFTPHONE, "no transport %d", id);

	eng_leave();
}

JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJAccount_register_1account(JNIEnv *env, jobject obj)
{
	struct acc *acc = acc_enter(env, obj);

	if (!acc)
		return;

	if (acc->c.reguri) {
		acc_stop(acc);
		tmr_start(&acc->tmr, 0, reg_handler, acc);
	}
	else
		eng_throw(env, EXC_SOFTPHONE, "account %d has no registrar", acc->id);

	eng_leave();
}

JNIEXPORT void JNICALL
Java_com_syratec_softphone_pj_PJAccount_unregister_1account(JNIEnv *env, jobject obj)
{
	struct acc *acc = acc_enter(env, obj);

	if (!acc)
		return;

	if (acc->c.reguri) {
		acc_stop(acc);
		tmr_start(&acc->tmr, 0, unreg_handler, acc);
	}
	else
		eng_throw(env, EXC_SOFTPHONE, "account %d has no registrar", acc->id);

	eng_leave();
}

void account_destroy(void)
{
	list_flush(&accl);
	list_flush(&dell);
	acc_dflt = NULL;
	next_id = 0;
}
