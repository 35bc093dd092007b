package net.dravivan.sdk;

import android.app.Activity;

public class RecoverRestoreActivity extends Activity {
}
