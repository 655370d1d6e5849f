/*
 * Routes each watch message by its path. The beep path is tested before the prefix, so it is never
 * broadcast. The rest of a /phone/ path travels as the broadcast's data extra and is split on
 * slashes only to spot a purchase.
 */
package com.velrorex.wearintervaltimer;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Receives the watch's messages on the phone. "/phone/beep" beeps; any other "/phone/<rest>" is
 * handed to the phone activity's broadcast receiver, or starts the activity when a purchase is
 * asked for and no receiver takes it.
 */
public class WearIntervalTimerListenerService extends WearableListenerService {

    static final String PREFIX = "/phone/";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        if (path.equals(WearIntervalTimerWearActivity.WEAR_PATH)) {
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
                    .startTone(ToneGenerator.TONE_PROP_BEEP, 200);
        } else if (path.startsWith(PREFIX)) {
            String data = path.substring(PREFIX.length());
            Intent broadcast = new Intent("com.velrorex.wearintervaltimer.broadcast").putExtra("data", data);
            String[] parts = data.split("/");
            // sendBroadcast returns false when no receiver is registered for the action. Only
            // then, and only for buyface with an id, is the activity started: "buyface/9" starts
            // it with face_id "9", while "activeface/3" starts nothing.
            if (!LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)
                    && parts[0].equalsIgnoreCase("buyface") && parts.length > 1) {
                startActivity(new Intent(this, WearIntervalTimerActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("face_id", parts[1]));
            }
        }
    }
}
