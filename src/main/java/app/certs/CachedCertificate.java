package app.certs;

import java.lang.ref.WeakReference;

abstract class CachedCertificate extends CertificateBase {
    private static final WeakReference<byte[]> EMPTY_REF = new WeakReference<>(null);
    private WeakReference<byte[]> cache;

    CachedCertificate(byte[] prefix) {
        super(prefix);
        this.cache = CachedCertificate.EMPTY_REF;
    }

    // Creates the bytes lazily and only keeps them weakly referenced.
    @Override
    final byte[] getEncodedBytes() {
        synchronized(this) {
            byte[] bytes = this.cache.get();
            if (bytes == null) {
                bytes = this.createBytes();
                this.cache = new WeakReference<>(bytes);
            }

            return bytes;
        }
    }

    protected abstract byte[] createBytes();
}
