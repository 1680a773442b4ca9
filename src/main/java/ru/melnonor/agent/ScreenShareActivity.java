/*
 * Handles a link with call, room and optional action query parameters. action=stop stops
 * ScreenShareService. Otherwise it checks the ids, asks the user for screen-capture consent and,
 * on approval, starts ScreenShareService in the foreground with the grant. It shows no layout and
 * finishes after each outcome without animation, and the ids are saved across recreation so they
 * are still set when the consent result arrives.
 */
package ru.melnonor.agent;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.regex.Pattern;

public final class ScreenShareActivity extends Activity {
    /**
     * Identifies the consent result in onActivityResult; results with any other request code are
     * ignored.
     */
    private static final int REQUEST_CODE_MEDIA_PROJECTION = 2416;
    /**
     * Call ids must be hyphenated UUIDs with version 1 to 5 and variant 8, 9, a or b. Room ids
     * must be "direct:" followed by 32 hex digits, so a "group:" room, for example, is rejected.
     */
    private static final Pattern CALL_ID_PATTERN = Pattern.compile(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
        Pattern.CASE_INSENSITIVE
    );
    private static final Pattern ROOM_ID_PATTERN = Pattern.compile(
        "^direct:[0-9a-f]{32}$",
        Pattern.CASE_INSENSITIVE
    );

    private String callId = "";
    private String roomId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the intent is not handled again, which keeps the consent dialog from being
        // requested a second time while its result is pending.
        if (savedInstanceState != null) {
            callId = trimOrEmpty(savedInstanceState.getString("callId"));
            roomId = trimOrEmpty(savedInstanceState.getString("roomId"));
        } else {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest link.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("callId", callId);
        outState.putString("roomId", roomId);
        super.onSaveInstanceState(outState);
    }

    private void handleIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        callId = trimOrEmpty(data == null ? null : data.getQueryParameter("call"));
        roomId = trimOrEmpty(data == null ? null : data.getQueryParameter("room"));
        // Stop is checked before validation, so a stop link needs no valid ids.
        if ("stop".equals(trimOrEmpty(data == null ? null : data.getQueryParameter("action")))) {
            stopService(new Intent(this, ScreenShareService.class));
            finishWithTransition();
            return;
        }
        if (!CALL_ID_PATTERN.matcher(callId).matches() || !ROOM_ID_PATTERN.matcher(roomId).matches()) {
            Toast.makeText(this, "Не удалось определить видеозвонок", Toast.LENGTH_SHORT).show();
            finishWithTransition();
            return;
        }

        MediaProjectionManager projectionManager =
            (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (projectionManager == null) {
            Toast.makeText(this, "Показ экрана недоступен", Toast.LENGTH_SHORT).show();
            finishWithTransition();
            return;
        }
        // The system returns the user's decision to onActivityResult under this request code.
        startActivityForResult(
            projectionManager.createScreenCaptureIntent(),
            REQUEST_CODE_MEDIA_PROJECTION
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_MEDIA_PROJECTION) {
            return;
        }
        // Declining or dismissing the dialog gives a result code other than OK, or no data.
        if (resultCode != RESULT_OK || data == null) {
            Toast.makeText(this, "Показ экрана отменён", Toast.LENGTH_SHORT).show();
            finishWithTransition();
            return;
        }
        // The result code and grant intent are passed through untouched. A foreground start is
        // needed because the service enters the foreground with the media projection type.
        ContextCompat.startForegroundService(
            this,
            ScreenShareService.createStartIntent(this, callId, roomId, resultCode, data)
        );
        finishWithTransition();
    }

    private void finishWithTransition() {
        finish();
        // Zero animations suppress the closing transition of this invisible activity.
        overridePendingTransition(0, 0);
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
