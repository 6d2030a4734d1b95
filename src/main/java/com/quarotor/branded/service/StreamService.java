/*
 * Plays the stream URL kept in resources under the STREAM player type, and sends its notification
 * action to the live-stream control receiver.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Plays the station's live stream.
 */
public class StreamService extends PlayerService {

    public StreamService() {
        super(BrandedApplication.PlayerType.STREAM, NotificationPlayerBroadcastReceiver.class);
    }

    @Override
    protected String getAudioUrl() {
        return getString(R.string.stream_url);
    }

    @Override
    protected String getAudioTitle() {
        return getString(R.string.live_stream);
    }
}
