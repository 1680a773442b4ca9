package app.certs;

final class EmptyCertificate extends CachedCertificate  {
    EmptyCertificate(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] createBytes() {
        return CertificateBase.encodeLatin1("");
    }
}
