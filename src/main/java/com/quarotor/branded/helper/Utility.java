package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.quarotor.branded.activity.MainActivity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class Utility {

    public static int pixelsFromDP(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which gives 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String truncate(String text, int length) {
        // Keeps the first length characters: truncate("Morning", 4) is "Morn". Text that is
        // already short enough comes back unchanged.
        return text.length() > length ? text.substring(0, length) : text;
    }

    /**
     * Opens the activity's section for app://listenlive, app://podcasts or app://chat/<show>. The
     * title and extras are for links that carry them; these sections take none.
     */
    public static void deepLink(String url, String title, MainActivity activity, Bundle extras) {
        if (url == null || !url.startsWith("app://")) {
            return;
        }
        String[] path = url.substring("app://".length()).split("/", 2);
        // Percent escapes are decoded, so Morning%20Show becomes Morning Show; a plus sign also
        // becomes a space.
        String show = path.length > 1 ? URLDecoder.decode(path[1], StandardCharsets.UTF_8) : null;
        activity.showSection(path[0], show);
    }
}
