/*
 * Holds an immutable set of account settings built through the nested Builder. A caller starts
 * with a non-empty id, chains setters that validate each value and otherwise keep the defaults,
 * then calls build, which copies the builder's state into final fields. Proxies and credentials
 * are gathered in insertion-ordered sets, so duplicates are dropped, and they become arrays at
 * build time. The nested enums carry fixed int codes exposed through getValue, and the getters
 * hand them back with the rest of the settings.
 */
package com.syratec.softphone;

import com.syratec.utility.Preconditions;

import java.util.LinkedHashSet;
import java.util.Set;

public final class AccountConf {
    /**
     * SRTP use level; the int code grows from DISABLED 0 to MANDATORY 2, and the Builder default
     * is DISABLED.
     */
    public enum UseSrtp {
        DISABLED(0), OPTIONAL(1), MANDATORY(2);

        private final int value;

        UseSrtp(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Signaling requirement paired with SRTP; the Builder default is REQUIRES, code 1.
     */
    public enum SrtpSecureSignaling {
        DOES_NOT_REQUIRE(0), REQUIRES(1), SIPS(2);

        private final int value;

        SrtpSecureSignaling(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Which proxies registration goes through; REG_USE_BOTH, code 3, is the Builder default.
     */
    public enum RegUseProxy {
        DISABLED(0), REG_USE_OUTBOUND_PROXY(1), REG_USE_ACC_PROXY(2), REG_USE_BOTH(3);

        private final int value;

        RegUseProxy(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes start at 1 rather than 0, so getValue never yields 0 for this enum; SINGLE_REQUEST,
     * code 2, is the default.
     */
    public enum ContactRewriteMethod {
        SEPARATE_REQUEST(1),
        SINGLE_REQUEST(2);

        private final int value;

        ContactRewriteMethod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * Starting values for the matching Builder fields; the Builder's setters accept any
     * non-negative int, with no upper bound.
     */
    public static final int NORMAL_PRIORITY = 128;
    public static final int DEFAULT_REG_TIMEOUT = 3600;
    public static final int DEFAULT_REG_DELAY_BEFOE_REFRESH = 5;
    public static final int DEFAULT_UNREG_TIMEOUT = 4000;
    /**
     * Non-null and non-empty, enforced by the Builder constructor.
     */
    private final String id;
    private final int priority;
    /**
     * Null unless regUri was called on the Builder, so readers must allow for a missing
     * registration URI.
     */
    private final String regUri;
    /**
     * Proxies and credentials appear in the order they were first added, without duplicates; each
     * build gets arrays of its own, so a later add on the same Builder does not change an
     * AccountConf already built.
     */
    private final String[] proxies;
    private final boolean registerOnCreation;
    private final CredInfo[] creds;
    /**
     * Both transport fields stay null when their Builder setters are not called.
     */
    private final Transport sipTransport;
    private final TransportConf mediaTranportConf;
    private final UseSrtp useSrtp;
    private final SrtpSecureSignaling srtpSecureSignaling;
    private final RegUseProxy regUseProxy;
    private final int regTimeout;
    private final int regDelayBeforeRefresh;
    private final int unregTimeout;
    private final int sipKaInterval;
    private final String sipKaData;
    private final boolean allowContactRewrite;

    private final ContactRewriteMethod contactRewriteMethod;

    private final boolean allowViaRewrite;

    /**
     * Reachable only through Builder.build; it reads the builder's fields once, so later changes
     * to the builder leave this instance alone.
     */
    private AccountConf(Builder builder){
        this.id = builder.id;
        this.priority = builder.priority;
        this.regUri = builder.regUri;
        this.proxies = builder.proxies.toArray(new String[0]);
        this.registerOnCreation = builder.registerOnCreation;
        this.creds = builder.creds.toArray(new CredInfo[0]);
        this.sipTransport = builder.sipTransport;
        this.mediaTranportConf = builder.mediaTranportConf;
        this.useSrtp = builder.useSrtp;
        this.srtpSecureSignaling = builder.srtpSecureSignaling;
        this.regUseProxy = builder.regUseProxy;
        this.regTimeout = builder.regTimeout;
        this.regDelayBeforeRefresh = builder.regDelayBeforeRefresh;
        this.unregTimeout = builder.unregTimeout;
        this.sipKaInterval = builder.sipKaInterval;
        this.sipKaData = builder.sipKaData;
        this.allowContactRewrite = builder.allowContactRewrite;
        this.contactRewriteMethod = builder.contactRewriteMethod;
        this.allowViaRewrite = builder.allowViaRewrite;
    }

    /**
     * Mutable and reusable: build may be called repeatedly, each call taking a snapshot of the
     * current values.
     */
    public static final class Builder {
        private final String id;
        private int priority = NORMAL_PRIORITY;
        private String regUri = null;
        /**
         * LinkedHashSet keeps insertion order and ignores an element equal to one already present;
         * for example, adding p1, p2, p1 leaves p1 then p2.
         */
        private final Set<String> proxies = new LinkedHashSet<>(8);
        private boolean registerOnCreation = false;
        /**
         * CredInfo does not override equals, so two separately created credentials with identical
         * fields both stay in this set.
         */
        private final Set<CredInfo> creds = new LinkedHashSet<>(8);
        private Transport sipTransport = null;
        private TransportConf mediaTranportConf = null;
        private UseSrtp useSrtp = UseSrtp.DISABLED;
        private SrtpSecureSignaling srtpSecureSignaling = SrtpSecureSignaling.REQUIRES;
        private RegUseProxy regUseProxy = RegUseProxy.REG_USE_BOTH;
        private int regTimeout = DEFAULT_REG_TIMEOUT;
        private int regDelayBeforeRefresh = DEFAULT_REG_DELAY_BEFOE_REFRESH;
        private int unregTimeout = DEFAULT_UNREG_TIMEOUT;
        private int sipKaInterval = 0;
        /**
         * Carriage return plus line feed unless replaced; sipKaData accepts an empty string but
         * not null.
         */
        private String sipKaData = "\r\n";
        private boolean allowContactRewrite = false;
        private ContactRewriteMethod contactRewriteMethod = ContactRewriteMethod.SINGLE_REQUEST;
        private boolean allowViaRewrite = true;

        /**
         * The id is the only required value; null or empty is rejected before anything is stored.
         */
        public Builder(String id) {
            Preconditions.checkNotNull(id);
            Preconditions.checkArgument(!id.isEmpty());
            this.id = id;
        }

        /**
         * Zero is allowed and there is no upper bound; NORMAL_PRIORITY, 128, is kept when this is
         * not called.
         */
        public Builder priority(int priority) {
            Preconditions.checkArgument(priority >= 0);
            this.priority = priority;
            return this;
        }

        /**
         * Unlike sipKaData, an empty string is rejected here.
         */
        public Builder regUri(String regUri) {
            Preconditions.checkNotNull(regUri);
            Preconditions.checkArgument(!regUri.isEmpty());
            this.regUri = regUri;
            return this;
        }

        public Builder addProxy(String proxy) {
            Preconditions.checkNotNull(proxy);
            Preconditions.checkArgument(!proxy.isEmpty());
            this.proxies.add(proxy);
            return this;
        }

        public Builder registerOnCreation(boolean registerOnCreation) {
            this.registerOnCreation = registerOnCreation;
            return this;
        }

        /**
         * checkNotNull returns its argument, which lets the check and the insertion share one
         * line.
         */
        public Builder addCredential(CredInfo credInfo) {
            this.creds.add(Preconditions.checkNotNull(credInfo));
            return this;
        }

        public Builder sipTransport(Transport sipTransport){
            this.sipTransport = Preconditions.checkNotNull(sipTransport);
            return this;
        }

        public Builder mediaTranportConf(TransportConf mediaTranportConf){
            this.mediaTranportConf = Preconditions.checkNotNull(mediaTranportConf);
            return this;
        }

        public Builder useSrtp(UseSrtp useSrtp){
            this.useSrtp = Preconditions.checkNotNull(useSrtp);
            return this;
        }

        public Builder srtpSecureSignaling(SrtpSecureSignaling srtpSecureSignaling){
            this.srtpSecureSignaling = Preconditions.checkNotNull(srtpSecureSignaling);
            return this;
        }

        public Builder regUseProxy(RegUseProxy regUseProxy){
            this.regUseProxy = Preconditions.checkNotNull(regUseProxy);
            return this;
        }

        /**
         * Zero passes the check; negative values are rejected.
         */
        public Builder regTimeout(int regTimeout){
            Preconditions.checkArgument(regTimeout>=0);
            this.regTimeout = regTimeout;
            return this;
        }

        public Builder regDelayBeforeRefresh(int regDelayBeforeRefresh){
            Preconditions.checkArgument(regDelayBeforeRefresh>=0);
            this.regDelayBeforeRefresh = regDelayBeforeRefresh;
            return this;
        }

        public Builder unregTimeout(int unregTimeout){
            Preconditions.checkArgument(unregTimeout>=0);
            this.unregTimeout = unregTimeout;
            return this;
        }

        public Builder sipKaInterval(int sipKaInterval){
            Preconditions.checkArgument(sipKaInterval>=0);
            this.sipKaInterval = sipKaInterval;
            return this;
        }

        public Builder sipKaData(String sipKaData){
            Preconditions.checkNotNull(sipKaData);
            this.sipKaData = sipKaData;
            return this;
        }

        public Builder allowContactRewrite(boolean allowContactRewrite){
            this.allowContactRewrite = allowContactRewrite;
            return this;
        }

        public Builder contactRewriteMethod(ContactRewriteMethod contactRewriteMethod){
            this.contactRewriteMethod = contactRewriteMethod;
            return this;
        }

        public Builder allowViaRewrite(boolean allowViaRewrite){
            this.allowViaRewrite = allowViaRewrite;
            return this;
        }

        /**
         * Each call creates a new AccountConf from the builder's current state, and the builder
         * stays usable afterwards.
         */
        public AccountConf build() {
            return new AccountConf(this);
        }

    }


    public String getId(){
        return this.id;
    }

    public int getPriority(){
        return this.priority;
    }

    public String getRegUri(){
        return this.regUri;
    }

    /**
     * Returns the array created at build time, in the order proxies were first added; it is empty,
     * not null, when none were added.
     */
    public String[] getProxies(){
        return this.proxies;
    }

    public boolean isRegisterOnCreation(){
        return this.registerOnCreation;
    }

    /**
     * Same ordering and empty-array behaviour as getProxies, applied to credentials.
     */
    public CredInfo[] getCreds(){
        return this.creds;
    }

    /**
     * May return null when the Builder never received a transport; the same holds for
     * getMediaTranportConf.
     */
    public Transport getSipTransport(){
        return this.sipTransport;
    }

    public TransportConf getMediaTranportConf(){
        return this.mediaTranportConf;
    }

    public UseSrtp getUseSrtp(){
        return this.useSrtp;
    }

    public SrtpSecureSignaling getSrtpSecureSignaling(){
        return this.srtpSecureSignaling;
    }

    public RegUseProxy getRegUseProxy(){
        return this.regUseProxy;
    }

    public int getRegTimeout(){
        return this.regTimeout;
    }

    public int getRegDelayBeforeRefresh(){
        return this.regDelayBeforeRefresh;
    }

    public int getUnregTimeout(){
        return this.unregTimeout;
    }

    public int getSipKaInterval(){
        return this.sipKaInterval;
    }

    public String getSipKaData(){
        return this.sipKaData;
    }

    public boolean getAllowContactRewrite(){
        return this.allowContactRewrite;
    }

    public ContactRewriteMethod getContactRewriteMethod(){
        return this.contactRewriteMethod;
    }

    public boolean getAllowViaRewrite(){
        return this.allowViaRewrite;
    }

}
