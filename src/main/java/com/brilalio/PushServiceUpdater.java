/*
 * Registers this device with an application push server. The constructor gathers the app's version
 * code and a device id kept in the default shared preferences. registerOnServer then posts the
 * push token, that id, the language, the version and the platform as an in-memory download, and
 * the listener callbacks only log the outcome.
 */
package com.brilalio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

import org.weltalor.download.Download;
import org.weltalor.download.MemoryDownload;
import org.weltalor.util.Logger;

public class PushServiceUpdater implements Download.Listener {

    protected final Context context;
    protected final URL registerUrl;

    protected String deviceId;
    protected final int versionCode;

    public Context getContext() {
        return context;
    }

    public URL getRegisterUrl() {
        return registerUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * 
     * @param context context
     * @param registerUrl url used to register in application server to receive pushes
     */
    public PushServiceUpdater(Context context, URL registerUrl) {
        this.context = context;
        this.registerUrl = registerUrl;

        // The version code is read before the id; addRequestParameters sends both, with -1
        // standing in for the version when the package lookup fails.
        versionCode = getPackageVersionCode();

        loadDeviceIdFromPreferences();
    }
	
    /// Obtenemos la versión de esta aplicación para enviarla a Push Server
    private int getPackageVersionCode() {
        int versionCode;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.except(getClass(), e);
            versionCode = -1;
        }

        return versionCode;
    }

    private static final String PUSH_PREFERENCES_KEY = "__push_user";

    private void loadDeviceIdFromPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        deviceId = preferences.getString(PUSH_PREFERENCES_KEY, "");
        // An id is chosen once and stored, so later instances send the same value: first the
        // stored preference, then the secure ANDROID_ID setting, and, when that setting is null or
        // empty, the absolute value of a time-seeded random long.
        if (deviceId.length() == 0) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null || deviceId.length() == 0) {
                Random r = new Random(System.currentTimeMillis());
                long value = Math.abs(r.nextLong());
                deviceId = Long.toString(value);
            }
            // commit writes synchronously, so the id is saved before the constructor returns.
            preferences.edit().putString(PUSH_PREFERENCES_KEY, deviceId).commit();
        }
    }

    /**
     * Registra o actualiza el registro activo de id de dispositivo.
     */
    public void registerOnServer() {
        Logger.info("AbstractPushService", "Updating data in own server.");

        MemoryDownload.Request req = new MemoryDownload.Request(registerUrl);
        // Subclasses can override addRequestParameters to add fields; it runs before the download
        // is created and started.
        addRequestParameters(req);
        Download d = new MemoryDownload(req);
        d.addListener(this);

        // The outcome is reported to this object's listener callbacks below rather than returned
        // here.
        d.resume();
    }

    protected void addRequestParameters(Download.Request req) {
        String token = GCMRegistrar.getRegistrationId(context);

        req.addPostParameter("t", token);
        req.addPostParameter("d", deviceId);	//id de dispositivo guardado en preferencias
        req.addPostParameter("l", Locale.getDefault().getLanguage());
        req.addPostParameter("v", Integer.toString(versionCode));
        req.addPostParameter("p", "android");
    }

    @Override
    public void onDownloadStarted(Download download) {}

    @Override
    public void onDownloadRate(Download download, float rate) {}

    @Override
    public void onDownloadFinished(Download download) {
        try {
            // Only logs the trimmed response; nothing is parsed or retried, and a read error is
            // logged as well.
            String result = download.getDataAsString().trim();
            Logger.info(getClass(), "Registration result: " + result);
        } catch (IOException e) {
            Logger.except(getClass(), e);
        }
    }

    @Override
    public void onDownloadFailed(Download download) {
        Logger.error(getClass(), "Error registering on push server");
    }
}
