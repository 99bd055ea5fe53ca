/*
 * Carries one file picker request to its end. work() switches on the method name: it compresses an
 * image, restores a backup, or builds bytes and writes them to the chosen URI. run() turns the
 * outcome into exactly one MethodResult call, posted through runOnUiThread, where pendingFilePick
 * is cleared before the reply.
 */
package unnamed;

import android.net.Uri;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.prilelio.app.MainActivity;

/**
 * Does a picker call's work on the document the user chose, off the main thread, then answers the
 * call on the main thread and releases the picker.
 */
public final class FileWriteTask implements Runnable {
    public final String method;
    public final MainActivity activity;
    public final Uri uri;
    public final byte[] pdfBytes;
    public final MethodResult result;

    public FileWriteTask(String method, MainActivity activity, Uri uri, byte[] pdfBytes, MethodResult result) {
        this.method = method;
        this.activity = activity;
        this.uri = uri;
        this.pdfBytes = pdfBytes;
        this.result = result;
    }

    @Override
    public void run() {
        // Each branch builds a callback instead of answering, so the reply runs on the UI thread
        // and not on this worker thread.
        Runnable answer;
        try {
            Object value = work();
            answer = () -> result.success(value);
        } catch (IllegalArgumentException e) {
            String message = e.getMessage();
            answer = () -> result.error("invalid", message == null ? "Periksa data yang dimasukkan." : message, null);
        } catch (IllegalStateException e) {
            String message = e.getMessage();
            answer = () -> result.error("state", message == null ? "Tindakan tidak bisa diselesaikan." : message, null);
        } catch (Exception e) {
            answer = () -> result.error("failed", "Tindakan tidak bisa diselesaikan. Coba lagi.", null);
        }
        // answer is assigned on several paths, so it is not effectively final; this copy lets the
        // lambda capture it.
        Runnable reply = answer;
        activity.runOnUiThread(() -> {
            // Cleared before replying, so a caller reacting to the answer can already open the
            // next picker.
            activity.pendingFilePick = null;
            reply.run();
        });
    }

    private Object work() throws Exception {
        byte[] bytes;
        switch (method) {
            case "pickImage":
                // Image picks return the compressed bytes and write nothing to the URI.
                return activity.compressImage(false, uri);
            case "pickLogo":
                return activity.compressImage(true, uri);
            case "restore":
                // Restore reads the whole document with no size cap and returns before the write
                // step.
                activity.getDatabase().restoreBackup(new String(activity.readLimited(uri, Integer.MAX_VALUE), StandardCharsets.UTF_8));
                return true;
            case "exportCsv":
                bytes = activity.getDatabase().exportCsv().getBytes(StandardCharsets.UTF_8);
                break;
            case "backup":
                bytes = activity.getDatabase().exportBackup().getBytes(StandardCharsets.UTF_8);
                break;
            default:
                bytes = pdfBytes;
                break;
        }
        // try-with-resources closes the stream even when write throws; either failure then reaches
        // run's catch.
        try (OutputStream stream = activity.getContentResolver().openOutputStream(uri)) {
            stream.write(bytes);
        }
        return true;
    }
}
