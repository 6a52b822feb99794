/*
 * Tests that MulticastLockImpl takes its Wi-Fi multicast lock from the context registered in
 * ContextContainer. Launching TLActivity registers that context, and without it construction
 * fails.
 */
package com.talrivex.lnc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import jp.com.talrivex.android.lemans.toplayout.TLActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MulticastLockImplTest {

    @Test
    public void lockIsHeldUntilOneUnlock() {
        Robolectric.buildActivity(TLActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MulticastLockImpl impl = new MulticastLockImpl();

        // lock succeeds again while held, yet a single unlock releases it, so locks are not
        // counted.
        assertTrue(impl.lock());
        assertTrue(impl.lock());
        assertTrue(impl.m_multicastLock.isHeld());
        assertTrue(impl.unlock());
        assertFalse(impl.m_multicastLock.isHeld());

        impl.lock();
        // deleteSync releases a held lock as well.
        impl.deleteSync();
        assertFalse(impl.m_multicastLock.isHeld());
    }

    @Test
    public void noActivityYetThrows() {
        // With no context registered, the constructor throws a RuntimeException.
        ContextContainer.setInstance(null);

        assertThrows(RuntimeException.class, MulticastLockImpl::new);
    }
}
