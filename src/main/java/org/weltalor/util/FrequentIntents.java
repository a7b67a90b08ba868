/*
 * Builds intents for maps, the phone, the web and mail, and hands each to StartChooser with a
 * title and an error string resource. StartChooser always shows a chooser and turns
 * ActivityNotFoundException into a short toast, so callers get no exception when an app is
 * missing.
 */
package org.weltalor.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.weltalor.R;

/**
 * Starts the usual outside apps through a chooser: maps, dialer, browser, mail. If no app can do
 * it, a toast says so.
 */
public final class FrequentIntents {

    private FrequentIntents() {}

    /**
     * @param label the name the map shows at the point
     */
    public static void ShowMapCoordinates(Context context, double latitude, double longitude, String label) {
        String point = latitude + "," + longitude;
        // Example: 48.1, 11.5 and the label "Hall" give geo:48.1,11.5?q=48.1%2C11.5(Hall).
        Uri uri = Uri.parse("geo:" + point + "?q=" + Uri.encode(point + "(" + label + ")"));
        StartChooser(context, new Intent(Intent.ACTION_VIEW, uri), R.string.intent_map_choose, R.string.intent_map_error);
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void CallPhone(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        StartChooser(context, intent, R.string.intent_phone_choose, R.string.intent_phone_error);
    }

    public static void OpenURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        StartChooser(context, intent, R.string.intent_open_choose, R.string.intent_open_error);
    }

    public static void SendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This type asks for apps that take mail messages; EXTRA_EMAIL must be an array, even for
        // one address.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        StartChooser(context, intent, R.string.intent_email_choose, R.string.intent_email_error);
    }

    private static void StartChooser(Context context, Intent intent, int chooseTitle, int errorMessage) {
        try {
            // The chooser title is a string resource read through the given context.
            context.startActivity(Intent.createChooser(intent, context.getString(chooseTitle)));
        } catch(ActivityNotFoundException e) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
