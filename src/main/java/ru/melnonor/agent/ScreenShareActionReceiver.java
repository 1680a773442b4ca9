/*
 * Any broadcast it receives stops ScreenShareService, whatever the intent holds; the stop action
 * of the screen-share notification targets it.
 */
package ru.melnonor.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScreenShareActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent ignored) {
        context.stopService(new Intent(context, ScreenShareService.class));
    }
}
