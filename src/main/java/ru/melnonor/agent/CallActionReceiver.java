package ru.melnonor.agent;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Decline from the call notification: the call is rejected at the backend. */
public final class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"reject".equals(intent.getStringExtra("ritm_call_action"))) {
            return;
        }
        String callId = intent.getStringExtra("ritm_call_id");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.cancel(DeviceApi.toNotificationId(callId));
        }
        IncomingCallActivity.sendCallFinishedBroadcast(context, callId);
        // The receiver stays alive until the request has ended.
        PendingResult result = goAsync();
        DeviceApi.sendCallAction(context, callId, intent.getStringExtra("ritm_room_id"), "reject", result::finish);
    }
}
