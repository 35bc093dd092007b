package net.dravivan.sdk;

import android.app.Activity;

public class ItemStoreActivity extends Activity {
}
