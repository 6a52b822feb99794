package jp.com.talrivex.android.lemans.toplayout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;

import com.talrivex.lnc.ContextContainer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TLActivityTest {

    /** Another app sharing a file: its rows carry `_data`, a display name and size, or neither. */
    public static class OtherApp extends ContentProvider {
        /**
         * The row kind is chosen by the URI's last segment: "data" gives a `_data` path, "named"
         * gives a display name and size 5, and anything else gives only a title column, which the
         * activity can't use.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String kind = uri.getLastPathSegment();
            MatrixCursor cursor;
            if (kind.equals("data")) {
                cursor = new MatrixCursor(new String[] {"_data"});
                cursor.addRow(new Object[] {"/sdcard/job.dat"});
            } else if (kind.equals("named")) {
                cursor = new MatrixCursor(new String[] {"_display_name", "_size"});
                // The display name has a parent-directory part, so a test can check that the copy
                // still lands directly in the cache directory.
                cursor.addRow(new Object[] {"../site plan.dat", 5});
            } else {
                cursor = new MatrixCursor(new String[] {"title"});
                cursor.addRow(new Object[] {"x"});
            }
            return cursor;
        }

        /**
         * Only query is used by these tests; the other operations are inert.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        NativeSide.clear();
        Robolectric.setupContentProvider(OtherApp.class, "other.app");
    }

    private static ActivityController<TLActivity> launch(Intent intent) {
        // setup drives the activity through create, start and resume, so everything read at launch
        // is ready.
        return Robolectric.buildActivity(TLActivity.class, intent).setup();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static Intent send(String uri) {
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
    }

    @Test
    public void launchReadsManifestAndDevice() {
        TLActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();

        // Version code and name come from the test manifest; a plain launch carries no file, so
        // the shared path is empty and the activity registers itself in ContextContainer.
        assertEquals(1, activity.getVersionCode());
        assertEquals("1.0", activity.getVersionName());
        assertEquals(Build.MODEL, activity.getModelName());
        assertTrue(activity.isPhone());
        assertEquals("", activity.getSharedFilePath());
        assertEquals(activity, ContextContainer.getInstance());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void launchOnTabletIsNoPhone() {
        assertFalse(launch(new Intent(Intent.ACTION_MAIN)).get().isPhone());
    }

    @Test
    public void openFileUriGivesItsPath() {
        // The percent-escaped space is decoded in the returned path.
        assertEquals("/sdcard/a b.dat", launch(view("file:///sdcard/a%20b.dat")).get().getSharedFilePath());
    }

    @Test
    public void openContentUriWithDataColumnGivesThatPath() {
        // ACTION_SEND carries the URI in EXTRA_STREAM; a `_data` column is returned as the path
        // without copying.
        assertEquals("/sdcard/job.dat", launch(send("content://other.app/data")).get().getSharedFilePath());
    }

    @Test
    public void openContentUriWithNameOnlyCopiesIntoCache() throws Exception {
        Uri uri = Uri.parse("content://other.app/named");
        // Registering a stream makes the resolver return "12345" for this URI, so the activity can
        // copy it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("12345".getBytes()));

        TLActivity activity = launch(send(uri.toString())).get();

        File copy = new File(activity.getSharedFilePath());
        assertEquals(activity.getCacheDir(), copy.getParentFile());
        assertTrue(copy.getName().endsWith("site plan.dat"));
        assertEquals("12345", new String(Files.readAllBytes(copy.toPath())));
        // The source name is kept as the provider gave it, parent-directory part included.
        assertEquals("../site plan.dat", activity.getCopyedSrcFileName());
    }

    @Test
    public void openNothingUsableGivesEmptyPath() {
        // None of these gives a usable path: no data, an https URI, a row without name or path,
        // and a named row whose stream was never registered in this test.
        assertEquals("", launch(new Intent(Intent.ACTION_VIEW)).get().getSharedFilePath());
        assertEquals("", launch(view("https://example.org/a.dat")).get().getSharedFilePath());
        assertEquals("", launch(send("content://other.app/bare")).get().getSharedFilePath());
        assertEquals("", launch(send("content://other.app/named")).get().getSharedFilePath()); // stream can't be opened
    }

    @Test
    public void newIntentWithFileReachesNativeSide() throws Exception {
        ActivityController<TLActivity> controller = launch(new Intent(Intent.ACTION_MAIN));

        // A new intent with a file URI passes its path to native fileShared; one without a usable
        // file makes no call.
        controller.newIntent(view("file:///sdcard/next.dat"));
        assertArrayEquals(new Object[] {"/sdcard/next.dat"}, NativeSide.take("fileShared", 0));

        controller.newIntent(view("https://example.org/a.dat"));
        assertNull(NativeSide.take("fileShared", 0));
    }

    @Test
    public void backKeyUpReachesNativeSide() throws Exception {
        TLActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();

        // Back key down is consumed but not reported; only key up calls backButtonClicked, with no
        // arguments.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(NativeSide.take("backButtonClicked", 0));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertArrayEquals(new Object[0], NativeSide.take("backButtonClicked", 0));

        // Other keys fall through to Activity and return false without a native call.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertNull(NativeSide.take("backButtonClicked", 0));
    }

    @Test
    public void sharingExportSendsFileProviderUri() throws Exception {
        TLActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        File file = new File(activity.getFilesDir(), "out.dat");
        Files.write(file.toPath(), new byte[] {1});

        // Sharing a file in the app's files directory starts ACTION_SEND with an octet-stream type
        // and a content URI from the app's FileProvider authority.
        activity.sharingExport(file.getPath());

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("application/octet-stream", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
    }

    @Test
    public void openSettingsStartsSystemSettings() {
        TLActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();

        activity.openSettings();

        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void vibrateOnceForOneSecond() {
        TLActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();

        activity.vibrate();

        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibration runs once, for 1000 ms.
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void oldLocations() {
        TLActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();

        // The old preference root is the files directory joined with "/../shared_prefs" as a raw
        // string, not a normalized path.
        assertEquals(activity.getFilesDir() + "/../shared_prefs", activity.getOldPrefRoot());
        File confRoot = new File(activity.getOldConfRoot());
        // The old configuration root sits two levels below external storage.
        assertEquals(Environment.getExternalStorageDirectory(), confRoot.getParentFile().getParentFile());
    }

    @Test
    public void pairedBtDevicesListsBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Meter");
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:66");
        // Two bonded devices are set up, one named "Meter" and one with no name.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device, unnamed)));

        Object[] devices = launch(new Intent(Intent.ACTION_MAIN)).get().getPairedBtDevices();

        assertEquals(2, devices.length);
        // The order of a HashSet is unspecified, so each device is checked by its address; an
        // unnamed device gives a null name.
        for (Object found : devices) {
            BtDevice btDevice = (BtDevice) found;
            assertEquals(btDevice.address.equals("00:11:22:33:44:55") ? "Meter" : null, btDevice.name);
        }
    }
}
