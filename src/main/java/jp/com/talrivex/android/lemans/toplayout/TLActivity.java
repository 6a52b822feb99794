/*
 * Hosts the Qt-based app on Android and exposes device facts, file import and export, Bluetooth
 * pairing data and subscription calls as public methods. onCreate records the version, model and
 * phone-or-tablet size. It then passes the launching intent's URI to checkUriFromPath, which fills
 * sharedFilePath_ and copyedSrcFileName_ for the getters. onNewIntent repeats that check and, on
 * success, reports the path to native code through fileShared. The back key goes to native
 * backButtonClicked instead of the default handling. Subscription methods forward to the
 * TLSubscription singleton, which needs subscriptionInitialize before any call that uses its
 * stored activity.
 */
package jp.com.talrivex.android.lemans.toplayout;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.content.FileProvider;

import com.talrivex.lnc.ContextContainer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.qtproject.qt5.android.bindings.QtActivity;

public class TLActivity extends QtActivity    {

    @Override
    public void onCreate(Bundle savedInstanceState)    {
        super.onCreate(savedInstanceState);

        //up util 7.0(N)
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT)   {
            try   {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }
            catch (Exception e)   {
                Log.e( "survey", "message", e);
            }
        }

        Context context = getApplicationContext();
        PackageManager pkgMgr = context.getPackageManager();
        try   {
            // Flags 0 requests no extra package data; if anything in this block throws, the fields
            // keep their defaults of 0, empty strings and phone_ true.
            PackageInfo info = pkgMgr.getPackageInfo(context.getPackageName(), 0);

            versionCode_ = info.versionCode;
            versionName_ = info.versionName;
            modelName_   = Build.MODEL;
			
            // smallestScreenWidthDp is the narrower screen side in dp, so a 411 dp device counts
            // as a phone and an 800 dp tablet does not; 600 is the split.
            int minScreenWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
            phone_ = minScreenWidth < 600;
        }
        catch (Exception e)   {
            Log.e( "survey", "message", e);
        }

        Uri uri = null;

        Intent intent = getIntent();
        Log.d("Import", "onCreate(" + intent.getType() + ", " + intent.getAction() + ")");
        // Only share intents (ACTION_SEND, URI in EXTRA_STREAM) and open intents (ACTION_VIEW, URI
        // as data) carry a file; any other action leaves uri null, which checkUriFromPath treats
        // as nothing to import.
        if(intent.getAction() == Intent.ACTION_SEND)   {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        else if(intent.getAction() == Intent.ACTION_VIEW)   {
            uri = intent.getData();
        }

        // The boolean result is not used here; the import state stays in the fields for
        // getSharedFilePath and getCopyedSrcFileName.
        checkUriFromPath(uri);

        /** ContextContainer **/
        ContextContainer.setInstance(this);
    }

    /**
     * Runs when the activity is already alive and receives another share or open intent; the URI
     * is taken from the intent the same way as in onCreate.
     */
    @Override
    public void onNewIntent(Intent intent)   {
        Log.d("Import", "onNewIntent(" + intent.getType() + ", " + intent.getAction() + ")");

        Uri uri = null;
        if(intent.getAction() == Intent.ACTION_SEND)   {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        else if(intent.getAction() == Intent.ACTION_VIEW)   {
            uri = intent.getData();
        }
        // On success the native side gets the new path at once through fileShared; otherwise the
        // intent goes on to the base class.
        boolean result = checkUriFromPath(uri);
        if(result)   {
            fileShared(sharedFilePath_);
        }
        else   {
            super.onNewIntent(intent);
        }
    }

    public int getVersionCode()   {
       return versionCode_;
    }

    public String getVersionName()   {
        return versionName_;
    }

    public String getModelName()   {
        return modelName_;
    }

    public boolean isPhone()   {
        return phone_;
    }

    public String getCopyedSrcFileName()
    {
        return copyedSrcFileName_;
    }

    /**
     * Shares a local file with other apps: FileProvider turns the path into a content URI under
     * the authority packageName + ".fileprovider", which needs a provider declared with that
     * authority, and ACTION_SEND offers it as generic binary data. If no provider is configured,
     * or the path is outside its roots, getUriForFile throws and the error is only logged.
     */
    public void sharingExport(String filePath)   {
        try   {
            File file = new File(filePath);
            Intent intent = new Intent();
            Uri contentUri = FileProvider.getUriForFile(this.getApplicationContext(), this.getPackageName()  + ".fileprovider", file);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            intent.setType("application/octet-stream");
            startActivity(intent);
        }
        catch (Exception e)   {
            Log.e( "survey", "message", e);
        }
    }

    public void openSettings()     {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_SETTINGS);
        startActivity(intent);
    }

    /**
     * Vibrates once for 1000 ms. Below API 26 it uses the deprecated millisecond overload; from
     * API 26 on it uses a one-shot VibrationEffect at default strength. Any failure is logged.
     */
    public void  vibrate(){
        try
        {
            Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

            int interval = 1000;
            // API level check
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                vibrator.vibrate(interval); // deprecated
            } else {
                vibrator.vibrate(VibrationEffect.createOneShot(interval, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
        catch (Exception e)   {
            Log.e( "survey", "message", e);
        }
    }

    /**
     * Points at the shared_prefs folder beside the app's files directory, e.g. a files dir of
     * /data/data/app/files gives /data/data/app/files/../shared_prefs.
     */
    public String getOldPrefRoot()   {
        return  getApplicationContext().getFilesDir().toString() + "/../shared_prefs";
    }

    /**
     * Builds the legacy configuration folder under the storage root chosen by
     * getExternalStorageFolder.
     */
    public String getOldConfRoot()   {
        return getExternalStorageFolder() + "/Topcon/TopLayout";
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)    {
        // Both halves of a back press are consumed, so the base class never handles back. Down is
        // swallowed and only up calls native backButtonClicked, giving one call per press; other
        // actions and keys fall through to the default dispatch.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            //ダウンの時
            if(event.getAction() == KeyEvent.ACTION_DOWN)   {
                return true;
            }
            //　アップの時
            if(event.getAction() == KeyEvent.ACTION_UP)   {
                backButtonClicked();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns one BtDevice per bonded device as Object[]. It returns null when there is no
     * Bluetooth adapter or the bonded set is null, and an empty set gives an empty array.
     */
    public Object[] getPairedBtDevices()   {
        ArrayList<Object> arrayList = new ArrayList<>();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)   {
            Log.w("adapter", "adapter=null");
            return null;
        }
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        if (pairedDevices == null)   {
            Log.w("pairedDeviceSet", "pairedDeviceSet=null");
            return null;
        }

        // The loop counts to the set size and pulls each device from the iterator, so every bonded
        // device is visited once.
        int size = pairedDevices.size();
        Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
        for (int i=0; i<size; i++) {
            BluetoothDevice device = iterator.next();
            BtDevice btDevice = new BtDevice();
            btDevice.name    = device.getName();
            btDevice.address = device.getAddress();
            arrayList.add(btDevice);
        }
        return arrayList.toArray();
    }

    /**
     * Must run before the other subscription calls, since TLSubscription reads its stored activity
     * for network checks.
     */
    public void subscriptionInitialize() { TLSubscription.getInstance().initialize(this); }
    public void procStatus()             { TLSubscription.getInstance().procStatus();     }
    public void procConfirm()            { TLSubscription.getInstance().procConfirm();    }
    public void procRestore()            { TLSubscription.getInstance().procRestore();    }
    public void procLaunch()             { TLSubscription.getInstance().procLaunch();     }
    public long getBillingDate()         { return TLSubscription.getInstance().getBillingDate();    }
    public long getExpiredDate()         { return TLSubscription.getInstance().getExpiredDate();    }
    public String getPriceString()       { return TLSubscription.getInstance().getPriceString();    }
    public boolean isNetWorkAvailable()  { return TLSubscription.getInstance().isNetWorkAvailable(); }

    /**
     * Implemented in native code; called from dispatchKeyEvent when the back key is released.
     */
    private static native void backButtonClicked();

    /**
     * Implemented in native code; receives the imported file path when onNewIntent succeeds.
     */
    private static native void fileShared(String filePath);

    /**
     * Filled once in onCreate and read back by the getters.
     */
    private int versionCode_    = 0;
    private String versionName_ = "";
    private String modelName_   = "";
	private boolean phone_      = true;
    /**
     * Both are reset at the start of every checkUriFromPath call, so a failed import leaves them
     * empty instead of holding the previous file.
     */
    private String sharedFilePath_   = "";
    private String copyedSrcFileName_ = "";

    /**
     * Resolves an incoming URI to a readable local path and returns true on success. A file URI
     * uses its path directly. A content URI is queried: a MediaStore DATA column gives a real
     * path; otherwise, if the provider offers a display name and size, its bytes are copied into a
     * temp file in the cache dir. A null URI or any other scheme returns false.
     */
    private boolean checkUriFromPath(Uri uri)   {
        sharedFilePath_ = "";
        copyedSrcFileName_ = "";

        boolean result = false;
        InputStream is = null;
        OutputStream os = null;

        if(uri == null) {
            Log.d("Import", "uri=null");
            return result;
        }
        else if(uri.getScheme().equalsIgnoreCase("file"))   {
            Log.d("Import", "scheme=file; path=" + uri.getPath());
            sharedFilePath_ = uri.getPath();
            result = true;
        }
        else if (uri.getScheme().equalsIgnoreCase("content"))   {
            Log.d("Import", "scheme=content @ " + uri.toString());

            Cursor cursor = null;
            try   {
                cursor =
                        getContentResolver().query(uri, null, null, null, null);
                // Only the first row is read; a null or empty cursor leaves result false.
                if( (cursor != null) && (cursor.moveToFirst()) ) {
                    int dataIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    int dispIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);

                    // DATA is preferred because it names an existing file and needs no copy.
                    if(dataIdx >= 0) {
                        Log.d("Import", "dt: " + cursor.getString(dataIdx));
                        sharedFilePath_ = cursor.getString(dataIdx);
                        result = true;
                    }
                    else if((dispIdx >= 0)&&(sizeIdx >= 0)) {
                        Log.d("Import", "ds: " + cursor.getString(dispIdx));
                        // cache mode
                        File tmpfile = null;
                        try   {
                            Context context =getApplicationContext();
                            // The temp name is the prefix, a random part and the display name's
                            // base name as suffix. For example, display name C:\work\plan.dat
                            // gives a file such as dsimporttmp123plan.dat, which keeps the
                            // extension. A null suffix makes createTempFile use .tmp.
                            tmpfile = File.createTempFile("dsimporttmp", baseNameOf(cursor.getString(dispIdx)), context.getCacheDir());
                            is = getContentResolver().openInputStream(uri);
                            os = new BufferedOutputStream(new FileOutputStream(tmpfile));
                            // コピーする
                            int bit = 0;
                            // Copies one byte per read; the buffered output batches the writes,
                            // while the input stream is read directly.
                            while ((bit = is.read()) != -1) {
                                os.write(bit);
                            }
                        }
                        catch (FileNotFoundException e)     { e.printStackTrace(); return result; }
                        catch (IOException e)               { e.printStackTrace(); return result; }
                        finally   {
                            // Closes both streams however the copy ends. An early return from the
                            // catches still passes through here and then through the outer finally
                            // that closes the cursor.
                            try   {
                                if (is != null) is.close();
                                if (os != null) os.close();
                            }
                            catch (IOException e)   { e.printStackTrace(); }
                        }

                        // Reached only after a full copy; getCopyedSrcFileName then returns the
                        // original display name, while sharedFilePath_ points at the temp copy.
                        copyedSrcFileName_ = cursor.getString(dispIdx);
                        sharedFilePath_ = tmpfile.getAbsolutePath();
                        result = true;
                        Log.d("Import", "ds success:" + sharedFilePath_);
                    }
                }
            }
            catch (SecurityException e)   {
                // A provider that refuses the query or the stream lands here, and result stays
                // false.
                e.printStackTrace();
            }
            finally   {
                if(cursor != null)   {
                    cursor.close();
                }
            }
        }
        else   {
            Log.d("Import", "scheme=else(" + uri.getScheme() + ")");
        }
        return result;
    }

    public String getSharedFilePath()   {
        return sharedFilePath_;
    }

    /**
     * Reduces a display name to its last path segment after turning backslashes into slashes. For
     * example, ..\x\a.txt gives a.txt; . and .. become empty, and null stays null.
     */
    private static String baseNameOf(String name)   {
        if (name == null)   {
            return null;
        }
        String baseName = new File(name.replace('\\', '/')).getName();
        if (baseName.equals(".") || baseName.equals(".."))   {
            return "";
        }
        return baseName;
    }

    /**
     * Picks the external storage root by Build.BRAND, compared case-sensitively. It reads
     * environment variables and, in every branch but the first, falls back to
     * Environment.getExternalStorageDirectory.
     */
    private String getExternalStorageFolder() {
        String result = System.getenv("EXTERNAL_STORAGE");

        Log.d("build", "BRAND:" + Build.BRAND);
        Log.d("build", "MANUFACTURER:" + Build.MANUFACTURER);
        Log.d("build", "MODEL:" + Build.MODEL);
        Log.d("build", "USER:" + Build.USER);
        Log.d("build", "VERSION.RELEASE:" + Build.VERSION.RELEASE);

        if (Build.BRAND.equals("MOTOROLA")) {
            result = System.getenv("EXTERNAL_ALT_STORAGE");
        }
        else if(Build.BRAND.equals("sumsung")) {
            result = System.getenv("EXTERNAL_STORAGE2");
            if(result == null)   {
                result = System.getenv("EXTERNAL_STORAGE");
                if(result == null)   {
                    result = Environment.getExternalStorageDirectory().getPath();
                }
            }
        }
        else if(Build.BRAND.equals("HTC")) {
            result = System.getenv("EXTERNAL_STORAGE");
            if(result == null)   {
                result = Environment.getExternalStorageDirectory().getPath();
            }
            // On HTC devices an ext_sd subfolder of that root, when present, is used instead.
            File file = new File(result + "/ext_sd");
            if(file.exists())   {
                result = file.getPath();
            }
        }
        else {
            result = System.getenv("EXTERNAL_STORAGE");
            if(result == null)   {
                result = Environment.getExternalStorageDirectory().getPath();
            }
        }
        return result;
    }
}
