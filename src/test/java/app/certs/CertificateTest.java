package app.certs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.android.gms.dynamic.IObjectWrapper;

import java.util.Arrays;

import common.AbstractCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
    private static byte[] bytes(int length, int last) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) 7);
        bytes[length - 1] = (byte) last;
        return bytes;
    }

    @Test
    public void comparesByPrefixHashAndWholeBytes() {
        ByteCertificate certificate = new ByteCertificate(bytes(40, 1));
        assertEquals(certificate, new ByteCertificate(bytes(40, 1)));
        // Same first 25 bytes, so the same hash, but other bytes after them.
        ByteCertificate other = new ByteCertificate(bytes(40, 2));
        assertEquals(certificate.hashCode(), other.hashCode());
        assertNotEquals(certificate, other);
        // Another kind of certificate with the same hash but no wrapped bytes.
        AbstractCertificate empty = new AbstractCertificate() {
            @Override
            public int getHash() {
                return certificate.getHash();
            }

            @Override
            public IObjectWrapper getWrapper() {
                return null;
            }
        };
        assertNotEquals(certificate, empty);
    }
}
