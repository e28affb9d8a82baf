/*
 * Locates Java trust-store files through system properties and exports a keystore's trusted
 * certificates as PEM text. writeCAListFile loads the keystore, collects its trust anchors through
 * PKIXParameters and writes each certificate between the BEGIN_CERT and END_CERT lines.
 */
package com.syratec.softphone;

import com.syratec.utility.Base64;
import com.syratec.utility.Preconditions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Set;

public final class CAListHelper {
    private CAListHelper(){}
    public final static String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    public final static String END_CERT = "-----END CERTIFICATE-----";

    /**
     * Only the suffix has its slashes turned into the platform separator, since replace binds to
     * the literal before concatenation; the java.home value is used as is.
     */
    public static String getSystemLevelDefaultKeystorePath() {
        return System.getProperty("java.home")
                        + "/lib/security/cacerts".replace('/', File.separatorChar);
    }

    /**
     * Returns null when the property is not set.
     */
    public static String getSystemLevelNonDefaultKeystorePath() {
        return System.getProperty("deployment.system.security.trusted.cacerts");
    }

    /**
     * Delegates to the non-default lookup, so both user-level paths come from the same property.
     */
    public static String getUserLevelDefaultKeystorePath() {
        return getUserLevelNonDefaultKeystorePath();
    }

    public static String getUserLevelNonDefaultKeystorePath() {
        return System.getProperty("deployment.user.security.trusted.cacerts");
    }

    public static void writeCAListFile(File fileToWrite, boolean append, File keystoreFile, String keystorePassword) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException {
        Preconditions.checkNotNull(fileToWrite);
        Preconditions.checkNotNull(keystoreFile);
        FileInputStream keystoreFileInputStream = new FileInputStream(keystoreFile);
        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileToWrite, append));
        try {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            // With no password, the keystore is loaded with a null char array.
            keystore.load(keystoreFileInputStream, keystorePassword == null ? null : keystorePassword.toCharArray());
            // PKIXParameters takes the keystore's trusted-certificate entries as trust anchors and
            // throws InvalidAlgorithmParameterException when there are none.
            PKIXParameters params = new PKIXParameters(keystore);
            Set<TrustAnchor> trustAnchors = params.getTrustAnchors();
            // Set iteration order decides the order of the PEM blocks in the output.
            for (TrustAnchor trustAnchor : trustAnchors) {
                X509Certificate cert = trustAnchor.getTrustedCert();
                bufferedWriter.write(BEGIN_CERT);
                bufferedWriter.newLine();
                // Base64 of the DER encoding forms the body of each block.
                bufferedWriter.write(Base64.encodeToChar(cert.getEncoded(), true));
                bufferedWriter.newLine();
                bufferedWriter.write(END_CERT);
                bufferedWriter.newLine();
            }
        } finally {
            // Closing the writer flushes the buffered text, so the output file is complete only
            // once this block runs.
            keystoreFileInputStream.close();
            bufferedWriter.close();
        }
    }
}
