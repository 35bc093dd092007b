/*
 * Demonstrates the SDK from the host app's side. onCreate shows a placeholder text, picks the
 * media key and starts AppC with push routed back to this Activity and the item store API turned
 * on. onStarted later replaces the text with the result and the inquiry key. RunExample reads the
 * status and appC fields, so both stay public.
 */
package net.dravivan.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import net.dravivan.sdk.AppC;

/**
 * The app's part: builds AppC with a media key and the APIs, starts it and shows what onStarted
 * gives and the inquiry key. The media key can be given as the intent extra "media_key".
 */
public class ExampleActivity extends Activity implements AppC.OnStartedListener {
	/**
	 * Fallback media key, used only when the launching intent has no "media_key" extra.
	 */
	public static final String MEDIA_KEY = "example-media-key";

	public TextView status;
	public AppC appC;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		status = new TextView(this);
		// RunExample keeps waiting while the text is exactly "starting", so onStarted must change
		// it.
		status.setText("starting");
		setContentView(status);

		// If the extra is present but null, null is passed on; the constant applies only when the
		// extra is absent.
		String mediaKey = getIntent().hasExtra("media_key") ? getIntent().getStringExtra("media_key") : MEDIA_KEY;
		// start() comes last in the chain, and the AppC it returns is kept so the test can call
		// finish() on it.
		appC = new AppC(this).setMediaKey(mediaKey).onPush(ExampleActivity.class, "News").on(AppC.API.ITEM_STORE)
				.start();
	}

	@Override
	public void onStarted(boolean result) {
		// getInquiryKey is static, so this shows whatever key the SDK holds when the callback
		// fires.
		String text = "onStarted(" + result + "), inquiry key: " + AppC.getInquiryKey();
		System.out.println(text);
		status.setText(text);
	}
}
