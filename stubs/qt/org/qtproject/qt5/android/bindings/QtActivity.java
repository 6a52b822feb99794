/*
 * Stand-in for Qt's runtime (QtActivity), which no registry serves and which loads the app's native
 * library on a device. Here it is a plain Activity, so TLActivity's calls through super reach
 * Activity's own onCreate, onNewIntent and dispatchKeyEvent.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
