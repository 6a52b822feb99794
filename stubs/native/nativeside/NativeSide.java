/*
 * Stand-in for the app's native library, which Qt loads on a device and which can't run here.
 * Robolectric shadows take over the Java side's native callbacks; each call is logged and recorded
 * with its arguments, so that the start and the tests can read what reached the native side.
 */
package nativeside;

import android.util.Log;

import com.talrivex.lnc.BtSocketImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.com.talrivex.android.lemans.toplayout.TLActivity;
import jp.com.talrivex.android.lemans.toplayout.TLSubscription;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public final class NativeSide {

    private static final String TAG = "NativeSide";

    private static final List<String> names = new ArrayList<>();
    private static final List<Object[]> arguments = new ArrayList<>();

    private NativeSide() {}

    private static synchronized void record(String name, Object... args) {
        Log.i(TAG, name + Arrays.deepToString(args));
        names.add(name);
        arguments.add(args);
        NativeSide.class.notifyAll();
    }

    /** Forgets every recorded call. */
    public static synchronized void clear() {
        names.clear();
        arguments.clear();
    }

    /**
     * Removes and returns the arguments of the oldest recorded call of that name, waiting up to
     * timeoutMsec for one; null when none came.
     */
    public static synchronized Object[] take(String name, long timeoutMsec) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMsec;
        while (!names.contains(name)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            NativeSide.class.wait(left);
        }
        int index = names.indexOf(name);
        names.remove(index);
        return arguments.remove(index);
    }

    @Implements(TLActivity.class)
    public static class TLActivityShadow extends ShadowActivity {
        @Implementation
        protected static void backButtonClicked() {
            record("backButtonClicked");
        }

        @Implementation
        protected static void fileShared(String filePath) {
            record("fileShared", filePath);
        }
    }

    @Implements(TLSubscription.class)
    public static class TLSubscriptionShadow {
        @Implementation
        protected static void onSubscriptionResult(int ret) {
            record("onSubscriptionResult", ret);
        }
    }

    @Implements(BtSocketImpl.class)
    public static class BtSocketImplShadow {
        @Implementation
        protected void cbStateChanged(int state, byte[] userData) {
            record("cbStateChanged", state, userData);
        }

        /** The buffer is reused after the call, so only a copy of its first receiveSize bytes is kept. */
        @Implementation
        protected void cbReceived(byte[] receiveData, int receiveSize, byte[] userData) {
            record("cbReceived", Arrays.copyOf(receiveData, receiveSize), receiveSize, userData);
        }
    }
}
