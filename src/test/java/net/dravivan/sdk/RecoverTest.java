/*
 * Covers moving a user between installs with a transfer code. The generate view shows an ID and a
 * numeric password. On a fresh install the restore view rejects empty input and a wrong password.
 * With the right code it switches to the first user and brings back that user's data. Finally the
 * old install, given its old token back, confirms the restore and is reset to a new user.
 */
package net.dravivan.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecoverTest {
	/** The app's part */
	public static class App extends Activity
			implements AppC.OnStartedListener, AppC.OnRecoverListener, AppC.OnRecoverViewListener {
		AppC appC;
		/**
		 * Boxed Booleans so null means the callback has not run yet; the tests wait for non-null,
		 * then check the value.
		 */
		Boolean started, restored, reset;
		boolean closedGenerate, closedRestore;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			appC = new AppC(this).setMediaKey("test-media-key").on(AppC.API.DATA_STORE).start();
		}

		public void onStarted(boolean result) { started = result; }
		public void onRestored(boolean result) { restored = result; }
		public void onReset(boolean result) { reset = result; }
		public void onClosedGenerateView() { closedGenerate = true; }
		public void onClosedRestoreView() { closedRestore = true; }
	}

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	private App start() throws Exception {
		App app = Robolectric.buildActivity(App.class).setup().get();
		StubServer.await(() -> app.started != null);
		assertTrue(app.started);
		return app;
	}

	/** Opens the transfer code view, waits for the id and password, closes it; returns {id, password} */
	private String[] generate(App app) throws Exception {
		AppC.Recover.openGenerate();
		ActivityController<RecoverGenerateActivity> view = Robolectric
				.buildActivity(RecoverGenerateActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		// Waits until both lines are filled, for example "ID: ab12\nPassword: 4711".
		StubServer.await(() -> view.get().text.getText().toString().matches("ID: \\w+\nPassword: \\d+"));
		// Strips the "ID: " and "Password: " labels and splits on the newline, so "ID:
		// ab12\nPassword: 4711" becomes {"ab12", "4711"}.
		String[] code = view.get().text.getText().toString().replaceAll("\\w+: ", "").split("\n");
		view.get().close.performClick();
		view.destroy();
		assertTrue(app.closedGenerate);
		return code;
	}

	@Test
	public void generateShowsIdAndPassword() throws Exception {
		App app = start();
		generate(app);
		StubServer.finish(app.appC);
	}

	@Test
	public void restoreOnNewInstallThenOldInstallResets() throws Exception {
		App a = start();
		AppC.DataStore_2.put("score", "10");
		DB db = new DB(a);
		// Waits until the score has been sent, so the server has it for the restore to bring back.
		StubServer.await(() -> db.getDatasByNotSync().isEmpty());
		String[] code = generate(a);
		// Keeps the first install's token and user id to check the restore and to return to this
		// install later.
		String oldToken = Preference.getToken(a), userA = Preference.getUserId(a);

		// new install: another user
		StubServer.finish(a.appC);
		// Clearing the SDK's preferences and data makes the next start behave as a fresh install
		// with its own user and token.
		a.getSharedPreferences("net.dravivan.sdk", 0).edit().clear().commit();
		db.removeDatas();
		App b = start();
		String tokenB = Preference.getToken(b);
		AppC.Recover.openRestore();
		ActivityController<RecoverRestoreActivity> view = Robolectric
				.buildActivity(RecoverRestoreActivity.class, shadowOf(b).getNextStartedActivity()).setup();
		RecoverRestoreActivity r = view.get();
		// Clicking with both fields empty gives the prompt message.
		r.restore.performClick();
		assertEquals("Enter the recovery ID and password", r.msg.getText().toString());
		r.id.setText(code[0]);
		r.password.setText("x");
		r.restore.performClick();
		// A wrong password fails, and the check below shows it leaves this install's token
		// unchanged.
		StubServer.await(() -> r.msg.getText().toString().startsWith("Could not restore"));
		assertEquals(tokenB, Preference.getToken(b));
		r.password.setText(code[1]);
		r.restore.performClick();
		StubServer.await(() -> b.restored != null);
		assertTrue(b.restored);
		assertEquals("Restored", r.msg.getText().toString());
		// The right code gives this install the first user's id and that user's saved score.
		assertEquals(userA, Preference.getUserId(b));
		assertEquals("10", AppC.DataStore_2.get("score"));
		r.close.performClick();
		view.destroy();
		assertTrue(b.closedRestore);

		// back on the old install
		Preference.setToken(b, oldToken);
		AppC.Recover.confirmRestored();
		StubServer.await(() -> b.reset != null);
		assertTrue(b.reset);
		assertNotEquals(userA, Preference.getUserId(b));
		StubServer.finish(b.appC);
	}
}
