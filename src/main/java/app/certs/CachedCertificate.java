package app.certs;

import java.lang.ref.WeakReference;

abstract class CachedCertificate extends CertificateBase {
    private static final WeakReference EMPTY_REF = new WeakReference((Object)null);
    private WeakReference cache;

    CachedCertificate(byte[] prefix) {
        super(prefix);
        this.cache = CachedCertificate.EMPTY_REF;
    }

    // Creates the bytes lazily and only keeps them weakly referenced.
    @Override
    final byte[] getEncodedBytes() {
        synchronized(this) {
            byte[] bytes = (byte[])this.cache.get();
            if (bytes == null) {
                bytes = this.createBytes();
                this.cache = new WeakReference(bytes);
            }

            return bytes;
        }
    }

    protected abstract byte[] createBytes();
}
