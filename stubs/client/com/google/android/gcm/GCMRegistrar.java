/* Stand-in for Google Cloud Messaging's client library (gcm.jar): registration of the device with
   the push service. The stand-in push service answers at once with a new registration id. */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * The id is kept in the app's SharedPreferences "com.google.android.gcm". The push service's
 * answers go to the app's service named package + ".GCMIntentService", as the library's broadcast
 * receiver would start it.
 */
public final class GCMRegistrar {

    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {}

    /** The stand-in push service is present on every device, so there is nothing to check. */
    public static void checkDevice(Context context) {}

    /**
     * Throws IllegalStateException when the manifest lacks the C2D_MESSAGE permission or the
     * service that receives the push service's intents.
     */
    public static void checkManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            pm.getPermissionInfo(permission, 0);
            pm.getServiceInfo(new ComponentName(context, GetServiceClassName(context)), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Manifest lacks " + e.getMessage());
        }
    }

    /** Returns the stored registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        // Unlike the library, which returns "" once the app's version code differs from the one
        // stored with the id, this never checks the app version.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    /** The push service's answer: a new registration id, handed to the app's GCMIntentService. */
    public static void register(Context context, String senderId) {
        // Takes one sender id, where the library's register takes several.
        Intent intent = new Intent(INTENT_REGISTRATION);
        intent.setClassName(context, GetServiceClassName(context));
        intent.putExtra("registration_id", senderId + ":" + UUID.randomUUID());
        context.startService(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static String GetServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
