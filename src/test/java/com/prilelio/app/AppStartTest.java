package com.prilelio.app;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void freshDatabase() {
        Answer.resetDatabase();
    }

    @Test
    public void launchedFromTheManifestAnswersSnapshotWithTheCashAccount() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("com.prilelio.app", activity.getPackageName());
        Map snapshot = (Map) Answer.call(activity, "snapshot", Collections.emptyMap()).ok();
        List accounts = (List) snapshot.get("accounts");
        assertEquals(1, accounts.size());
        assertEquals("cash", ((Map) accounts.get(0)).get("id"));
    }
}
