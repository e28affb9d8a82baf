/*
 * Stand-in for the native engine pjsip2f9phone: what its transports and accounts (transport.c,
 * account.c) offer its calls (call.c).
 */
#ifndef SIP_H
#define SIP_H

#include "engine.h"

struct acc;

/* the account an INVITE for this user goes to: the one whose id has that user, else the
 * default account; NULL when there is no account */
struct acc *acc_for_user(const struct pl *user);
/* its PJAccount, a global reference */
jobject acc_object(const struct acc *acc);
/* its AccountConf's mediaTranportConf (a TransportConf, global reference), or NULL */
jobject acc_media_conf(const struct acc *acc);
/* the user part of its id, for the Contact of its calls */
const char *acc_user(const struct acc *acc);

/* call.c is told of each transport's libre sip instance once it is open and before it closes;
 * a transport that is disabled lets no request through to the calls */
void call_sip_open(struct sip *sip) __attribute__((weak));
void call_sip_close(struct sip *sip) __attribute__((weak));

/* between transport.c and account.c: the sip instance of the transport with that id, or with
 * id < 0 of the first one of that type (NULL when none is open); its state and publicAddr */
struct sip *transp_sip(int id, enum sip_transp tp);
bool transp_enabled(const struct sip *sip);
enum sip_transp transp_type(const struct sip *sip);
const char *transp_pubaddr(const struct sip *sip);
/* the accounts let go of a sip instance that closes */
void acc_sip_close(struct sip *sip);

#endif
