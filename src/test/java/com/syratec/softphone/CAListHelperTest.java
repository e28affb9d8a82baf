/*
 * Tests CAListHelper.writeCAListFile, which writes the trusted certificates of a keystore to a PEM
 * file. The false flag replaces the file and true appends to it. The keystore helper builds a
 * keystore file with password "secret" and at most one trusted entry, and read parses every X.509
 * certificate back out of the PEM file.
 */
package com.syratec.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CAListHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File keystore(Certificate cert) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty keystore, which must happen before entries can be
        // set or the keystore stored.
        ks.load(null, null);
        if (cert != null) {
            ks.setCertificateEntry("ca", cert);
        }
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, "secret".toCharArray());
        }
        return file;
    }

    private static List<Certificate> read(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            // generateCertificates reads every certificate in the stream, so appended PEM blocks
            // are each counted.
            return new ArrayList<>(CertificateFactory.getInstance("X.509").generateCertificates(in));
        }
    }

    @Test
    public void writesTrustedCertificatesAsPem() throws Exception {
        Certificate cert;
        try (InputStream in = getClass().getResourceAsStream("ca.pem")) {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        File ks = keystore(cert);
        File pem = tmp.newFile();
        // The file starts with other text, so the write with false must replace it for exactly one
        // certificate to be read back.
        Files.write(pem.toPath(), "old".getBytes());

        CAListHelper.writeCAListFile(pem, false, ks, "secret");
        assertEquals(Arrays.asList(cert), read(pem));
        for (String line : Files.readAllLines(pem.toPath())) {
            // 76 is the line width of the MIME encoder in the Base64 helper.
            assertTrue(line, line.length() <= 76);
        }

        CAListHelper.writeCAListFile(pem, true, ks, "secret");
        // The write with true appends a second copy of the same certificate.
        assertEquals(Arrays.asList(cert, cert), read(pem));
    }

    @Test
    public void keystoreWithoutTrustedEntryIsRefused() throws Exception {
        File ks = keystore(null);
        // A keystore with no trusted entry makes the write throw instead of producing an empty
        // file.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> CAListHelper.writeCAListFile(tmp.newFile(), false, ks, "secret"));
    }
}
