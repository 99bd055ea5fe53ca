/*
 * Launches MainActivity under Robolectric and sends it three calls through the static
 * handleMethodCall, the way the front end does. Each answer is printed as "method -> value", as an
 * error line or as "not implemented". createDemoAccounts must go first, because the entry uses
 * demo-wallet, which exists only after that call; the final snapshot prints what was stored.
 * Nothing is asserted, so a refused call shows up only in the printed output.
 */
package com.prilelio.app;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.MethodCall;
import unnamed.MethodResult;

/**
 * Starts the app: Android (Robolectric) launches MainActivity from the manifest, then a few calls
 * go to it the way the front end sends them, and each answer is printed.
 * Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        send(activity, "createDemoAccounts", Collections.emptyMap());
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("type", "out");
        entry.put("account", "demo-wallet");
        // No id or time is given, so the app creates a new entry.
        entry.put("amount", 25000);
        entry.put("category", "Makan");
        entry.put("note", "Nasi goreng");
        send(activity, "saveEntry", entry);
        send(activity, "snapshot", Collections.emptyMap());
    }

    /**
     * The anonymous MethodResult prints whichever of its three outcomes the activity calls, and
     * answers nothing back.
     */
    private static void send(MainActivity activity, String method, Map<String, Object> arguments) {
        MainActivity.handleMethodCall(activity, new MethodCall(method, arguments), new MethodResult() {
            @Override
            public void success(Object value) {
                System.out.println(method + " -> " + value);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println(method + " -> error " + code + ": " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println(method + " -> not implemented");
            }
        });
    }
}
