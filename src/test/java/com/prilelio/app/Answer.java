/*
 * Test double for the channel result. handleMethodCall answers into it, and each success, error or
 * notImplemented adds to count. ok and error then assert that exactly one answer arrived. await
 * pumps the Robolectric main looper, because picker work answers through runOnUiThread.
 */
package com.prilelio.app;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.util.Map;

import org.robolectric.Shadows;

import unnamed.LedgerDatabase;
import unnamed.MethodCall;
import unnamed.MethodResult;

/** Records the one answer a call gives, the way the front end's channel would receive it. */
final class Answer implements MethodResult {
    int count;
    Object value;
    String code;
    String message;
    boolean notImplemented;

    /** Robolectric keeps statics across tests: each test opens a fresh database. */
    static void resetDatabase() {
        if (LedgerDatabase.instance != null) {
            // The old instance is closed and nulled, so ActivityRef.invoke creates a new one on
            // its next call.
            LedgerDatabase.instance.close();
        }
        LedgerDatabase.instance = null;
    }

    static Answer call(MainActivity activity, String method, Map<String, ?> args) {
        Answer answer = new Answer();
        MainActivity.handleMethodCall(activity, new MethodCall(method, args), answer);
        return answer;
    }

    /** Runs the main looper until an answer given later, from another thread, has come. */
    Answer await() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // Stops once any answer arrives or 20 seconds pass; after a timeout count stays 0, so ok
        // or error then fails.
        while (count == 0 && System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return this;
    }

    Object ok() {
        // The code is null only after success or notImplemented, so a stray error fails here and
        // shows its code and message.
        assertEquals("answers " + code + ": " + message, null, code);
        assertEquals(1, count);
        return value;
    }

    void error(String expectedCode) {
        assertEquals(1, count);
        assertEquals(message, expectedCode, code);
    }

    @Override
    public synchronized void success(Object value) {
        count++;
        this.value = value;
    }

    @Override
    public synchronized void error(String code, String message, Object details) {
        count++;
        this.code = code;
        this.message = message;
    }

    @Override
    public synchronized void notImplemented() {
        count++;
        notImplemented = true;
    }
}
