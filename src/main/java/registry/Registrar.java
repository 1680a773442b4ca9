package registry;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import lookup.PackageLookup;

/** Asks the push provider to register this app again; the token comes back through onNewToken. */
public final class Registrar {
    private Registrar() {
    }

    public static void register(Context context, String provider) {
        Intent intent = new Intent(PackageLookup.ACTION_REGISTER).setPackage(provider);
        // The provider identifies the app by the package behind this PendingIntent.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        context.startService(intent);
    }
}
