package net.dravivan.sdk;

import android.app.Activity;

public class RecoverGenerateActivity extends Activity {
}
