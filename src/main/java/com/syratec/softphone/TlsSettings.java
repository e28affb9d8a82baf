/*
 * Immutable TLS options for a transport, assembled through the nested Builder. Each setter checks
 * and stores one value, and build() copies every field into a new TlsSettings whose getters only
 * read them back. String settings stay null until set, because their setters refuse null and empty
 * strings, so null in a built object means the setter was never called. The QoS type reuses
 * TransportConf.QosType, the enum TransportConf uses for its own QoS setting.
 */
package com.syratec.softphone;

import com.syratec.softphone.TransportConf.QosType;
import com.syratec.utility.Preconditions;

public final class TlsSettings 
{
    /**
     * TLS protocol choices, each with a fixed integer code returned by getValue(). UNSPECIFIED (0)
     * is the Builder default. The codes are not in declaration order: TLSV1_2 has ordinal 1 but
     * code 33, so ordinal() cannot stand in for getValue().
     */
    public enum Method
    {
        UNSPECIFIED  (0),
        TLSV1_2      (33),
        TLSV1_1      (32),
        TLSV1        (31),
        SSLV2        (20),
        SSLV3        (30),
        SSLV23       (23);
        
        private final int value;
        private Method(int value) 
        {
            this.value = value;
        }
        
        public int getValue() 
        {
            return value;
        }
    };
    
    /**
     * Collects settings through chained setters that each return this. Every field has a default,
     * so build() works even if no setter was called.
     */
    public static final class Builder
    {
        private String caListFile = null;
        private String certFile = null;
        private String privKeyFile = null;
        private String password = null;
        private Method method = Method.UNSPECIFIED;
        private boolean verifyServer = false;
        private boolean verifyClient = false;
        private boolean requireClientCert = false;
        private QosType qosType = QosType.QOS_TYPE_BEST_EFFORT; 
        /**
         * Defaults to true, unlike the three verification flags, which start false.
         */
        private boolean qosInoreError = true;
        
        /**
         * Null and empty paths are checked before the assignment, so a rejected call leaves the
         * previous value untouched.
         */
        public Builder caListFile(String caListFile)
        {
            Preconditions.checkNotNull(caListFile);
            Preconditions.checkArgument(!caListFile.isEmpty());
            this.caListFile = caListFile;
            return this;
        }
        
        public Builder certFile(String certFile)
        {
            Preconditions.checkNotNull(certFile);
            Preconditions.checkArgument(!certFile.isEmpty());
            this.certFile = certFile;
            return this;            
        }
        
        public Builder privKeyFile(String privkeyFile)
        {
            Preconditions.checkNotNull(privkeyFile);
            Preconditions.checkArgument(!privkeyFile.isEmpty());
            this.privKeyFile = privkeyFile;
            return this;
        }
        
        /**
         * Same null and empty checks as the file setters. An empty password cannot be stored, so
         * "no password" is expressed by never calling this.
         */
        public Builder password(String password) 
        {
            Preconditions.checkNotNull(password);
            Preconditions.checkArgument(!password.isEmpty());
            this.password = password;
            return this;
        }
        
        /**
         * A null method is rejected; pass UNSPECIFIED to go back to the default choice.
         */
        public Builder method(Method method)
        {
            this.method = Preconditions.checkNotNull(method);
            return this;
        }
        
        public Builder verifyServer(boolean verifyServer) 
        {
            this.verifyServer = verifyServer;
            return this;
        }
        
        public Builder verifyClient(boolean verifyClient) 
        {
            this.verifyClient = verifyClient;
            return this;
        }
        
        public Builder requireClientCert(boolean requireClientCert) 
        {
            this.requireClientCert = requireClientCert;
            return this;
        }
        
        public Builder qosType(QosType qosType)
        {
            this.qosType = Preconditions.checkNotNull(qosType);
            return this;
        }
        
        public Builder qosInoreError(boolean qosInoreError)
        {
            this.qosInoreError = qosInoreError;
            return this;
        }
        
        /**
         * Each call creates a separate TlsSettings from the builder's current values. Later setter
         * calls on the same builder do not change settings already built.
         */
        public TlsSettings build() 
        {
            return new TlsSettings(this);
        }
    }
    
    private final String caListFile;
    private final String certFile;
    private final String privKeyFile;
    private final String password;
    private final Method method;
    private final boolean verifyServer;
    private final boolean verifyClient;
    private final boolean requireClientCert;
    private final QosType qosType;
    private final boolean qosInoreError; 

    /**
     * Copies every builder field. Strings and enums are immutable, so the result cannot change
     * after construction.
     */
    private TlsSettings(Builder builder)
    {
        this.caListFile = builder.caListFile;
        this.certFile = builder.certFile;
        this.privKeyFile = builder.privKeyFile;
        this.password = builder.password;
        this.method = builder.method;
        this.verifyServer = builder.verifyServer;
        this.verifyClient = builder.verifyClient;
        this.requireClientCert = builder.requireClientCert;
        this.qosType = builder.qosType;
        this.qosInoreError = builder.qosInoreError;
    }

    public String getCaListFile() {
        return caListFile;
    }

    public String getCertFile() {
        return certFile;
    }

    public String getPrivKeyFile() {
        return privKeyFile;
    }

    public String getPassword() {
        return password;
    }

    public Method getMethod() {
        return method;
    }

    public boolean isVerifyServer() {
        return verifyServer;
    }

    public boolean isVerifyClient() {
        return verifyClient;
    }

    public boolean isRequireClientCert() {
        return requireClientCert;
    }

    public QosType getQosType() {
        return qosType;
    }

    public boolean isQosInoreError() {
        return qosInoreError;
    }
    
    
}
