/*
 * Robolectric tests for notification capture and its settings calls. Each test starts with a fresh
 * database and a new MainActivity, drives it through handleMethodCall via Answer, and reads the
 * results back through the snapshot call. Posted notifications go straight to
 * NotificationCaptureService.onNotificationPosted, so the Android listener binding takes no part.
 */
package com.prilelio.app;

import static com.prilelio.app.LedgerJobsTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import unnamed.NotificationCaptureService;

@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // Runs before the activity is built, so the activity opens a new database instead of the
        // previous test's one.
        Answer.resetDatabase();
        // The launch intent carries draftId d1, which the first test expects as openDraft; setup
        // drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("draftId", "d1")).setup();
        activity = controller.get();
    }

    private Answer call(String method, Object... keysAndValues) {
        return Answer.call(activity, method, map(keysAndValues));
    }

    private Map snapshot() {
        return (Map) call("snapshot").ok();
    }

    private Intent nextScreen() {
        // Each call takes the next activity started through the application, or null when nothing
        // was started.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private Map source(String packageName) {
        // Finds one package's entry in the snapshot's sources list; null when the package is not
        // listed.
        for (Map source : (List<Map>) snapshot().get("sources")) {
            if (packageName.equals(source.get("package"))) {
                return source;
            }
        }
        return null;
    }

    private void post(String packageName, int id, long postTime) {
        Notification notification = new Notification.Builder(activity, "bank")
                .setContentTitle("DANA").setContentText("Kamu menerima Rp50.000 dari Budi").build();
        // The post time goes into the StatusBarNotification, and the service builds its duplicate
        // key from the notification key plus this time.
        StatusBarNotification posted = new StatusBarNotification(packageName, packageName, id, null, 10001, 0,
                notification, Process.myUserHandle(), null, postTime);
        // The service reaches the database through ActivityRef, which reuses
        // LedgerDatabase.instance when it is already open.
        Robolectric.setupService(NotificationCaptureService.class).onNotificationPosted(posted);
    }

    @Test
    public void aDraftIntentOpensTheDraftAndANewerOneReplacesIt() {
        assertEquals("d1", snapshot().get("openDraft"));
        // A newer draftId replaces the open one, while an intent without draftId leaves d2 in
        // place.
        controller.newIntent(new Intent().putExtra("draftId", "d2"));
        assertEquals("d2", snapshot().get("openDraft"));
        controller.newIntent(new Intent());
        assertEquals("d2", snapshot().get("openDraft"));
    }

    @Test
    public void setSourceRoutesOnlyListedAppsToKnownAccounts() {
        // A listed package routed to an existing account shows its label and that account in
        // sources.
        call("setSource", "package", "id.dana", "account", "cash").ok();
        Map dana = source("id.dana");
        assertEquals("DANA", dana.get("label"));
        assertEquals("cash", dana.get("account"));
        // An unlisted package and an unknown account both answer invalid, and the refused route is
        // not stored.
        call("setSource", "package", "com.example.game", "account", "cash").error("invalid");
        call("setSource", "package", "ovo.id", "account", "nowhere").error("invalid");
        assertNull(source("ovo.id").get("account"));
        // An empty account clears the route, which then reads back as null.
        call("setSource", "package", "id.dana", "account", "").ok();
        assertNull(source("id.dana").get("account"));
    }

    @Test
    public void setOverlayStoresTheFlagAndAsksForThePermissionOnlyWhenMissing() {
        // Without overlay permission, enabling stores the flag and opens the overlay permission
        // screen for this app's package.
        call("setOverlay", "enabled", true).ok();
        Intent screen = nextScreen();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.getAction());
        assertEquals(Uri.parse("package:com.prilelio.app"), screen.getData());
        assertEquals(true, snapshot().get("overlay"));
        assertEquals(false, snapshot().get("overlayGranted"));

        // With the permission granted, neither enabling nor disabling opens a screen, while the
        // stored flag still follows each call.
        ShadowSettings.setCanDrawOverlays(true);
        call("setOverlay", "enabled", true).ok();
        assertNull(nextScreen());
        assertEquals(true, snapshot().get("overlayGranted"));
        call("setOverlay", "enabled", false).ok();
        assertNull(nextScreen());
        assertEquals(false, snapshot().get("overlay"));
    }

    @Test
    public void theListenerCountsOnlyWithConsentAndWhenAndroidListsTheService() {
        // The setting lists another listener and this app's service component, separated by a
        // colon.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                "com.other/.Listener:com.prilelio.app/unnamed.NotificationCaptureService");
        // Declining still opens the listener settings screen, but listener stays false without
        // consent.
        call("requestListener", "approved", false).ok();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextScreen().getAction());
        assertEquals(false, snapshot().get("listener"));

        call("requestListener", "approved", true).ok();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextScreen().getAction());
        assertEquals(true, snapshot().get("listener"));
        // With the service removed from the setting, listener turns false with no new call, so
        // snapshot reads the setting each time.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners", "com.other/.Listener");
        assertEquals(false, snapshot().get("listener"));
    }

    @Test
    public void scanActiveAlwaysAnswersStateWithTheConsentMessage() {
        // The answer is a state error both before and after consent; only the message changes.
        Answer before = call("scanActive");
        before.error("state");
        assertEquals("Aktifkan akses notifikasi di PrileLio dulu.", before.message);
        call("requestListener", "approved", true).ok();
        Answer after = call("scanActive");
        after.error("state");
        assertEquals("Android belum menghubungkan akses notifikasi PrileLio.", after.message);
    }

    @Test
    public void aRoutedBankNotificationBecomesOneDraft() {
        call("requestListener", "approved", true).ok();
        call("setSource", "package", "id.dana", "account", "cash").ok();
        // The same package, id and post time posted twice must give exactly one draft.
        post("id.dana", 1, 5000L);
        post("id.dana", 1, 5000L);
        List<Map> drafts = (List<Map>) snapshot().get("drafts");
        assertEquals(1, drafts.size());
        Map draft = drafts.get(0);
        assertEquals("DANA", draft.get("source"));
        assertEquals("cash", draft.get("account"));
        assertEquals("DANA \u00b7 Kamu menerima Rp50.000 dari Budi", draft.get("excerpt"));
        assertEquals(5000L, ((Number) draft.get("time")).longValue());
        // The draft has no type or amount; the saveEntry call that accepts it supplies them.
        assertFalse(draft.containsKey("type") || draft.containsKey("amount"));

        // Saving an entry from the draft copies the draft's source label onto the entry.
        call("saveEntry", "draftId", draft.get("id"), "type", "in", "amount", 50000, "category", "Hadiah").ok();
        assertEquals("DANA", ((Map) ((List) snapshot().get("entries")).get(0)).get("source"));
    }

    @Test
    public void notificationsWithoutConsentListingOrRouteGiveNoDraft() {
        call("setSource", "package", "id.dana", "account", "cash").ok();
        // Posted before consent, so it is ignored even though the route exists.
        post("id.dana", 1, 5000L);
        call("requestListener", "approved", true).ok();
        // After consent, one package is not in the source list and the other has no route, so
        // neither makes a draft.
        post("com.example.game", 2, 6000L);
        post("ovo.id", 3, 7000L);
        assertTrue(((List) snapshot().get("drafts")).isEmpty());
    }
}
