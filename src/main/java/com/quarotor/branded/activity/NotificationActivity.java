/*
 * Forwards the tapped notification's extras, push data included, as Parse's open broadcast limited
 * to this package, then finishes without showing anything.
 */
package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;

/**
 * Opened by a push notification's tap: hands the push on to ParseReceiver.onPushOpen as Parse's open
 * broadcast.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent open = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
        open.putExtras(getIntent());
        // Naming the package makes the broadcast explicit enough to reach a receiver declared in
        // the manifest on recent Android versions.
        open.setPackage(getPackageName());
        sendBroadcast(open);
        finish();
    }
}
