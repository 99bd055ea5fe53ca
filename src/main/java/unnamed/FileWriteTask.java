package unnamed;

import android.net.Uri;

import com.prilelio.app.MainActivity;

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
    }
}
