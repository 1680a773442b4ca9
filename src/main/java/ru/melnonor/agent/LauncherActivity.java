package ru.melnonor.agent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * The app's start: re-runs push registration, then opens the web app in the browser at the link
 * the intent carries (notification taps give room and call links), or at the chats.
 */
public final class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceApi.refreshFcmToken(this);
        Uri link = getIntent().getData();
        // The backend setting may give http links; anything else is not a web app link.
        if (link == null || !("https".equals(link.getScheme()) || "http".equals(link.getScheme()))) {
            link = DeviceApi.buildRoomLink(null);
        }
        startActivity(new Intent(Intent.ACTION_VIEW, link));
        finish();
    }
}
