/*
 * Hosts the main screen and keeps track of which section it shows. A section is chosen by name
 * through showSection. The name comes either from the push url in the launch intent, by way of
 * Utility.deepLink, or from chat broadcasts received while the activity is resumed. The broadcast
 * receiver is registered in onResume and unregistered in onPause, so chat broadcasts sent while
 * paused are not received. After every section change and every lifecycle step, it writes to
 * BrandedApplication whether the chat section is in front.
 */
package com.quarotor.branded.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.parsepush.ParseReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the open section above the listen-now bar, and follows the url of the push that started it.
 */
public class MainActivity extends FragmentActivity {

    private TextView sectionTextView;
    /**
     * Name of the last accepted section. It stays null until showSection accepts a name.
     */
    private String section;
    /**
     * True between onResume and onPause; it is combined with section to set the chat flag.
     */
    private boolean resumed;

    // Chat messages that ParseReceiver sends while the chat section is in front.
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a show name is ignored, so it never opens a chat with no name.
            String show = intent.getStringExtra("deepLinkShowName");
            if (show != null) {
                showSection("chat", show);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sectionTextView = findViewById(R.id.sectionTextView);

        // Parse keeps the push JSON under this extra. A launch that no push caused has none and
        // opens no section.
        String data = getIntent().getStringExtra("com.parse.Data");
        if (data != null) {
            try {
                Utility.deepLink(new JSONObject(data).optString("url"), "", this, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** Shows the section that a link names: listenlive, podcasts, or chat with its show. */
    public void showSection(String section, String show) {
        if (section.equals("listenlive")) {
            sectionTextView.setText(R.string.section_listen_live);
        } else if (section.equals("podcasts")) {
            sectionTextView.setText(R.string.section_podcasts);
        } else if (section.equals("chat")) {
            sectionTextView.setText(getString(R.string.section_chat, show == null ? "" : show));
        } else {
            // Unknown names return before the field is written, so the previous section and its
            // text stay.
            return;
        }
        this.section = section;
        // Also called in onResume and onPause, because the chat flag depends on both the section
        // and the resumed state.
        updateChatScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before updateChatScreen, so a chat section opened in onCreate marks the chat screen
        // once the activity is in front.
        resumed = true;
        IntentFilter filter = new IntentFilter(ParseReceiver.ACTION_RESP_MESSAGE);
        // The sender adds CATEGORY_DEFAULT, and an intent's categories must all appear in the
        // filter for it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Android 13 added this flag; with it, the receiver accepts broadcasts only from within
        // the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, filter);
        }
        updateChatScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before updateChatScreen, so leaving turns the chat flag off while section keeps
        // its value for the next resume.
        resumed = false;
        unregisterReceiver(messageReceiver);
        updateChatScreen();
    }

    private void updateChatScreen() {
        BrandedApplication.getContext().setOnChatScreen(resumed && "chat".equals(section));
    }
}
