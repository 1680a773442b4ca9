package common;

import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/** A signing certificate that can be compared by hash and by its wrapped encoded bytes. */
public interface Certificate {
    int getHash() throws RemoteException;

    IObjectWrapper getWrapper() throws RemoteException;
}
