package ru.melnonor.agent;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

/** The call screen: Answer opens the call in the web app, Decline rejects it. */
public final class IncomingCallActivity extends Activity {
    private static final String ACTION_CALL_FINISHED = "ru.melnonor.agent.action.CALL_FINISHED";

    private String callId = "";
    private String roomId = "";

    /** Closes this screen when its call ends elsewhere. */
    private final BroadcastReceiver callFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (callId.equals(intent.getStringExtra("ritm_call_id"))) {
                finish();
            }
        }
    };

    static void sendCallFinishedBroadcast(Context context, String callId) {
        context.sendBroadcast(new Intent(ACTION_CALL_FINISHED)
                .setPackage(context.getPackageName())
                .putExtra("ritm_call_id", callId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
        findViewById(R.id.answer).setOnClickListener(view -> answer());
        findViewById(R.id.decline).setOnClickListener(view -> decline());
        IntentFilter filter = new IntentFilter(ACTION_CALL_FINISHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(callFinishedReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(callFinishedReceiver, filter);
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(callFinishedReceiver);
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        callId = trimOrEmpty(intent.getStringExtra("ritm_call_id"));
        roomId = trimOrEmpty(intent.getStringExtra("ritm_room_id"));
        ((TextView) findViewById(R.id.caller_name)).setText(intent.getStringExtra("ritm_caller_name"));
        ((TextView) findViewById(R.id.call_media)).setText("video".equals(intent.getStringExtra("ritm_call_media"))
                ? R.string.call_media_video
                : R.string.call_media_audio);
        if ("accept".equals(intent.getStringExtra("ritm_call_action"))) {
            answer();
        }
    }

    private void answer() {
        cancelNotification();
        DeviceApi.sendCallAction(this, callId, roomId, "accept", null);
        startActivity(new Intent(this, LauncherActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(DeviceApi.buildCallLink(roomId, callId, true)));
        finish();
    }

    private void decline() {
        cancelNotification();
        DeviceApi.sendCallAction(this, callId, roomId, "reject", null);
        finish();
    }

    private void cancelNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.cancel(DeviceApi.toNotificationId(callId));
        }
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
