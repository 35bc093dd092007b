/*
 * Restores an earlier user's data from a recovery ID and password. The Activity is the click
 * listener for both buttons. Restore checks both fields and posts them on a background thread. On
 * success it passes the returned token to AppC.restored, then shows the outcome on the UI thread.
 * Finishing the screen tells AppC it closed.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * データ復旧：復旧IDとパスワードで元のユーザのデータを復旧
 */
public class RecoverRestoreActivity extends Activity implements View.OnClickListener {
	EditText id, password;
	TextView msg;
	Button restore, close;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		id = new EditText(this);
		id.setHint("Recovery ID");
		password = new EditText(this);
		password.setHint("Password");
		restore = new Button(this);
		restore.setText("Restore");
		msg = new TextView(this);
		close = new Button(this);
		close.setText("Close");
		for (View v : new View[] { id, password, restore, msg, close }) {
			layout.addView(v);
		}
		restore.setOnClickListener(this);
		close.setOnClickListener(this);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		if (v == close) {
			finish();
			return;
		}
		// Read on the UI thread into final locals, so the background thread never touches the
		// views.
		final String rid = id.getText().toString(), pw = password.getText().toString();
		// Empty input shows a prompt and sends nothing; whitespace alone counts as input.
		if (rid.isEmpty() || pw.isEmpty()) {
			msg.setText("Enter the recovery ID and password");
			return;
		}
		msg.setText("Restoring...");

		// 復旧
		Utils.connThread(new Runnable() {
			@Override
			public void run() {
				// Kept unless the reply is a success, so a missing reply or field also shows this
				// message.
				String text = "Could not restore: check the recovery ID and password";
				try {
					JSONObject req = new JSONObject();
					req.put("recover_id", rid).put("password", pw);
					JSONObject res = Http.post(Const.API_RECOVER_RESTORE, req);
					if (res.getString("result").equals("success")) {
						// Called on the background thread before the message is updated; only the
						// returned token is passed on.
						AppC.restored(res.getString("token"));
						text = "Restored";
					}
				} catch (Exception ex) {
				}
				final String show = text;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						msg.setText(show);
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			AppC.closedRecoverRestore();
		}
	}
}
