package app.certs;

import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import common.AbstractCertificate;
import common.Certificate;

abstract class CertificateBase extends AbstractCertificate {
    private final int hash;

    // The hash is computed from the first 25 bytes of the certificate only.
    protected CertificateBase(byte[] prefix) {
        Preconditions.checkArgument(prefix.length == 25);
        this.hash = Arrays.hashCode(prefix);
    }

    protected static byte[] encodeLatin1(String text) {
        try {
            return text.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final int getHash() {
        return this.hash;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Certificate)) {
            return false;
        } else {
            try {
                if (((Certificate)other).getHash() != this.hash) {
                    return false;
                }

                IObjectWrapper wrapped = ((Certificate)other).getWrapper();
                if (wrapped == null) {
                    return false;
                }

                byte[] otherBytes = (byte[])ObjectWrapper.unwrap(wrapped);
                return Arrays.equals(this.getEncodedBytes(), otherBytes);
            } catch (RemoteException e) {
                Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
                return false;
            }
        }
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final IObjectWrapper getWrapper() {
        return ObjectWrapper.wrap(this.getEncodedBytes());
    }

    abstract byte[] getEncodedBytes();
}
