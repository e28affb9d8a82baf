/*
 * Immutable listening configuration for a transport. The start port and port range are required
 * and fixed in the Builder constructor; public and bound addresses, TLS settings and a QoS type
 * are optional and added through chained setters before build(). It also defines the QosType enum
 * shared with TlsSettings, and a static checkPort helper that tests whether a port can currently
 * be bound for both TCP and UDP.
 */
package com.syratec.softphone;

import com.syratec.utility.Preconditions;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;

public final class TransportConf 
{
    /**
     * Inclusive bounds for the start port and for checkPort; MIN_PORT_NUMBER is also the lower
     * bound of the port range.
     */
    public static final int MIN_PORT_NUMBER = 0;
    public static final int MAX_PORT_NUMBER = 65535;

    /**
     * Traffic class codes 0 to 4, read back through getValue().
     */
    public enum QosType
    {
        QOS_TYPE_BEST_EFFORT (0),		/**< 0, best-effort	*/
        QOS_TYPE_BACKGROUND  (1),		/**< 1, background	*/
        QOS_TYPE_VIDEO	     (2),		/**< 2, video		*/ 
        QOS_TYPE_VOICE	     (3),		/**< 3, voice		*/ 
        QOS_TYPE_CONTROL     (4);	        /**< 4, control	        */
        
        private final int value;

        private QosType(int value) 
        {
                this.value = value;
        }

        /**
         * Get unique ID of this instance.
         */
        public int getValue() 
        {
                return value;
        }        
    }
    
    public static final class Builder 
    {
        private final int port;
        private final int portRange;
        /**
         * Optional values stay null until set. Their setters refuse null, and the two address
         * setters also refuse empty strings.
         */
        private String boundAddr = null;
        private String publicAddr = null;
        private TlsSettings tlsSettings = null;
        private QosType qosType = QosType.QOS_TYPE_BEST_EFFORT;
        
        /**
         * The port must lie in 0..65535 and portRange in 0..(65535 - port), so port + portRange
         * never exceeds 65535. For example, port 5060 allows a range of at most 60475. Both checks
         * run before any field is set.
         */
        public Builder(int port, int portRange)
        {
            Preconditions.checkArgument((port >= MIN_PORT_NUMBER) && (port <= MAX_PORT_NUMBER));
            Preconditions.checkArgument((portRange >= MIN_PORT_NUMBER) && (portRange <= MAX_PORT_NUMBER - port));
            this.port = port;
            this.portRange = portRange;
        }
        
        public Builder publicAddr(String publicAddr)
        {
            Preconditions.checkNotNull(publicAddr);
            Preconditions.checkArgument(!publicAddr.isEmpty());
            this.publicAddr = publicAddr;
            return this;
        }
        
        public Builder boundAddr(String boundAddr)
        {
            Preconditions.checkNotNull(boundAddr);
            Preconditions.checkArgument(!boundAddr.isEmpty());
            this.boundAddr = boundAddr;
            return this;
        }
        
        public Builder tlsSettings(TlsSettings tlsSettings)
        {
            Preconditions.checkNotNull(tlsSettings);
            this.tlsSettings = tlsSettings;
            return this;
        }
        
        public Builder qosType(QosType qosType)
        {
            Preconditions.checkNotNull(qosType);
            this.qosType = qosType;
            return this;
        }
        
        public TransportConf build()
        {
            return new TransportConf(this);
        }
    }
    
    private final int port;
    private final int portRange;	
    private final String publicAddr;
    private final String boundAddr;
    private final TlsSettings tlsSettings;
    private final QosType qosType;
    
    private TransportConf(Builder builder)
    {
        this.port = builder.port;
        this.portRange = builder.portRange;
        this.publicAddr = builder.publicAddr;
        this.boundAddr = builder.boundAddr;
        this.tlsSettings = builder.tlsSettings;
        this.qosType = builder.qosType;
    }

    public int getPort() 
    {
        return port;
    }

    public int getPortRange()
    {
        return portRange;
    }

    public String getPublicAddr()
    {
        return publicAddr;
    }

    public String getBoundAddr()
    {
        return boundAddr;
    }

    public TlsSettings getTlsSettings()
    {
        return tlsSettings;
    }

    public QosType getQosType() 
    {
        return qosType;
    }
    
    /**
     * Binds a TCP ServerSocket and then a UDP DatagramSocket on the port, and returns true only if
     * both succeed. Any IOException, such as the port already being in use, yields false. Both
     * sockets are closed before returning, so a true result does not reserve the port.
     */
    public static boolean checkPort(int port)
    {
        // An out-of-range port is rejected here, before any socket is opened.
        Preconditions.checkArgument((port >= MIN_PORT_NUMBER) && (port <= MAX_PORT_NUMBER), "Invalid start port: " + port);
        ServerSocket ss = null;
        DatagramSocket ds = null;
        try 
        {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            return true;
        } 
        catch (IOException e) 
        {
            return false;
        } 
        finally 
        {
            // Each socket is closed only if it was created; when the ServerSocket fails, ds is
            // still null.
            if (ds != null) 
            {
                ds.close();
            }
            if (ss != null) 
            {
                try 
                {
                    ss.close();
                } 
                catch (IOException e) 
                {
                        // A failure while closing the ServerSocket is rethrown unchecked rather
                        // than turned into a false result.
                        throw new RuntimeException("Should not be thrown.", e);
                }
            }
        }
    }
    
}
