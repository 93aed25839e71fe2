package org.cocos2dx.lua;

import android.content.Context;
import android.content.Intent;

/**
 * Shared constants and helpers for push notifications.
 */
public final class CommonUtilities {

    // give your server registration url here
    static final String SERVER_URL = "http://push.example/android_device_token.php"; 
    
    // Google project id
    static final String SENDER_ID = "YOUR_SENDER_ID"; 

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCMDemo";

    /**
     * Receivers must register for this exact action string to get displayMessage broadcasts.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.google.android.gcm.DISPLAY_MESSAGE";

    /**
     * Senders and receivers must both use this key to store and read the message text.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // The message goes out as an app-wide broadcast and is not shown here directly.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
