/*
 * Asks the server to issue recovery credentials and shows them. onCreate lays out a text view and
 * a Close button, then posts an empty JSON body on a background thread and sets the text on the UI
 * thread. Finishing the screen tells AppC it closed.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * データ引継ぎ：サーバが発行した復旧IDとパスワードを表示
 */
public class RecoverGenerateActivity extends Activity {
	TextView text;
	Button close;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		text = new TextView(this);
		layout.addView(text);
		close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(close);
		setContentView(layout);

		// 復旧ID発行
		Utils.connThread(new Runnable() {
			@Override
			public void run() {
				// Shown when the reply is missing, is not a success or lacks a field, because any
				// exception leaves this value in place.
				String msg = "Could not get a recovery ID";
				try {
					JSONObject res = Http.post(Const.API_RECOVER_GENERATE, new JSONObject());
					if (res.getString("result").equals("success")) {
						msg = "ID: " + res.getString("recover_id") + "\nPassword: " + res.getString("password");
					}
				} catch (Exception ex) {
				}
				final String show = msg;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						text.setText(show);
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs only when the Activity is really finishing, not when it is recreated.
		if (isFinishing()) {
			AppC.closedRecoverGenerate();
		}
	}
}
