/*
 * Runs for every posted notification. It reads the capture preferences and drops anything lacking
 * consent, a listed package or an account route. It then builds a draft JSON with a random id, the
 * source label, the routed account, a text excerpt capped at 460 characters and the post time, and
 * stores it through the shared LedgerDatabase.
 */
package unnamed;

import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Turns a notification of a listed source app into a draft for the account routed to that app,
 * once consent was given. The user gives the type and amount when accepting the draft.
 */
public final class NotificationCaptureService extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        SharedPreferences prefs = AppSettings.prefs(this);
        String packageName = notification.getPackageName();
        String label = AppSettings.sourceLabels.get(packageName);
        String account = prefs.getString("source:" + packageName, null);
        // All three must hold; a route set before consent still gives nothing.
        if (!prefs.getBoolean("consent", false) || label == null || account == null) {
            return;
        }
        Bundle extras = notification.getNotification().extras;
        ArrayList<String> parts = new ArrayList<>();
        // Title first, then text; missing or empty parts are skipped, so no stray separator
        // appears.
        for (String key : new String[]{Notification.EXTRA_TITLE, Notification.EXTRA_TEXT}) {
            CharSequence part = extras.getCharSequence(key);
            if (part != null && part.length() > 0) {
                parts.add(part.toString());
            }
        }
        String excerpt = String.join(" \u00b7 ", parts);
        JSONObject draft = new JSONObject(MapBuilders.mapOf(
                JsonUtils.pair("id", UUID.randomUUID().toString()),
                JsonUtils.pair("source", label),
                JsonUtils.pair("account", account),
                JsonUtils.pair("excerpt", excerpt.substring(0, Math.min(excerpt.length(), 460))),
                JsonUtils.pair("time", notification.getPostTime())));
        try {
            LedgerDatabase database = new ActivityRef(this).invoke();
            // The notification key plus post time marks this posting, so the same notification
            // delivered twice yields the same string.
            database.saveDraft(draft, Collections.singleton(notification.getKey() + "@" + notification.getPostTime()));
        } catch (Exception e) {
            // Any failure is logged and dropped, so the listener callback itself never throws.
            Log.w("NotificationCapture", "The notification could not become a draft.", e);
        }
    }
}
