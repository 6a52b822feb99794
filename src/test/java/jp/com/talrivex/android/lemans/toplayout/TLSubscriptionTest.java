/*
 * Tests TLSubscription's status, confirm, restore and launch calls after subscriptionInitialize.
 * Each call reports its result through native onSubscriptionResult. With the Robolectric network
 * up but no store, every call reports -1; with no active network, launch and status report 3.
 */
package jp.com.talrivex.android.lemans.toplayout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TLSubscriptionTest {

    private TLActivity activity;

    @Before
    public void setUp() {
        NativeSide.clear();
        activity = Robolectric.buildActivity(TLActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Each test initializes subscriptions on a freshly launched activity before calling any
        // proc method.
        activity.subscriptionInitialize();
    }

    private static void assertResult(int expected) throws InterruptedException {
        // Waits up to 5000 ms, so a result reported after the proc call returns is still caught.
        assertArrayEquals(new Object[] {expected}, NativeSide.take("onSubscriptionResult", 5000));
    }

    @Test
    public void onlineNoStoreLeavesItUnpaid() throws Exception {
        assertTrue(activity.isNetWorkAvailable());

        activity.procStatus();
        assertResult(-1);
        activity.procConfirm();
        assertResult(-1);
        activity.procRestore();
        assertResult(-1);
        activity.procLaunch();
        assertResult(-1);
    }

    @Test
    public void offlineReportsNoConnection() throws Exception {
        // Removing the active network makes isNetWorkAvailable false, which the calls report as 3.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(activity.isNetWorkAvailable());

        activity.procLaunch();
        assertResult(3);
        activity.procStatus();
        assertResult(3);
    }
}
