/*
 * Wraps a Wi-Fi multicast lock created from the application context held by ContextContainer, so
 * that context must be set before construction. The lock is not reference counted, so a single
 * unlock releases it however many times lock was called. Failures in construction, lock and unlock
 * are logged and rethrown unchanged.
 */
package com.talrivex.lnc;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

public class MulticastLockImpl {

    private static final String TAG = "MulticastLockImpl";

    WifiManager.MulticastLock m_multicastLock = null;

    MulticastLockImpl() {
        Log.i(TAG, "CALL MulticastLockImpl constructor");

        try {
            WifiManager wifimgr_ = (WifiManager) ContextContainer.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // マルチキャストロック作成
            m_multicastLock = wifimgr_.createMulticastLock("MulticastLockImpl");

            // 参照カウントを無効化
            m_multicastLock.setReferenceCounted(false);

        } catch(Exception e) {
            Log.w(TAG, "MulticastLockImpl:lock exception");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Always returns true; a failure surfaces only as a thrown exception.
     */
    public boolean lock() {
        Log.i(TAG, "CALL lock");

        try {
            // ロック
            m_multicastLock.acquire();

        } catch(Exception e) {
            Log.w(TAG, "MulticastLockImpl:lock exception");
            e.printStackTrace();
            throw e;
        }

        return true;
    }


    public boolean unlock() {
        Log.i(TAG, "CALL unlock");

        try {
            // ロック解放
            m_multicastLock.release();

        } catch(Exception e) {
            Log.w(TAG, "MulticastLockImpl:unlock exception");
            e.printStackTrace();
            throw e;
        }

        return true;
    }


    /**
     * Releases the lock; nothing else is freed, and the object can be locked again afterwards.
     */
    public void deleteSync() {
        Log.i(TAG, "deleteSync() IN");

        this.unlock();

        Log.i(TAG, "deleteSync() OUT");

    }

}
