/*
 * Serves as the Android end of a method channel: handleMethodCall turns each named call and its
 * map arguments into ledger database, preference, system settings or file picker actions, and
 * answers through the MethodResult it is given. Calls that need a document go through
 * openFilePicker, which stores the method name and result in pendingFilePick and opens the system
 * document screen; onActivityResult later passes the chosen Uri, plus any bytes savePdf left in
 * pendingPdfBytes, to FileWriteTask on a new thread. draftId is shared state filled from launch
 * and new intents, reported by snapshot and cleared by ackDraft. compressImage and readLimited cap
 * the size of image input and downsample it before it is stored.
 */
package com.prilelio.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.ActivityRef;
import unnamed.LazyDatabase;
import unnamed.LedgerDatabase;
import unnamed.FileWriteTask;
import unnamed.AppSettings;
import unnamed.ListOps;
import unnamed.CollectionHelpers;
import unnamed.CollectionUtils;
import unnamed.EmptyMaps;
import unnamed.MapBuilders;
import unnamed.MethodCall;
import unnamed.MethodResult;
import unnamed.BaseActivity;
import unnamed.ErrorReporter;
import unnamed.JsonUtils;
import unnamed.NotificationCaptureService;
import unnamed.FieldPair;
import unnamed.StringSplitter;

public final class MainActivity extends BaseActivity {
    public static final int NO_REQUEST = 0;

    /**
     * Every database access in this class goes through getDatabase, which returns whatever this
     * provider's get yields.
     */
    public final LazyDatabase databaseProvider;
    public String draftId;
    /**
     * Holds the channel method name as first and its MethodResult as second while a document
     * picker is open; non-null means a pick is outstanding and blocks a second one.
     */
    public FieldPair pendingFilePick;
    /**
     * Set only by savePdf, and read and reset to null by onActivityResult before it checks whether
     * the pick succeeded.
     */
    public byte[] pendingPdfBytes;

    public MainActivity() {
        ActivityRef databaseFactory = new ActivityRef(this);
        databaseProvider = new LazyDatabase(databaseFactory);
    }

    /**
     * Each branch answers result at most once; argument errors, state errors and anything else
     * thrown are mapped to three error codes by the catch blocks at the end.
     */
    public static final void handleMethodCall(MainActivity activity, MethodCall call, MethodResult result) {
        String method;
        String imageRequestId;
        Map args;
        LedgerDatabase database;

        method = call.method;
        Object arguments = call.arguments;
        Map rawArgs;
        // Non-map arguments, including null, fall through to the empty map, so a later args.get
        // returns null instead of failing on the cast.
        if (arguments instanceof Map) {
            rawArgs = (Map) arguments;
        } else {
            rawArgs = null;
        }
        Iterable entries;
        if (rawArgs != null && (entries = rawArgs.entrySet()) != null) {
            int capacity = CollectionHelpers.minimumCapacity(
                    MapBuilders.mapCapacity(CollectionUtils.sizeOf(entries)));
            args = new LinkedHashMap<>(capacity);
            // Keys are normalised to strings
            for (Map.Entry entry : (Iterable<Map.Entry>) entries) {
                // Keys pass through String.valueOf, so a null key ends up stored under the text
                // "null" and numeric keys become their decimal text.
                FieldPair pair = JsonUtils.pair(String.valueOf(entry.getKey()), entry.getValue());
                args.put(pair.first, pair.second);
            }
        } else {
            args = null;
        }
        if (args == null) {
            args = EmptyMaps.EMPTY;
        }
        try {
            // A null method name would make this string switch throw NullPointerException, which
            // lands in the generic "failed" branch.
            switch (method) {
                case "snapshot":
                    SharedPreferences prefs = AppSettings.prefs(activity);
                    Map data = MapBuilders.copy(activity.getDatabase().snapshot());
                    // Android keeps this secure setting as flattened component names joined by
                    // colons, or leaves it unset, in which case it is treated as empty.
                    String enabledListeners = Settings.Secure.getString(activity.getContentResolver(), "enabled_notification_listeners");
                    if (enabledListeners == null) {
                        enabledListeners = "";
                    }
                    // The listener only counts as enabled after consent and when Android lists this service
                    boolean listenerEnabled = false;
                    if (prefs.getBoolean("consent", false)) {
                        // Without stored consent the list is never checked, so listener stays
                        // false even if the system has enabled the service.
                        List enabledSplit = StringSplitter.split(enabledListeners, new char[]{':'});
                        Iterator iterator = enabledSplit.iterator();
                        while (iterator.hasNext()) {
                            String listenerString = (String) iterator.next();
                            ComponentName componentName = ComponentName.unflattenFromString(listenerString);
                            // Compares each unflattened entry with this app's
                            // NotificationCaptureService component; the first match ends the scan.
                            if (JsonUtils.areEqual(componentName, new ComponentName(activity, NotificationCaptureService.class))) {
                                listenerEnabled = true;
                                break;
                            }
                        }
                    }

                    data.put("listener", listenerEnabled);
                    // overlay is the user's stored choice, while overlayGranted reports whether
                    // the system permission is actually held; the two can differ.
                    data.put("overlay", prefs.getBoolean("overlay", false));
                    data.put("overlayGranted", Settings.canDrawOverlays(activity));
                    // One map per entry of sourceLabels, in that map's iteration order; account is
                    // the id saved by setSource under "source:" plus the package, or null if none.
                    LinkedHashMap sourceLabels = AppSettings.sourceLabels;
                    ArrayList sources = new ArrayList<>(sourceLabels.size());
                    Iterator sourceIterator = sourceLabels.entrySet().iterator();
                    while (sourceIterator.hasNext()) {
                        Map.Entry packageLabel = (Map.Entry) sourceIterator.next();
                        String packageName = (String) packageLabel.getKey();
                        String label = (String) packageLabel.getValue();
                        Map sourceMap = MapBuilders.mapOf(
                                JsonUtils.pair("package", packageName),
                                JsonUtils.pair("label", label),
                                JsonUtils.pair("account", prefs.getString("source:".concat(packageName), null))
                        );
                        sources.add(sourceMap);
                    }

                    data.put("sources", sources);
                    // openDraft is added only while a draft id from an intent is still
                    // unacknowledged.
                    String openDraft = activity.draftId;
                    if (openDraft != null) {
                        data.put("openDraft", openDraft);
                    }

                    result.success(data);
                    break;
                case "ackDraft":
                    // The id is cleared only when it equals the acknowledged one, so an ack for a
                    // different id leaves a newer draft from onNewIntent in place.
                    if (JsonUtils.areEqual(activity.draftId, args.get("id"))) {
                        activity.draftId = null;
                    }
                    result.success(null);
                    break;
                case "pickImage":
                    // pickImage and pickLogo both open an image picker; the method name stored
                    // with it is what tells the later file task which kind was asked for.
                    activity.openFilePicker(method, "image/*", null, result);
                    break;
                case "pickLogo":
                    activity.openFilePicker(method, "image/*", null, result);
                    break;
                case "getImage":
                    database = activity.getDatabase();
                    // A missing id throws NullPointerException here and a non-string id throws
                    // ClassCastException, both answered as "failed".
                    imageRequestId = (String) Objects.requireNonNull(args.get("id"));
                    result.success(LedgerDatabase.loadEntryImage(database, imageRequestId));
                    break;
                case "invoiceLogo":
                    // Unlike getImage, this reads straight from the readable database with the
                    // "invoice" kind.
                    SQLiteOpenHelper helper = activity.getDatabase();
                    imageRequestId = (String) Objects.requireNonNull(args.get("id"));
                    SQLiteDatabase readableDatabase = helper.getReadableDatabase();
                    result.success(LedgerDatabase.loadImage(readableDatabase, imageRequestId, "invoice"));
                    break;
                case "demo":
                    // The demo draft gets a fresh random id, which is also the only source id
                    // passed to saveDraft.
                    String demoId = UUID.randomUUID().toString();
                    Object accounts = Objects.requireNonNull(activity.getDatabase().snapshot().get("accounts"));
                    Map firstAccount = (Map) Objects.requireNonNull(ListOps.first((List) accounts));
                    int demoCount = AppSettings.prefs(activity).getInt("demoCount", 0);
                    // The stored counter alternates the demo: 0 gives an outgoing 42000 payment on
                    // demo-wallet, 1 an incoming 250000 transfer on demo-bank, 2 outgoing again,
                    // and so on.
                    boolean inbound = demoCount % 2 == 1;
                    Object accountId = inbound ? "demo-bank" : "demo-wallet";
                    // If the chosen demo account is absent, the draft falls back to the id of the
                    // first account in the snapshot, which therefore has to exist.
                    if (!activity.getDatabase().hasAccount(inbound ? "demo-bank" : "demo-wallet")) {
                        accountId = firstAccount.get("id");
                    }

                    // The counter is bumped before the draft is saved, so a failing save still
                    // flips the next demo's direction.
                    AppSettings.prefs(activity).edit().putInt("demoCount", demoCount + 1).apply();
                    Map mapDraft = MapBuilders.mapOf(
                            JsonUtils.pair("id", demoId),
                            JsonUtils.pair("source", "Simulasi PrileLio"),
                            JsonUtils.pair("account", accountId),
                            JsonUtils.pair("type", inbound ? "in" : "out"),
                            JsonUtils.pair("amount", Integer.valueOf(inbound ? 250000 : 42000)),
                            JsonUtils.pair("excerpt", inbound ? "Simulasi \u00b7 Transfer masuk Rp250.000" : "Simulasi \u00b7 Pembayaran QRIS berhasil Rp42.000"),
                            JsonUtils.pair("time", Long.valueOf(System.currentTimeMillis()))
                    );
                    JSONObject draftJson = new JSONObject(mapDraft);
                    database = activity.getDatabase();
                    Set sourceIds = Collections.singleton(demoId);
                    database.saveDraft(draftJson, sourceIds);
                    result.success(null);
                    break;
                case "dismiss":
                    database = activity.getDatabase();
                    // Only the draft row is removed here; draftId held by the activity is not
                    // touched.
                    String dismissedDraftId = (String) Objects.requireNonNull(args.get("id"));
                    database.deleteDraft(dismissedDraftId);
                    result.success(null);
                    break;
                case "saveInvoice":
                    // The whole normalised argument map goes to the database unchanged;
                    // validation, if any, is left to saveInvoice.
                    activity.getDatabase().saveInvoice(args);
                    result.success(null);
                    break;
                case "settleInvoice":
                    database = activity.getDatabase();
                    String id = (String) Objects.requireNonNull(args.get("id"));
                    Object entryValue = args.get("entry");
                    // entry is optional: any non-string value, including a missing one, becomes
                    // null.
                    String entryId = entryValue instanceof String ? (String) entryValue : null;
                    // time must be a Number and is passed on as epoch value in long form; a
                    // missing value is answered as "failed".
                    database.markInvoicePaid(id, entryId, ((Number) Objects.requireNonNull(args.get("time"))).longValue());
                    result.success(null);
                    break;
                case "undoSettlement":
                    database = activity.getDatabase();
                    database.markInvoiceUnpaid((String) Objects.requireNonNull(args.get("id")));
                    result.success(null);
                    break;
                case "deleteEntry":
                    database = activity.getDatabase();
                    database.deleteEntry((String) Objects.requireNonNull(args.get("id")));
                    result.success(null);
                    break;
                case "saveEntry":
                    activity.getDatabase().saveEntry(args);
                    result.success(null);
                    break;
                case "saveAccount":
                    activity.getDatabase().addAccount(args);
                    result.success(null);
                    break;
                case "createDemoAccounts":
                    activity.getDatabase().addDemoAccounts();
                    result.success(null);
                    break;
                case "setSource":
                    // Both keys must be strings; an empty account string means the mapping for
                    // this package is removed.
                    String source = (String) Objects.requireNonNull(args.get("package"));
                    String accountCode = (String) Objects.requireNonNull(args.get("account"));
                    boolean validSource;
                    // The package must be one of the known sourceLabels keys, and a non-empty
                    // account must exist; for example an unknown package or account code is
                    // answered with the "invalid" error.
                    if (AppSettings.sourceLabels.containsKey(source) && (accountCode.length() == 0 || activity.getDatabase().hasAccount(accountCode))) {
                        validSource = true;
                    } else {
                        validSource = false;
                    }

                    if (validSource) {
                        SharedPreferences.Editor editor = AppSettings.prefs(activity).edit();
                        if (accountCode.length() == 0) {
                            editor.remove("source:" + source);
                        } else {
                            editor.putString("source:" + source, accountCode);
                        }

                        editor.apply();
                        result.success(null);
                    } else {
                        throw new IllegalArgumentException("Failed requirement.");
                    }

                    break;
                case "setOverlay":
                    // Anything other than Boolean.TRUE, including a missing value or the string
                    // "true", disables the overlay.
                    boolean enabled = JsonUtils.areEqual(args.get("enabled"), Boolean.TRUE);
                    AppSettings.prefs(activity).edit().putBoolean("overlay", enabled).apply();
                    // The preference is saved before the permission check, so enabling is
                    // remembered even while the system permission screen is still pending.
                    if (enabled && !Settings.canDrawOverlays(activity)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }

                    result.success(null);
                    break;
                case "requestListener":
                    // Consent is stored only when approved is exactly TRUE, but the listener
                    // settings screen opens either way.
                    if (JsonUtils.areEqual(args.get("approved"), Boolean.TRUE)) {
                        AppSettings.prefs(activity).edit().putBoolean("consent", true).apply();
                    }

                    Intent settingsIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    activity.startActivity(settingsIntent);
                    result.success(null);
                    break;
                case "scanActive":
                    // Both paths throw, so this call always ends in a "state" error; only the
                    // message depends on whether consent was given.
                    if (AppSettings.prefs(activity).getBoolean("consent", false)) {
                        throw new IllegalStateException("Android belum menghubungkan akses notifikasi PrileLio.");
                    }

                    throw new IllegalStateException("Aktifkan akses notifikasi di PrileLio dulu.");
                case "exportCsv":
                    // A suggested file name means openFilePicker creates a new document; restore
                    // passes none so an existing file is opened.
                    activity.openFilePicker(method, "text/csv", "prilelio-riwayat.csv", result);
                    break;
                case "backup":
                    activity.openFilePicker(method, "application/json", "prilelio-cadangan.json", result);
                    break;
                case "restore":
                    activity.openFilePicker(method, "application/json", null, result);
                    break;
                case "savePdf":
                    // bytes must arrive as a byte array; any other type fails the cast and is
                    // answered as "failed".
                    byte[] bytes = (byte[]) Objects.requireNonNull(args.get("bytes"));
                    String filename = (String) Objects.requireNonNull(args.get("filename"));
                    // 8388608 is 8 MiB; a larger PDF is rejected as "invalid" before any picker
                    // opens.
                    if (bytes.length <= 8388608) {
                        // The name must be 1 to 80 letters, digits, underscores or hyphens
                        // followed by ".pdf"; for example "report_2.pdf" passes while "my
                        // report.pdf" fails on the space.
                        Pattern pattern = Pattern.compile("[A-Za-z0-9_-]{1,80}\\.pdf");
                        if (pattern.matcher(filename).matches()) {
                            activity.openFilePicker(method, "application/pdf", filename, result);
                            // The bytes are kept for onActivityResult, which hands them to
                            // FileWriteTask with the chosen Uri.
                            activity.pendingPdfBytes = bytes;
                            break;
                        }
                    }
                    throw new IllegalArgumentException("Failed requirement.");
                default:
                    // Unknown method names are answered as not implemented instead of as an error.
                    result.notImplemented();
                    break;
            }
        } catch (IllegalArgumentException e) {
            // Exception messages are passed through to the caller; only a null message is replaced
            // by a fixed text.
            String message = e.getMessage();
            result.error("invalid", message == null ? "Periksa data yang dimasukkan." : message, null);
        } catch (IllegalStateException e) {
            String message = e.getMessage();
            result.error("state", message == null ? "Tindakan tidak bisa diselesaikan." : message, null);
        } catch (Exception e) {
            // Every other exception, such as a null or cast failure in the arguments, collapses to
            // one generic message and drops the exception's own text.
            result.error("failed", "Tindakan tidak bisa diselesaikan. Coba lagi.", null);
        }
    }

    public final LedgerDatabase getDatabase() {
        return databaseProvider.get();
    }

    /**
     * A non-null title selects a create-document picker and becomes its suggested file name;
     * mimeType limits the files shown or sets the type of the new file.
     */
    public final void openFilePicker(String method, String mimeType, String title, MethodResult result) {
        if (pendingFilePick == null) {
            // A title means a new document is created, otherwise an existing one is opened
            Intent intent = new Intent(title == null ? Intent.ACTION_OPEN_DOCUMENT
                    : Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mimeType);
            if (title != null) {
                intent.putExtra(Intent.EXTRA_TITLE, title);
            }
            // onActivityResult matches this same request code to recognise the answer.
            startActivityForResult(intent, 441);
            pendingFilePick = new FieldPair(method, result);
            return;
        }
        // Reached while an earlier pick is still open; the new method and result are not stored
        // and no picker is started.
        ErrorReporter.reportFailure("Tutup pemilih file sebelumnya.");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for any other request code are left to the superclass.
        if (requestCode == 441) {
            FieldPair pending = this.pendingFilePick;
            if (pending != null) {
                String pendingMethod = (String) pending.first;
                MethodResult pendingResult = (MethodResult) pending.second;
                // The PDF bytes are taken and cleared before the outcome is checked, so a
                // cancelled pick discards them.
                byte[] pdfBytes = this.pendingPdfBytes;
                this.pendingPdfBytes = null;
                Uri data;
                if (intent != null) {
                    data = intent.getData();
                } else {
                    data = null;
                }
                if (resultCode == RESULT_OK && data != null) {
                    // Only a confirmed pick with a target Uri is handed to FileWriteTask on a new
                    // thread, which gets the result and any PDF bytes. pendingFilePick is not
                    // cleared on this path.
                    new Thread(new FileWriteTask(pendingMethod, this, data, pdfBytes, pendingResult)).start();
                    return;
                }
                // On cancel or a missing Uri the pick is cleared and the caller gets a null
                // success, so cancelling is not reported as an error.
                this.pendingFilePick = null;
                pendingResult.success(null);
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // The draft id is taken from the launch intent before the superclass sets up the rest of
        // the activity.
        draftId = getIntent().getStringExtra("draftId");
        super.onCreate(bundle);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see this one instead of the
        // launch intent.
        setIntent(intent);
        String stringExtra = intent.getStringExtra("draftId");
        // An intent without a draft id keeps the current one, so a plain relaunch does not drop an
        // unacknowledged draft.
        draftId = stringExtra == null ? draftId : stringExtra;
        // refreshHook is a shared static that may be null; when set, it is asked to refresh after
        // each new intent.
        ActivityRef refreshHook = CollectionHelpers.refreshHook;
        if (refreshHook != null) {
            refreshHook.refresh();
        }
    }

    /**
     * Logos are scaled toward a 720 pixel longest side and other images toward 1800, and the
     * result is held to at most 1 MiB.
     */
    public final byte[] compressImage(boolean isLogo, Uri uri) throws IOException {
        // The source read is capped at 20971520 bytes, which is 20 MiB.
        byte[] source = readLimited(uri, 20971520);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions into options without building a bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // The sample size doubles until the longest side divided by it is within the limit: a
            // 4000 by 3000 photo tries 4000, then 2000, then settles at 4 giving 1000; as a logo
            // it goes on to 8, giving 500.
            while (true) {
                int max = Math.max(options.outWidth, options.outHeight);
                int inSampleSize = options.inSampleSize;
                if (max / inSampleSize <= (isLogo ? 720 : 1800)) {
                    break;
                }
                options.inSampleSize = inSampleSize * 2;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
            if (bitmap != null) {
                byte[] compressed;
                try {
                    // Logos try lossless PNG first and return it if it fits in 1 MiB; a larger PNG
                    // falls through to the JPEG steps below.
                    if (isLogo) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        if (stream.size() <= 1048576) {
                            return stream.toByteArray();
                        }
                    }
                    // Lower the JPEG quality step by step until the image fits in 1 MiB
                    Iterator iterator = CollectionHelpers.listOf(new Integer[]{90, 75, 55, 35}).iterator();
                    ByteArrayOutputStream stream;
                    do {
                        if (!iterator.hasNext()) {
                            // If even quality 35 stays above 1 MiB, the image is rejected with
                            // this message.
                            throw new IllegalStateException("Gambar terlalu besar.");
                        }
                        int quality = ((Number) iterator.next()).intValue();
                        stream = new ByteArrayOutputStream();
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)) {
                            throw new IllegalStateException("Check failed.");
                        }
                    } while (stream.size() > 1048576);
                    compressed = stream.toByteArray();
                } finally {
                    // The bitmap is recycled on every path out of the try, including the early PNG
                    // return and thrown errors.
                    bitmap.recycle();
                }
                return compressed;
            }
            // Reached when the full decode produces no bitmap even though the dimensions were
            // readable.
            ErrorReporter.reportFailure("Required value was null.");
            return null;
        }
        // Reached when the bounds decode finds no positive width and height, such as data that is
        // not an image.
        ErrorReporter.report("Failed requirement.");
        return null;
    }

    /**
     * Copies the whole content at uri into memory, up to maxBytes.
     */
    public final byte[] readLimited(Uri uri, int maxBytes) throws IOException {
        InputStream stream = getContentResolver().openInputStream(uri);
        if (stream != null) {
            byte[] bytes;
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // The stream is read in 8 KiB chunks; each chunk is checked against the limit
                // before it is appended.
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = stream.read(buffer);
                    if (read != -1) {
                        // The check runs before writing, so exactly maxBytes is allowed: with a
                        // 20971520 limit, 20971000 bytes held plus an 8192-byte read is rejected.
                        if (output.size() + read > maxBytes) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        output.write(buffer, 0, read);
                        continue;
                    }
                    // A return of -1 marks end of stream; the collected bytes become the result.
                    bytes = output.toByteArray();
                    break;
                }
            } catch (Throwable e) {
                // On any failure the stream is closed through closeSuppressed and the original
                // throwable is rethrown. The success path closes it below.
                try {
                    throw e;
                } finally {
                    JsonUtils.closeSuppressed(stream, e);
                }
            }
            stream.close();
            return bytes;
        }
        // Reached when the content resolver gives no stream for the Uri.
        ErrorReporter.reportFailure("Required value was null.");
        return null;
    }
}
