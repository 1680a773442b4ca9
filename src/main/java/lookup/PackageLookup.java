package lookup;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/** Finds the package that serves push registration (Google Play services on a phone). */
public final class PackageLookup {
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";

    private PackageLookup() {
    }

    public static final class Match {
        public final String name;

        Match(String name) {
            this.name = name;
        }
    }

    /** Null when no installed package serves the registration action. */
    public static Match find(PackageManager packageManager) {
        List<ResolveInfo> services = packageManager.queryIntentServices(new Intent(ACTION_REGISTER), 0);
        for (ResolveInfo info : services) {
            if (info.serviceInfo != null) {
                return new Match(info.serviceInfo.packageName);
            }
        }
        return null;
    }
}
