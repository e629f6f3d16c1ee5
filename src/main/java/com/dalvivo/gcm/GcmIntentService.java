/*
 * Turns incoming push messages into system notifications. onHandleIntent keeps only regular
 * messages; handleMessage then picks a target activity from the "type" and "resource" extras, tags
 * it with campaign extras and wraps it in a PendingIntent. buildNotification either posts at once
 * or, when an image URL is given, waits for an asynchronous fetch on the shared static queue. Each
 * branch that finishes normally calls completeWakefulIntent on the original intent, and that
 * includes both image callbacks, so the call must stay last on every path.
 */
package com.dalvivo.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalvivo.R;
import com.dalvivo.ui.BoardActivity;
import com.dalvivo.ui.ExploreActivity;
import com.dalvivo.ui.ProfileActivity;
import com.dalvivo.util.DalvivoTracker;
import com.dalvivo.util.Log;
import com.dalvivo.util.Util;

public class GcmIntentService extends IntentService {
    private static final String TAG = "GcmIntentService";
    private NotificationManager mNotificationManager;
    /**
     * Static so it outlives a single service instance; onCreate creates it only while it is still
     * null.
     */
    private static RequestQueue requestQueue;


    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This queue serves only the notification image fetch. It is made once and kept, since a
        // fetch may still be running after the service ends.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // here we handle only normal messages
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            handleMessage(intent);
        } else {
            // Non-message types post nothing, so the wake lock is released here.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }

        Log.v(TAG, "GcmIntentService onHandleIntent - " + gcm.getMessageType(intent));
    }

    private void handleMessage(final Intent messageIntent) {
        // A message must carry a "type" extra, because equals is called on it directly below.
        String type = messageIntent.getStringExtra("type");
        String message = messageIntent.getStringExtra("message");
        String imageUrl = messageIntent.getStringExtra("image_url");
        Intent intent;
        // subtext stays null on every branch of this method, so no sub text is ever set from here.
        String subtext = null;

        // based on the message type, prepare appropriate intent to be invoked on click of the notification
        if (type.equals("user_subscriptions")) {
            intent = getUserIntent(messageIntent);
        } else if (type.equals("board_creations")) {
            intent = getBoardIntent(messageIntent);
        } else if (type.equals("broadcast")) {
            String resourceType = messageIntent.getStringExtra("resource");
            if ("Board".equals(resourceType)) {
                intent = getBoardIntent(messageIntent);
            } else if ("Learning".equals(resourceType)) {
                intent = getLearningIntent(messageIntent);
            } else if ("User".equals(resourceType)) {
                intent = getUserIntent(messageIntent);
            } else {
                // A broadcast whose resource is missing or unrecognized opens the explore screen.
                intent = new Intent(this, ExploreActivity.class);
            }
        } else {
            Log.v(TAG, "unknown message type: " + type);
            // Unknown types post nothing and release the wake lock before returning.
            GcmBroadcastReceiver.completeWakefulIntent(messageIntent);
            return;
        }
        // Add campaign properties for analytics
        if(type.equals("broadcast")){
            addCampaignParams(intent,"broadcast_notification",messageIntent.getStringExtra("utm_campaign"));
        }else{
            addCampaignParams(intent,"push_notification",type);
        }

        Log.v(TAG, String.format("t: %s, m: %s", type, message));
        // NEW_TASK is required to start an activity from a service context; CLEAR_TASK makes the
        // target replace any task already open.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Using the current time as request code gives each PendingIntent its own code, so the
        // extras of an earlier notification are not reused. The int cast keeps only the low 32
        // bits, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
        buildNotification(pendingIntent, message, subtext, imageUrl, messageIntent);
    }
    private void addCampaignParams(Intent intent,String medium,String campaign)
    {
        intent.putExtra(DalvivoTracker.FIELD_SOURCE, "dalvivo");
        intent.putExtra(DalvivoTracker.FIELD_MEDIUM, medium);
        intent.putExtra(DalvivoTracker.FIELD_CAMPAIGN, campaign);
    }

    private Intent getBoardIntent(Intent messageIntent) {
        Intent intent = new Intent(this, BoardActivity.class);
        intent.putExtra("com.dalvivo.extra.BoardId", messageIntent.getStringExtra("board_id"));
        return intent;
    }
    private Intent getLearningIntent(Intent messageIntent) {
        Intent intent = new Intent(this, BoardActivity.class);
        intent.putExtra("com.dalvivo.extra.BoardId", messageIntent.getStringExtra("board_id"));
        return intent;
    }

    private Intent getUserIntent(Intent messageIntent) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("com.dalvivo.extra.UserId", messageIntent.getStringExtra("user_id"));
        return intent;
    }

    private void buildNotification(PendingIntent intent, String msg, String subtext, String imageUrl, Intent messageIntent) {
        // sendNotification reads this field later, possibly from an image callback, so it must be
        // set before either send path runs.
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle("Dalvivo")
                .setAutoCancel(true)
                // play the default notification sound
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setContentIntent(intent);

        if (subtext != null) {
            builder.setSubText(subtext);
        }
        if (imageUrl != null) {
            // if image is available, fetch and setup appropriately
            fetchImageAndSend(builder, imageUrl, messageIntent);
        } else {
            // no image available, send notification as is
            Notification notification = builder.build();
            sendNotification(notification, messageIntent);
        }

    }

    private void fetchImageAndSend(final NotificationCompat.Builder builder, String imageUrl, final Intent messageIntent) {
        // Width and height are both 64dp converted to pixels. RGB_565 decodes without alpha at two
        // bytes per pixel.
        int pix = (int) Util.dpToPix(64, this);

        // The listeners run after onHandleIntent has returned. Until one of them calls
        // sendNotification, the wakeful intent has not been completed.
        requestQueue.add(new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                    builder.setLargeIcon(response);
                    Notification notification = builder.build();
                    sendNotification(notification, messageIntent);
                }

        }, pix, pix, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // image could not be fetched, send the notification without it
                Notification notification = builder.build();
                sendNotification(notification, messageIntent);
            }
        }));
    }

    private void sendNotification(Notification notification, Intent messageIntent) {
        // The id is the current time in milliseconds truncated to int, so each new notification
        // normally gets a fresh id and is not replaced.
        mNotificationManager.notify((int) System.currentTimeMillis(), notification);
        GcmBroadcastReceiver.completeWakefulIntent(messageIntent);
    }
}
