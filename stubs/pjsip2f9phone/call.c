/*
 * Stand-in for the native engine pjsip2f9phone: its calls (PJCall). Incoming INVITEs come through
 * libre's SIP sessions on each transport, the SDP answer takes its codec from the codec table, and
 * RTP carries silence packets (standing for the microphone) and telephone events (RFC 4733).
 */
#include <stdlib.h>
#include <string.h>
#include "engine.h"
#include "sip.h"

/* the states as PJInviteState numbers them, and the media states as CallMediaState does */
enum { ST_NULL, ST_CALLING, ST_INCOMING, ST_EARLY, ST_CONNECTING, ST_CONFIRMED, ST_DISCONNECTED };
enum { MS_NONE = 0, MS_ACTIVE = 1, MS_REMOTE_HOLD = 3 };
enum { EV_INCOMING, EV_STATE, EV_MEDIA };

static const char *state_names[] = {"NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING",
				    "CONFIRMED", "DISCONNECTED"};

/* the codecs the stand-in can packetize: the SDP clock rate, the codec table's rate, and the
 * payload byte of silence */
static const struct {
	const char *name;
	const char *pt;
	uint32_t srate;
	uint32_t rate;
	uint8_t silence;
} codecs[] = {
	{"PCMU", "0", 8000, 8000,  0xff},
	{"PCMA", "8", 8000, 8000,  0xd5},
	{"G722", "9", 8000, 16000, 0xfa},  /* both sub-band codes of a zero difference */
};

#define CODEC_COUNT (sizeof(codecs) / sizeof(codecs[0]))

/* a transport's session socket */
struct lsock {
	struct le le;
	struct sip *sip;
	struct sipsess_sock *sock;
};

struct call {
	struct le le;
	int id;
	jobject obj;              /* PJCall */
	jobject acc;              /* PJAccount */
	jobject mconf;            /* the account's media TransportConf, or NULL */
	char *user;               /* the account's user, for the Contact */
	struct lsock *ls;
	struct sip_msg *msg;      /* the INVITE */
	struct sip_strans *st;    /* the INVITE's transaction until the first answer */
	struct sipsess *sess;
	struct sdp_session *sdp;
	struct sdp_media *sdpm;
	struct rtp_sock *rtp;
	struct telev *telev;
	struct tmr tmr_audio;
	struct tmr tmr_dtmf;
	struct sa raddr;          /* the remote RTP address */
	int pt;                   /* the agreed codec's payload type */
	int pt_tel;               /* telephone-event's, -1 when not offered */
	uint8_t silence;
	bool send;                /* the remote takes our audio */
	bool media;
	bool connected;
	uint32_t ptime;
	uint32_t ts0;
	uint32_t ts_tel;
	int mstate;
	int state;
	uint16_t code;
	char *reason;
	char *linfo, *lcontact, *rinfo, *rcontact, *callid;
	bool roffer;              /* the INVITE carried the SDP offer */
	uint64_t t_start, t_conn, t_end;
};

/* the calls' notifications, delivered in order on the engine thread */
struct event {
	struct le le;
	struct call *call;
	int type;
	int value;                /* the state, media state or line load */
	uint16_t code;
	char *reason;
};

static struct list lsocks;
static struct list calls;
static struct list events;
static struct tmr tmr_events;
static int next_id;


static const char *reason_text(uint16_t code)
{
	switch (code) {

	case 100: return "Trying";
	case 180: return "Ringing";
	case 181: return "Call Is Being Forwarded";
	case 182: return "Queued";
	case 183: return "Session Progress";
	case 200: return "OK";
	case 408: return "Request Timeout";
	case 480: return "Temporarily Unavailable";
	case 486: return "Busy Here";
	case 487: return "Request Terminated";
	case 488: return "Not Acceptable Here";
	case 603: return "Decline";
	default:  return "";
	}
}


static void event_destructor(void *arg)
{
	struct event *ev = arg;

	mem_deref(ev->call);
	mem_deref(ev->reason);
}


static void deliver(JNIEnv *env, struct event *ev)
{
	struct call *call = ev->call;
	jobject h, st, code;

	switch (ev->type) {

	case EV_INCOMING:
		h = eng_call_obj(env, eng_softphone_conf, "getIncomingCallHandler",
				 "()Lcom/syratec/softphone/IncomingCallHandler;");
		eng_call_void(env, h, "onIncomingCall", "(Lcom/syratec/softphone/Account;"
			      "Lcom/syratec/softphone/Call;Ljava/lang/String;I)V", call->acc,
			      call->obj, (*env)->NewStringUTF(env, call->rinfo), ev->value);
		break;

	case EV_STATE:
		h = eng_call_obj(env, eng_softphone_conf, "getCallStateHandler",
				 "()Lcom/syratec/softphone/CallStateHandler;");
		if (!h)
			break;
		st = eng_static_obj(env, PKG "PJInviteState", "fromValue", "(I)L" PKG "PJInviteState;",
				ev->value);
		st = eng_call_obj(env, st, "toCallState", "()Lcom/syratec/softphone/CallState;");
		code = eng_static_obj(env, PKG "PJSipStatusCode", "fromInt",
				  "(I)L" PKG "PJSipStatusCode;", ev->code);
		eng_call_void(env, h, "onCallState", "(Lcom/syratec/softphone/Call;"
			      "Lcom/syratec/softphone/CallState;Ljava/lang/String;"
			      "Lcom/syratec/softphone/SipStatusCode;Ljava/lang/String;)V",
			      call->obj, st, (*env)->NewStringUTF(env, state_names[ev->value]),
			      code, (*env)->NewStringUTF(env, ev->reason));
		break;

	case EV_MEDIA:
		h = eng_call_obj(env, eng_softphone_conf, "getCallMediaStateHandler",
				 "()Lcom/syratec/softphone/CallMediaStateHandler;");
		st = eng_static_obj(env, "com/syratec/softphone/CallMediaState", "fromInt",
				"(I)Lcom/syratec/softphone/CallMediaState;", ev->value);
		eng_call_void(env, h, "onCallMediaState", "(Lcom/syratec/softphone/Call;"
			      "Lcom/syratec/softphone/CallMediaState;)V", call->obj, st);
		break;
	}
}


static void events_handler(void *arg)
{
	JNIEnv *env = eng_env();
	struct event *ev;

	while (events.head) {
		ev = events.head->data;
		list_unlink(&ev->le);
		if ((*env)->PushLocalFrame(env, 16) == 0) {
			/* the event holds the call; a handler may wait for a PJCall's lock that a
			 * thread holds while it waits for libre's */
			eng_unlock();
			deliver(env, ev);
			eng_relock();
			if (eng_catch(env))
				eng_log(LOG_ERROR, "Call %d: a handler threw", ev->call->id);
			(*env)->PopLocalFrame(env, NULL);
		}
		/* an ended call is forgotten once its handlers have seen the end, unless the engine
		 * was destroyed meanwhile and forgot it already */
		if (ev->type == EV_STATE && ev->value == ST_DISCONNECTED && ev->call->le.list) {
			list_unlink(&ev->call->le);
			mem_deref(ev->call);
		}
		mem_deref(ev);
	}
}


static void event_push(struct call *call, int type, int value)
{
	struct event *ev = mem_zalloc(sizeof(*ev), event_destructor);

	if (!ev)
		return;
	ev->call = mem_ref(call);
	ev->type = type;
	ev->value = value;
	ev->code = call->code;
	str_dup(&ev->reason, call->reason);
	list_append(&events, &ev->le, ev);
	tmr_start(&tmr_events, 0, events_handler, NULL);
}


static void set_state(struct call *call, int state, uint16_t code, const char *reason)
{
	char *old = call->reason;

	call->state = state;
	call->code = code;
	str_dup(&call->reason, reason ? reason : reason_text(code));
	mem_deref(old);
	eng_log(LOG_INFO, "Call %d: %s (%u %s)", call->id, state_names[state], code, call->reason);
	event_push(call, EV_STATE, state);
}


static void set_mstate(struct call *call, int mstate)
{
	if (call->mstate == mstate)
		return;
	call->mstate = mstate;
	event_push(call, EV_MEDIA, mstate);
}


static uint32_t ts_now(const struct call *call)
{
	return call->ts0 + (uint32_t)((tmr_jiffies() - call->t_start) * 8);
}


static void media_stop(struct call *call)
{
	tmr_cancel(&call->tmr_audio);
	tmr_cancel(&call->tmr_dtmf);
	call->telev = mem_deref(call->telev);
	call->rtp = mem_deref(call->rtp);
	call->media = call->connected = false;
}


/* the end of a call: media freed, then the state DISCONNECTED */
static void call_end(struct call *call, uint16_t code, const char *reason)
{
	if (call->state == ST_DISCONNECTED)
		return;
	media_stop(call);
	call->t_end = tmr_jiffies();
	set_mstate(call, MS_NONE);
	set_state(call, ST_DISCONNECTED, code, reason);
}


static void call_destructor(void *arg)
{
	struct call *call = arg;
	JNIEnv *env = eng_env();

	media_stop(call);
	mem_deref(call->st);
	mem_deref(call->sess);
	mem_deref(call->sdp);
	mem_deref(call->msg);
	mem_deref(call->ls);
	mem_deref(call->user);
	mem_deref(call->reason);
	mem_deref(call->linfo);
	mem_deref(call->lcontact);
	mem_deref(call->rinfo);
	mem_deref(call->rcontact);
	mem_deref(call->callid);
	if (call->obj)
		(*env)->DeleteGlobalRef(env, call->obj);
	if (call->acc)
		(*env)->DeleteGlobalRef(env, call->acc);
	if (call->mconf)
		(*env)->DeleteGlobalRef(env, call->mconf);
}


static const char *sdp_name(const struct sdp_format *fmt)
{
	return fmt->name ? fmt->name : "";
}


/* the priority of an SDP format in the codec table, -1 when it is no codec of ours */
static int fmt_priority(const struct sdp_format *fmt, size_t *ix)
{
	size_t i;

	for (i = 0; i < CODEC_COUNT; i++) {
		if (!str_casecmp(sdp_name(fmt), codecs[i].name) && fmt->srate == codecs[i].srate) {
			if (ix)
				*ix = i;
			return codec_priority(codecs[i].name, codecs[i].rate);
		}
	}
	return -1;
}


/* after each offer/answer: the agreed codec, the remote address and direction */
static void media_update(struct call *call)
{
	const struct list *lst = sdp_media_format_lst(call->sdpm, true);
	struct sdp_format *fmt, *best = NULL;
	int p, bestp = 0;
	size_t i, bi = 0;
	struct le *le;

	call->pt_tel = -1;
	for (le = list_head(lst); le; le = le->next) {
		fmt = le->data;
		if (!fmt->sup)
			continue;
		if (!str_casecmp(sdp_name(fmt), telev_rtpfmt)) {
			call->pt_tel = fmt->pt;
			continue;
		}
		p = fmt_priority(fmt, &i);
		if (p > bestp) {
			best = fmt;
			bestp = p;
			bi = i;
		}
	}
	call->media = best != NULL;
	if (!best) {
		set_mstate(call, MS_NONE);
		return;
	}
	call->pt = best->pt;
	call->silence = codecs[bi].silence;
	call->raddr = *sdp_media_raddr(call->sdpm);
	call->send = (sdp_media_rdir(call->sdpm) & SDP_SENDONLY) != 0;
	eng_log(LOG_INFO, "Call %d: media %s/%u pt %d to %J, %s", call->id, sdp_name(best),
		best->srate, call->pt, &call->raddr, sdp_dir_name(sdp_media_rdir(call->sdpm)));
	set_mstate(call, call->send ? MS_ACTIVE : MS_REMOTE_HOLD);
}


/* an offer decoded: the formats of the answer are the best codec and telephone-event; NULL
 * when no codec of the offer is enabled */
static struct sdp_format *offer_trim(struct call *call)
{
	struct sdp_format *fmt, *best = NULL;
	int p, bestp = 0;
	struct le *le;

	for (le = list_head(sdp_media_format_lst(call->sdpm, true)); le; le = le->next) {
		fmt = le->data;
		p = fmt_priority(fmt, NULL);
		if (fmt->sup && p > bestp) {
			best = fmt;
			bestp = p;
		}
	}
	for (le = list_head(sdp_media_format_lst(call->sdpm, true)); le; ) {
		fmt = le->data;
		le = le->next;
		if (fmt != best && (!fmt->sup || str_casecmp(sdp_name(fmt), telev_rtpfmt)))
			mem_deref(fmt);
	}
	return best;
}


static void rtp_handler(const struct sa *src, const struct rtp_header *hdr, struct mbuf *mb,
			void *arg)
{
	/* what arrives is played on the stand-in devices, which have no sound */
}


/*
 * The call's RTP socket on an even port of the account's media TransportConf (any port without
 * one), and its SDP session with the codecs of the table that are enabled, best first.
 */
static int media_alloc(JNIEnv *env, struct call *call)
{
	char *bound = NULL, *pub = NULL;
	uint32_t min = 0, max = 0, p, i, j, order[CODEC_COUNT], n = 0;
	struct sa laddr, ip;
	int err, prio[CODEC_COUNT];

	err = sip_transp_laddr(call->ls->sip, &laddr, call->msg->tp, &call->msg->src);
	if (err)
		return err;
	if (call->mconf) {
		min = eng_call_int(env, call->mconf, "getPort", "()I");
		max = min + eng_call_int(env, call->mconf, "getPortRange", "()I");
		bound = eng_get_str(env, call->mconf, "getBoundAddr");
		pub = eng_get_str(env, call->mconf, "getPublicAddr");
	}
	if (!min) {
		min = 1024;
		max = 65535;
	}
	sa_init(&ip, sa_af(&laddr));
	if (bound)
		err = sa_set_str(&ip, bound, 0);
	if (pub)
		err |= sa_set_str(&laddr, pub, 0);
	else if (bound)
		sa_cpy(&laddr, &ip);
	free(bound);
	free(pub);
	if (err)
		return err;

	err = EADDRINUSE;
	for (p = min + (min & 1); err && p <= max && p < 65535; p += 2)
		err = rtp_listen(&call->rtp, IPPROTO_UDP, &ip, p, p + 1, false, rtp_handler, NULL,
				 call);
	if (err)
		return err;
	call->ts0 = rand_u32();

	err = sdp_session_alloc(&call->sdp, &laddr);
	err |= sdp_media_add(&call->sdpm, call->sdp, sdp_media_audio,
			     sa_port(rtp_local(call->rtp)), sdp_proto_rtpavp);
	if (err)
		return err;
	for (i = 0; i < CODEC_COUNT; i++) {
		prio[i] = codec_priority(codecs[i].name, codecs[i].rate);
		if (prio[i] <= 0)
			continue;
		for (j = n++; j > 0 && prio[order[j - 1]] < prio[i]; j--)
			order[j] = order[j - 1];
		order[j] = i;
	}
	for (j = 0; j < n; j++)
		err |= sdp_format_add(NULL, call->sdpm, false, codecs[order[j]].pt,
				      codecs[order[j]].name, codecs[order[j]].srate, 1, NULL, NULL,
				      NULL, false, NULL);
	err |= sdp_format_add(NULL, call->sdpm, false, "101", telev_rtpfmt, TELEV_SRATE, 1, NULL,
			      NULL, NULL, false, "0-15");
	return err;
}


static int offer_handler(struct mbuf **descp, const struct sip_msg *msg, void *arg)
{
	struct call *call = arg;
	bool offer = mbuf_get_left(msg->mb) > 0;
	int err;

	if (offer) {
		err = sdp_decode(call->sdp, msg->mb, true);
		if (err)
			return err;
		media_update(call);
	}
	return sdp_encode(descp, call->sdp, !offer);
}


static int answer_handler(const struct sip_msg *msg, void *arg)
{
	struct call *call = arg;
	int err;

	if (!mbuf_get_left(msg->mb))
		return 0;
	err = sdp_decode(call->sdp, msg->mb, false);
	if (err)
		return err;
	media_update(call);
	return 0;
}


static void estab_handler(const struct sip_msg *msg, void *arg)
{
	struct call *call = arg;

	call->t_conn = tmr_jiffies();
	set_state(call, ST_CONFIRMED, call->code, call->reason);
}


static void close_handler(int err, const struct sip_msg *msg, void *arg)
{
	struct call *call = arg;

	eng_log(LOG_INFO, "Call %d: closed (%m)", call->id, err);
	call->sess = mem_deref(call->sess);
	/* the caller's CANCEL before a 2xx, else its BYE */
	if (err == ECONNRESET && call->state < ST_CONNECTING)
		call_end(call, 487, NULL);
	else if (err == ETIMEDOUT)
		call_end(call, 408, NULL);
	else
		call_end(call, call->code, call->reason);
}


/* a CANCEL before the first answer */
static void cancel_handler(void *arg)
{
	struct call *call = arg;

	(void)sip_treply(&call->st, call->ls->sip, call->msg, 487, reason_text(487));
	call_end(call, 487, NULL);
}


static void conn_handler(const struct sip_msg *msg, void *arg)
{
	struct lsock *ls = arg;
	const struct sip_hdr *contact = sip_msg_hdr(msg, SIP_HDR_CONTACT);
	struct acc *acc = acc_for_user(&msg->uri.user);
	JNIEnv *env = eng_env();
	struct call *call;
	struct sa laddr;
	struct le *le;
	int load = 0, err;
	jobject obj;

	if (!acc) {
		eng_log(LOG_WARNING, "INVITE for %r: no account", &msg->uri.user);
		(void)sip_treply(NULL, ls->sip, msg, 480, reason_text(480));
		return;
	}

	call = mem_zalloc(sizeof(*call), call_destructor);
	if (!call)
		return;
	call->id = next_id++;
	call->ls = mem_ref(ls);
	call->msg = mem_ref((void *)msg);
	call->t_start = tmr_jiffies();
	call->roffer = mbuf_get_left(msg->mb) > 0;
	tmr_init(&call->tmr_audio);
	tmr_init(&call->tmr_dtmf);
	list_append(&calls, &call->le, call);

	err = sip_strans_alloc(&call->st, ls->sip, msg, cancel_handler, call);
	err |= sip_transp_laddr(ls->sip, &laddr, msg->tp, &msg->src);
	err |= str_dup(&call->user, acc_user(acc));
	err |= re_sdprintf(&call->lcontact, "<sip:%s@%J%s>", call->user, &laddr,
			   sip_transp_param(msg->tp));
	err |= pl_strdup(&call->linfo, &msg->to.val);
	err |= pl_strdup(&call->rinfo, &msg->from.val);
	err |= pl_strdup(&call->callid, &msg->callid);
	err |= contact ? pl_strdup(&call->rcontact, &contact->val) : 0;
	obj = eng_new(env, PKG "PJCall", "(I)V", call->id);
	if (err || !obj) {
		(*env)->ExceptionClear(env);
		list_unlink(&call->le);
		(void)sip_treply(call->st ? &call->st : NULL, ls->sip, msg, 500,
				 "Internal Server Error");
		mem_deref(call);
		return;
	}
	call->obj = (*env)->NewGlobalRef(env, obj);
	(*env)->DeleteLocalRef(env, obj);
	call->acc = (*env)->NewGlobalRef(env, acc_object(acc));
	if (acc_media_conf(acc))
		call->mconf = (*env)->NewGlobalRef(env, acc_media_conf(acc));

	(void)sip_treply(&call->st, ls->sip, msg, 100, reason_text(100));
	for (le = calls.head; le; le = le->next)
		load += ((struct call *)le->data)->state != ST_DISCONNECTED;
	eng_log(LOG_INFO, "Call %d: INVITE from %r to %s, %d call(s)", call->id, &msg->from.val,
		call->user, load);
	event_push(call, EV_INCOMING, load);
	set_state(call, ST_INCOMING, 100, NULL);
}


/* the first answer turns the INVITE's transaction into a session */
static int call_accept(struct call *call, uint16_t code, const char *reason, struct mbuf *desc)
{
	call->st = mem_deref(call->st);
	return sipsess_accept(&call->sess, call->ls->sock, call->msg, code, reason, call->user,
			      "application/sdp", desc, NULL, NULL, false, offer_handler,
			      answer_handler, estab_handler, NULL, NULL, close_handler, call, NULL);
}


/* a final answer of 300..699 before any 2xx */
static void reject(struct call *call, uint16_t code, const char *reason)
{
	if (call->sess) {
		(void)sipsess_reject(call->sess, code, reason, NULL);
		call->sess = mem_deref(call->sess);
	}
	else {
		(void)sip_treply(&call->st, call->ls->sip, call->msg, code, reason);
	}
	call_end(call, code, reason);
}


/* the call of a PJCall, or NULL when it has ended and is forgotten */
static struct call *call_of(JNIEnv *env, jobject obj)
{
	int id = eng_get_int_field(env, obj, "id");
	struct le *le;

	for (le = calls.head; le; le = le->next) {
		struct call *call = le->data;
		if (call->id == id)
			return call;
	}
	return NULL;
}


static struct call *call_find(JNIEnv *env, jobject obj)
{
	struct call *call = call_of(env, obj);

	if (!call)
		eng_throw(env, EXC_SOFTPHONE, "No call %d", eng_get_int_field(env, obj, "id"));
	return call;
}


/* a call that is not over yet, else NULL and an exception */
static struct call *call_live(JNIEnv *env, jobject obj)
{
	struct call *call = call_find(env, obj);

	if (call && call->state == ST_DISCONNECTED) {
		eng_throw(env, EXC_SOFTPHONE, "Call %d is over", call->id);
		return NULL;
	}
	return call;
}


/* a call that has media, else NULL and an exception */
static struct call *call_media(JNIEnv *env, jobject obj)
{
	struct call *call = call_live(env, obj);

	if (call && !call->media) {
		eng_throw(env, EXC_SOFTPHONE, "Call %d has no media", call->id);
		return NULL;
	}
	return call;
}


void call_sip_open(struct sip *sip)
{
	struct lsock *ls = mem_zalloc(sizeof(*ls), NULL);
	int err;

	if (!ls)
		return;
	ls->sip = sip;
	err = sipsess_listen(&ls->sock, sip, 32, conn_handler, ls);
	if (err) {
		eng_log(LOG_ERROR, "Cannot take calls on a transport: %m", err);
		mem_deref(ls);
		return;
	}
	list_append(&lsocks, &ls->le, ls);
}


/* before a 2xx the final answer (300..699, else 603), after it BYE */
static void hangup(struct call *call, int code, const char *reason)
{
	if (call->state < ST_CONNECTING) {
		if (code < 300 || code > 699)
			code = 603;
		reject(call, code, reason ? reason : reason_text(code));
	}
	else {
		/* the session sends BYE as it goes */
		call->sess = mem_deref(call->sess);
		call_end(call, call->code, call->reason);
	}
}


void call_sip_close(struct sip *sip)
{
	struct le *le;

	for (le = lsocks.head; le; le = le->next) {
		struct lsock *ls = le->data;
		struct le *cle;

		if (ls->sip != sip)
			continue;
		for (cle = calls.head; cle; cle = cle->next) {
			struct call *call = cle->data;
			if (call->ls == ls && call->state != ST_DISCONNECTED)
				hangup(call, 480, NULL);
		}
		list_unlink(&ls->le);
		ls->sock = mem_deref(ls->sock);
		mem_deref(ls);
		return;
	}
}


void call_destroy(void)
{
	struct le *le;

	for (le = calls.head; le; le = le->next) {
		struct call *call = le->data;
		if (call->state != ST_DISCONNECTED)
			hangup(call, 480, NULL);
	}
	/* the handlers hear of the ends before the calls are forgotten */
	tmr_cancel(&tmr_events);
	events_handler(NULL);
	list_flush(&calls);
	for (le = lsocks.head; le; le = le->next) {
		struct lsock *ls = le->data;
		ls->sock = mem_deref(ls->sock);
	}
	list_flush(&lsocks);
	next_id = 0;
}


JNIEXPORT jboolean JNICALL Java_com_syratec_softphone_pj_PJCall_is_1active(JNIEnv *env,
									jobject obj)
{
	struct call *call;
	jboolean r;

	eng_enter();
	call = call_of(env, obj);
	r = call && call->state != ST_DISCONNECTED;
	eng_leave();
	return r;
}


JNIEXPORT jboolean JNICALL Java_com_syratec_softphone_pj_PJCall_has_1media(JNIEnv *env,
									jobject obj)
{
	struct call *call;
	jboolean r;

	eng_enter();
	call = call_of(env, obj);
	r = call && call->media;
	eng_leave();
	return r;
}


JNIEXPORT void JNICALL Java_com_syratec_softphone_pj_PJCall_answer_1call(JNIEnv *env,
	jobject obj, jint code, jstring jreason)
{
	char *s = eng_str(env, jreason);
	const char *reason = s ? s : reason_text(code);
	struct mbuf *desc = NULL;
	struct call *call;
	int err = 0;

	eng_enter();
	call = call_live(env, obj);
	if (!call)
		goto out;
	if (code < 100 || code > 699 || call->state >= ST_CONNECTING) {
		eng_throw(env, EXC_SOFTPHONE, "Call %d in %s: cannot answer %d", call->id,
			  state_names[call->state], code);
		goto out;
	}

	if (code < 200) {
		err = call->sess ? sipsess_progress(call->sess, code, reason, NULL, NULL)
				   : call_accept(call, code, reason, NULL);
		if (!err)
			set_state(call, ST_EARLY, code, reason);
	}
	else if (code < 300) {
		err = media_alloc(env, call);
		if (!err && call->roffer) {
			size_t pos = call->msg->mb->pos;

			err = sdp_decode(call->sdp, call->msg->mb, true);
			call->msg->mb->pos = pos;
		}
		/* the answer, or the offer made here, holds an enabled codec, best first */
		if (!err && (call->roffer ? !offer_trim(call) : fmt_priority(list_ledata(
			     list_head(sdp_media_format_lst(call->sdpm, true))), NULL) <= 0)) {
			media_stop(call);
			reject(call, 488, reason_text(488));
			eng_throw(env, EXC_SOFTPHONE, "Call %d: no codec %sis enabled", call->id,
				  call->roffer ? "of the offer " : "");
			goto out;
		}
		if (!err)
			err = sdp_encode(&desc, call->sdp, !call->roffer);
		if (!err)
			err = call->sess ? sipsess_answer(call->sess, code, reason, desc, NULL)
					 : call_accept(call, code, reason, desc);
		if (!err) {
			set_state(call, ST_CONNECTING, code, reason);
			if (call->roffer)
				media_update(call);
		}
		else {
			media_stop(call);
			call->sdp = mem_deref(call->sdp);
		}
	}
	else {
		reject(call, code, reason);
	}
	if (err)
		eng_throw(env, EXC_SOFTPHONE, "Call %d: cannot answer %d: %m", call->id, code, err);
 out:
	mem_deref(desc);
	eng_leave();
	free(s);
}


JNIEXPORT void JNICALL Java_com_syratec_softphone_pj_PJCall_hangup_1call(JNIEnv *env,
	jobject obj, jint code, jstring jreason)
{
	char *reason = eng_str(env, jreason);
	struct call *call;

	eng_enter();
	call = call_live(env, obj);
	if (call)
		hangup(call, code, reason);
	eng_leave();
	free(reason);
}


static void dtmf_handler(void *arg)
{
	struct call *call = arg;
	struct mbuf *mb = mbuf_alloc(RTP_HEADER_SIZE + 4);
	bool marker;

	if (!mb)
		return;
	mb->pos = mb->end = RTP_HEADER_SIZE;
	if (!telev_poll(call->telev, &marker, mb)) {
		if (marker)
			call->ts_tel = ts_now(call);
		mb->pos = RTP_HEADER_SIZE;
		(void)rtp_send(call->rtp, &call->raddr, false, marker, call->pt_tel,
			       call->ts_tel, mb);
		tmr_start(&call->tmr_dtmf, TELEV_PTIME, dtmf_handler, call);
	}
	mem_deref(mb);
}


JNIEXPORT void JNICALL Java_com_syratec_softphone_pj_PJCall_dial_1dtmf(JNIEnv *env,
	jobject obj, jstring jdigits, jboolean rfc2833)
{
	char *digits = eng_str(env, jdigits);
	struct call *call;
	size_t i;
	int err = 0;

	eng_enter();
	call = call_media(env, obj);
	if (!call)
		goto out;
	if (call->pt_tel < 0) {
		eng_throw(env, EXC_SOFTPHONE, "Call %d: the remote takes no telephone-event",
			  call->id);
		goto out;
	}
	if (!call->telev)
		err = telev_alloc(&call->telev, TELEV_PTIME);
	for (i = 0; !err && digits && digits[i]; i++) {
		err = telev_send(call->telev, telev_digit2code(digits[i]), false);
		err |= telev_send(call->telev, telev_digit2code(digits[i]), true);
	}
	if (err)
		eng_throw(env, EXC_SOFTPHONE, "Call %d: cannot send DTMF: %m", call->id, err);
	else if (!tmr_isrunning(&call->tmr_dtmf))
		tmr_start(&call->tmr_dtmf, 0, dtmf_handler, call);
 out:
	eng_leave();
	free(digits);
}


/* one packet of silence per ptime, standing for the stand-in microphone */
static void audio_handler(void *arg)
{
	struct call *call = arg;
	size_t n = call->ptime * 8;  /* bytes at 8 per millisecond, as all three codecs take */
	struct mbuf *mb = mbuf_alloc(RTP_HEADER_SIZE + n);

	tmr_start(&call->tmr_audio, call->ptime, audio_handler, call);
	if (!mb || !call->send)
		goto out;
	mb->pos = mb->end = RTP_HEADER_SIZE;
	(void)mbuf_fill(mb, call->silence, n);
	mb->pos = RTP_HEADER_SIZE;
	(void)rtp_send(call->rtp, &call->raddr, false, false, call->pt, ts_now(call), mb);
 out:
	mem_deref(mb);
}


JNIEXPORT void JNICALL Java_com_syratec_softphone_pj_PJCall_connect_1call_1media(JNIEnv *env,
										  jobject obj)
{
	int ptime = eng_call_int(env, eng_media_conf, "getPTime", "()I");
	struct call *call;

	if (ptime <= 0)
		ptime = eng_call_int(env, eng_media_conf, "getAudioFramePtime", "()I");
	eng_enter();
	call = call_media(env, obj);
	if (call && !call->connected) {
		call->connected = true;
		call->ptime = ptime;
		tmr_start(&call->tmr_audio, 0, audio_handler, call);
	}
	eng_leave();
}


JNIEXPORT void JNICALL Java_com_syratec_softphone_pj_PJCall_disconnect_1call_1media(
	JNIEnv *env, jobject obj)
{
	struct call *call;

	eng_enter();
	call = call_media(env, obj);
	if (call) {
		call->connected = false;
		tmr_cancel(&call->tmr_audio);
	}
	eng_leave();
}


JNIEXPORT jobject JNICALL Java_com_syratec_softphone_pj_PJCall_get_1call_1info(JNIEnv *env,
									       jobject obj)
{
	jobject info = NULL, role, state, code;
	struct call *call;
	uint64_t end;

	eng_enter();
	call = call_find(env, obj);
	if (!call)
		goto out;
	end = call->state == ST_DISCONNECTED ? call->t_end : tmr_jiffies();
	role = eng_static_obj(env, "com/syratec/softphone/CallInfo$SipRole", "valueOf",
			  "(Ljava/lang/String;)Lcom/syratec/softphone/CallInfo$SipRole;",
			  (*env)->NewStringUTF(env, "UAS"));
	state = eng_static_obj(env, PKG "PJInviteState", "fromValue", "(I)L" PKG "PJInviteState;",
			   call->state);
	state = eng_call_obj(env, state, "toCallState", "()Lcom/syratec/softphone/CallState;");
	code = eng_static_obj(env, PKG "PJSipStatusCode", "fromInt", "(I)L" PKG "PJSipStatusCode;",
			  call->code);
	if ((*env)->ExceptionCheck(env))
		goto out;
	info = eng_new(env, PKG "PJCallInfo", "(Lcom/syratec/softphone/CallInfo$SipRole;"
		       "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
		       "Ljava/lang/String;Lcom/syratec/softphone/CallState;Ljava/lang/String;"
		       "Lcom/syratec/softphone/SipStatusCode;Ljava/lang/String;JJZ)V", role,
		       (*env)->NewStringUTF(env, call->linfo),
		       (*env)->NewStringUTF(env, call->lcontact),
		       (*env)->NewStringUTF(env, call->rinfo),
		       call->rcontact ? (*env)->NewStringUTF(env, call->rcontact) : NULL,
		       (*env)->NewStringUTF(env, call->callid), state,
		       (*env)->NewStringUTF(env, state_names[call->state]), code,
		       (*env)->NewStringUTF(env, call->reason),
		       (jlong)(call->t_conn ? end - call->t_conn : 0),
		       (jlong)(end - call->t_start), (jboolean)call->roffer);
 out:
	eng_leave();
	return info;
}
