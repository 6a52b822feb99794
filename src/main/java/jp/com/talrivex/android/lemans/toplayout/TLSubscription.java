/*
 * Keeps one shared subscription helper that reports billing outcomes to native code through
 * onSubscriptionResult. initialize stores the activity whose context the network checks use, so it
 * must run first. procStatus, procConfirm and procRestore each run their billing step on a new
 * thread, while procLaunch runs on the caller's thread. procConfirm reports only non-success
 * codes. The date and price getters return the fields as held, with getPriceString first running
 * billingItem synchronously.
 */
package jp.com.talrivex.android.lemans.toplayout;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class TLSubscription {
    /**
     * Created eagerly at class load and never reassigned, so state set through initialize is
     * shared by every caller of getInstance.
     */
    private static TLSubscription INSTANCE = new TLSubscription();

    // billing
    private final String BILLING_TYPE = "subs";
    private final String BILLING_ITEM = "tl_autsubs_1w";

    /**
     * Result codes passed to onSubscriptionResult; procConfirm compares against
     * SUBSCRIPTION_SUCCESS to decide whether to report.
     */
    private final int SUBSCRIPTION_SUCCESS = 0;
    private final int SUBSCRIPTION_REGISTERED = 1;
    private final int SUBSCRIPTION_NOREGISTERED = 2;
    private final int SUBSCRIPTION_NOCONNECTION = 3;
    private final int SUBSCRIPTION_FAILED = -1;

    /**
     * Returned as held by the getters; they start at 0 and empty strings.
     */
    private long expiredTimeMillis = 0;
    private String priceString = "";
    private long billingTimeMillis = 0;
    private String purchaseToken = "";
    private String productId = "";

    /**
     * Set by initialize and null until then, so any network check before initialize throws
     * NullPointerException.
     */
    private Activity activity = null;

    private TLSubscription() {}
    public static TLSubscription getInstance() {
        return INSTANCE;
    }

    public void initialize(Activity act)    {
        Log.d("initialize", "in");
        activity = act;
    }

    /**
     * Reports billingItem's code from a background thread, so the caller returns at once and the
     * native callback runs on that thread.
     */
    public void procStatus() {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = billingItem();
                onSubscriptionResult(ret);
            }
        });
        task.start();
    }

    /**
     * A success code is never reported from here; only other codes reach onSubscriptionResult,
     * after mWait.
     */
    public void procConfirm() {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = billingPurchase();
                if (ret != SUBSCRIPTION_SUCCESS) {
                    mWait(1);
                    onSubscriptionResult(ret);
                    Log.d("procConfirm", "onSubscriptionResult ret: " + ret);
                }
            }
        });
        task.start();
    }

    public void procRestore() {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = billingGetPurchase();
                mWait(1);
                onSubscriptionResult(ret);
                Log.d("procRestore", "onSubscriptionResult ret: " + ret);
            }
        });
        task.start();
    }

    /**
     * Unlike procRestore, runs on the calling thread, so the network check and the callback both
     * happen before it returns.
     */
    public void procLaunch() {
        int ret = billingGetPurchase();
        onSubscriptionResult(ret);
    }

    public long getExpiredDate() {
        Log.d("getExpiredDate", "expiredTimeMillis : " + expiredTimeMillis);
        return expiredTimeMillis;
    }

    /**
     * Runs billingItem on the caller's thread and ignores its code, so its network check happens
     * before the price is returned.
     */
    public String getPriceString() {
        billingItem();
        return priceString;
    }

    public boolean isNetWorkAvailable() {
        return netWorkCheck(activity.getApplicationContext());
    }

    public long getBillingDate() {
        Log.d("getBillingDate", "billingTimeMillis : " + billingTimeMillis);
        return billingTimeMillis;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Returns SUBSCRIPTION_NOCONNECTION after mWait when offline, and SUBSCRIPTION_FAILED
     * otherwise.
     */
    private int billingItem() {
        int ret = SUBSCRIPTION_FAILED;

        Log.d("billingItem", "in");

        if (!netWorkCheck(activity.getApplicationContext())) {
            Log.d("netWorkCheck", "offline");
            mWait(1);
            return SUBSCRIPTION_NOCONNECTION;
        }

        ret = SUBSCRIPTION_FAILED;
        Log.d("billingItem", "return :" + ret);
        return ret;
    }

    private int billingPurchase() {
        int ret = SUBSCRIPTION_FAILED;

        Log.d("billingPurchase", "in");

        ret = SUBSCRIPTION_FAILED;

        return ret;
    }

    /**
     * Uses the same network gate as billingItem: offline gives SUBSCRIPTION_NOCONNECTION after
     * mWait, otherwise SUBSCRIPTION_FAILED.
     */
    private int billingGetPurchase() {
        int ret = SUBSCRIPTION_FAILED;

        Log.d("billingGetPurchase", "in");

        if (!netWorkCheck(activity.getApplicationContext())) {
            Log.d("netWorkCheck", "offline");
            mWait(1);
            return SUBSCRIPTION_NOCONNECTION;
        }

        ret = SUBSCRIPTION_FAILED;

        Log.d("billingGetPurchase", "return : " + ret);

        return ret;
    }

    /**
     * ネットワーク接続確認する
     *
     * @param context
     * @return boolean true:プログラム続行 false:プログラム中止
     */
    private static boolean netWorkCheck(Context context) {
        boolean ret = false;

        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network yields null, which counts as offline; otherwise the active network's
        // connected state decides.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            ret = networkInfo.isConnected();
        }
        return ret;
    }

    /**
     * スレッドで待機
     *
     * @param sec
     */
    private static void mWait(int sec) {
        try {
            Thread.sleep(sec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public native static void onSubscriptionResult(int ret);
}
