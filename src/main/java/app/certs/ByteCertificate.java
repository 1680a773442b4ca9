package app.certs;

import java.util.Arrays;

final class ByteCertificate extends CertificateBase {
    private final byte[] bytes;

    ByteCertificate(byte[] bytes) {
        super(Arrays.copyOfRange(bytes, 0, 25));
        this.bytes = bytes;
    }

    @Override
    final byte[] getEncodedBytes() {
        return this.bytes;
    }
}
