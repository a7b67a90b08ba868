package com.brilalio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.weltalor.util.Logger;

/** This service receives push notifications via Google Cloud Messaging and
    shows them to the user as notifications.  The public static method
    Initialize() registers the device on GCM, or on the server through the
    given PushServiceUpdater if it is already registered on GCM.
 */
public abstract class AbstractPushService extends GCMBaseIntentService
{
    /**
     * Shared by all instances so that onRegistered can reach the updater that Initialize stored.
     * It stays null until Initialize has run in this process.
     */
    private static PushServiceUpdater pushUpdater;
    
    /** Registers the device for push messages.
     * @param p_pushUpdater A class implementing PushServiceUpdater, used to
     *        register the device on the server.
     */
    public static void Initialize(Context appContext, String senderId, PushServiceUpdater p_pushUpdater)
    {
        // Stored before either branch, because the GCM branch only finishes later in onRegistered,
        // which reads this field.
        pushUpdater = p_pushUpdater;
        
        /** Get GCM registration id */
        final String regId = GCMRegistrar.getRegistrationId(appContext);
        
        // Check if regid is already present
        if (regId != null && !regId.isEmpty())
        {
            // The device already has a GCM id, so only the server side is registered. No new GCM
            // registration is requested.
            pushUpdater.registerOnServer();
        }
        else
        {
            /** Make sure the device has the proper dependencies */
            GCMRegistrar.checkDevice(appContext);
            
            /** Make sure the manifest was properly set */
            GCMRegistrar.checkManifest(appContext);
            
            /** Register on GCM and get an ID */
            GCMRegistrar.register(appContext, senderId);
            
            // GCM registration is asynchronous. Its result arrives later through onRegistered or
            // onError.
            Logger.info("AbstractPushService", "Doing registration for push messages");
        }
    }
    
    /* -------------------------------------------------------------  */
    
    /** Subclasses provide the notification's ticker, title, icons, intent
        and content text through the abstract methods of this class.
     */
    protected AbstractPushService(String senderId)
    {
        super(senderId);
    }
    
    @Override
    protected void onError(Context context, String errorId)
    {
        Logger.error(this.getClass(), "Error: not registered on GCM " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
        // The text comes from the "message" extra. If that key is absent, msg is null and is
        // passed on as is.
        String msg = intent.getExtras().getString("message");
        Logger.info(this.getClass(), "Message received from push: " + msg);
        
        Notification notif = generateNotification(context, msg);
        showNotification(context, notif);
    }
    
    @Override
    protected void onRegistered(Context context, String regId)
    {
        Logger.info(this.getClass(), "Successfully registered on GCM. RegId is \n" + regId);
        
        // Skipped when Initialize has not run in this process, so no server registration happens
        // then.
        if(pushUpdater != null)
        {
            pushUpdater.registerOnServer();
        }
    }
    
    @Override
    protected void onUnregistered(Context context, String regId)
    {
        Logger.error(this.getClass(), "onUnregistered not implemented, how could it happen?");
    }

    protected void showNotification(Context context, Notification notification)
    {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        // The id is always 0, so each new push replaces the notification currently shown instead
        // of adding another.
        notificationManager.notify(0, notification);
    }
    
    protected Notification generateNotification(Context context, String contentText)
    {
        // The service itself is the builder's context, not the context argument. Auto-cancel
        // removes the notification once the user taps it.
        Notification notif = new NotificationCompat.Builder(this)
                .setTicker(getNotificationTicker())
                .setContentTitle(getNotificationTitle())
                .setContentText(parseContentText(contentText))
                .setSmallIcon(getNotificationIconResource())
                .setLargeIcon(getNotificationBigIcon())
                .setAutoCancel(true)
                .setContentIntent(getNotificationIntent())
                .build();
        
        return notif;
    }
    
    public abstract String getNotificationTicker();
    public abstract String getNotificationTitle();
    public abstract Bitmap getNotificationBigIcon();
    public abstract int getNotificationIconResource();
    
    public abstract PendingIntent getNotificationIntent();

    public abstract String parseContentText(String text);
}
