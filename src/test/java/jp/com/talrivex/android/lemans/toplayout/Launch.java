package jp.com.talrivex.android.lemans.toplayout;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start: launches TLActivity as Android does when a user opens the file given by -Dfile
 * with the app (a plain launch without it) and prints what the native side reads at start.
 * Surefire's default includes skip this class.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        String path = System.getProperty("file", "");
        Intent intent = path.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path).getAbsoluteFile()));
        TLActivity activity = Robolectric.buildActivity(TLActivity.class, intent).setup().get();

        System.out.println("version code : " + activity.getVersionCode());
        System.out.println("version name : " + activity.getVersionName());
        System.out.println("model        : " + activity.getModelName());
        System.out.println("phone        : " + activity.isPhone());
        System.out.println("shared file  : " + activity.getSharedFilePath());
    }
}
