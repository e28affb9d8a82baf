/*
 * Immutable credential for one realm and authentication scheme, holding either a plain password or
 * a hashed digest as marked by DataType.
 */
package com.syratec.softphone;

import com.syratec.utility.Preconditions;

public final class CredInfo {

    public enum DataType {
        PLAIN_PASSWD(0), HASHED_DIGEST(1);

        private final int value;

        DataType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final String realm;
    private final String scheme;
    private final String username;
    private final DataType dataType;
    private final String data;

    /**
     * Scheme and username must be non-null and non-empty, while realm and data only need to be
     * non-null, so an empty realm or an empty data string is accepted. Scheme and username are
     * checked before realm, so when several arguments are bad the scheme failure is reported
     * first.
     */
    public CredInfo(String realm, String scheme, String username, DataType dataType, String data) {
        Preconditions.checkNotNull(scheme);
        Preconditions.checkArgument(!scheme.isEmpty());
        Preconditions.checkNotNull(username);
        Preconditions.checkArgument(!username.isEmpty());
        this.realm = Preconditions.checkNotNull(realm);
        this.scheme = scheme;
        this.username = username;
        this.dataType = Preconditions.checkNotNull(dataType);
        this.data = Preconditions.checkNotNull(data);

    }

    public String getRealm() {
        return realm;
    }

    public String getScheme() {
        return scheme;
    }

    public String getUsername() {
        return username;
    }

    public DataType getDataType() {
        return this.dataType;
    }

    public String getData() {
        return data;
    }
}
