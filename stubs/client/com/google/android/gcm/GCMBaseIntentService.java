/* Stand-in for Google Cloud Messaging's client library (gcm.jar): the base service that turns the
   push service's intents into callbacks. */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * A registration intent (see GCMRegistrar) with a "registration_id" extra stores the id and reaches
 * onRegistered, one with an "error" extra reaches onError. Any other intent is a push message (its
 * text in the "message" extra) and reaches onMessage. The stand-in push service never unregisters a
 * device, so nothing reaches onUnregistered.
 */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String senderId) {
        super("GCMIntentService-" + senderId);
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMRegistrar.INTENT_REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            // Every error reaches onError in this stub; gcm.jar first passes SERVICE_NOT_AVAILABLE
            // to onRecoverableError and, if that returns true, retries the registration with
            // backoff.
            if (error != null) {
                onError(context, error);
            } else {
                String regId = intent.getStringExtra("registration_id");
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            }
        } else {
            onMessage(context, intent);
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
