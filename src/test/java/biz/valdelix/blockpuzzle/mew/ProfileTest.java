/*
 * Tests the MtoyProfile screen against the server set up by startServer, plus the Ulc activity and
 * the backup agent. Profile tests click the screen's buttons, wait for the please-wait dialog to
 * close, and read the latest alert's message or which frame is visible. Other tests check score
 * syncing through the "ltss" value in "pref", progress restored by login after a wiped install,
 * and the files MyBackupAgentHelper backs up.
 */
package biz.valdelix.blockpuzzle.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.backup.BackupHelperDispatcher;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ProfileTest extends GameTestBase {
	private MtoyProfile profile;

	/* opens My profile; with a saved account it logs in and waits for the answer */
	private void openProfile() throws Exception {
		// Building the screen may start a login with a saved account; a null dialog means no
		// request was shown.
		profile = Robolectric.buildActivity(MtoyProfile.class).setup().get();
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> progress == null || !progress.isShowing());
	}

	private boolean shown(int frame) {
		return profile.findViewById(frame).getVisibility() == View.VISIBLE;
	}

	private void type(int field, String text) {
		((EditText) profile.findViewById(field)).setText(text);
	}

	/* clicks the button and waits until the server's answer is handled */
	private void send(int button) throws Exception {
		profile.findViewById(button).performClick();
		// The dialog taken right after the click belongs to this request, so waiting for it to
		// close waits until the answer or the failure has been handled.
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}

	/**
	 * The screen reports each answer in an alert, so the latest alert's message is the outcome.
	 */
	private String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void createAccount(String email, String password) throws Exception {
		profile.findViewById(R.id.button_create_account_select).performClick();
		type(R.id.text_email_create, email);
		type(R.id.text_password_create, password);
		send(R.id.button_create_accaount);
	}

	private void login(String email, String password) throws Exception {
		profile.findViewById(R.id.button_login_select).performClick();
		type(R.id.text_email, email);
		type(R.id.text_password, password);
		send(R.id.button_login);
	}

	@Test
	public void createLogOutLogInChangeAndResetThePassword() throws Exception {
		startServer();
		openProfile();
		assertTrue(shown(R.id.not_logged_frame));
		// Creating an account logs in at once and shows the email as the user name.
		createAccount("ann@mail.example", "tulip");
		assertTrue(shown(R.id.logged_frame));
		assertEquals("ann@mail.example", ((TextView) profile.findViewById(R.id.user_name_logged)).getText().toString());

		profile.findViewById(R.id.button_logout).performClick();
		assertTrue(shown(R.id.not_logged_frame));
		// A wrong password shows the invalid email or password message and keeps the logged-out
		// state.
		login("ann@mail.example", "rose");
		assertEquals(profile.getString(R.string.invalid_email_or_password), message());
		login("ann@mail.example", "tulip");
		assertTrue(shown(R.id.logged_frame));

		profile.findViewById(R.id.button_change_password_select).performClick();
		type(R.id.text_current_password, "tulip");
		type(R.id.text_new_password, "daisy");
		// After the change, only the new password "daisy" logs in.
		send(R.id.button_change_password);
		assertEquals(profile.getString(R.string.password_has_changed), message());
		profile.findViewById(R.id.button_logout).performClick();
		login("ann@mail.example", "daisy");
		assertTrue(shown(R.id.logged_frame));

		profile.findViewById(R.id.button_logout).performClick();
		profile.findViewById(R.id.button_reset_password_select).performClick();
		type(R.id.text_email_reset_password, "ann@mail.example");
		// A reset sends out a new password, so "daisy" no longer logs in.
		send(R.id.button_reset_password);
		assertEquals(profile.getString(R.string.new_password_been_sent), message());
		login("ann@mail.example", "daisy");
		assertEquals(profile.getString(R.string.invalid_email_or_password), message());
	}

	@Test
	public void eachRefusalShowsItsMessage() throws Exception {
		startServer();
		openProfile();
		// The refusals, in order: an address without "@", a three-letter password, an address
		// already in use, an unknown address for reset, a wrong current password and a two-letter
		// new password.
		createAccount("bob.mail.example", "tulip");
		assertEquals(profile.getString(R.string.email_not_valid), message());
		createAccount("bob@mail.example", "abc");
		assertEquals(profile.getString(R.string.password_not_valid), message());
		createAccount("bob@mail.example", "tulip");
		// Logs out so that the second sign-up with the same address starts from the logged-out
		// frame.
		profile.findViewById(R.id.button_logout).performClick();
		createAccount("bob@mail.example", "rose1");
		assertEquals(profile.getString(R.string.email_already_taken), message());

		profile.findViewById(R.id.button_reset_password_select).performClick();
		type(R.id.text_email_reset_password, "nobody@mail.example");
		send(R.id.button_reset_password);
		assertEquals(profile.getString(R.string.email_not_exist), message());

		login("bob@mail.example", "tulip");
		profile.findViewById(R.id.button_change_password_select).performClick();
		type(R.id.text_current_password, "rose");
		type(R.id.text_new_password, "daisy");
		send(R.id.button_change_password);
		assertEquals(profile.getString(R.string.invalid_email_or_password), message());
		type(R.id.text_current_password, "tulip");
		type(R.id.text_new_password, "ab");
		send(R.id.button_change_password);
		assertEquals(profile.getString(R.string.password_not_valid), message());
	}

	@Test
	public void emptyFieldsGoBackOrCloseTheScreen() throws Exception {
		// No server is started; with empty fields, login and create return to the logged-out
		// frame, and reset finishes the screen.
		openProfile();
		profile.findViewById(R.id.button_login_select).performClick();
		profile.findViewById(R.id.button_login).performClick();
		assertTrue(shown(R.id.not_logged_frame));
		profile.findViewById(R.id.button_create_account_select).performClick();
		profile.findViewById(R.id.button_create_accaount).performClick();
		assertTrue(shown(R.id.not_logged_frame));
		profile.findViewById(R.id.button_reset_password_select).performClick();
		profile.findViewById(R.id.button_reset_password).performClick();
		assertTrue(profile.isFinishing());
	}

	@Test
	public void withNoServerAnsweringOrTheWaitCancelledTheScreenShowsANetworkError() throws Exception {
		startServer();
		// The server is stopped at once, so the first request fails and shows the network error
		// while staying logged out.
		server.stop();
		openProfile();
		createAccount("ann@mail.example", "tulip");
		assertEquals(profile.getString(R.string.network_error), message());
		assertTrue(shown(R.id.not_logged_frame));

		// a server that takes the request and does not answer before the wait is cancelled
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The listening socket has a backlog of 1 on loopback; accept returns once the app
		// connects, so the request is in flight before the dialog is cancelled.
		System.setProperty("https.proxyPort", Integer.toString(silent.getLocalPort()));
		profile.findViewById(R.id.button_login_select).performClick();
		type(R.id.text_email, "ann@mail.example");
		type(R.id.text_password, "tulip");
		profile.findViewById(R.id.button_login).performClick();
		Socket request = silent.accept();
		final Dialog progress = ShadowDialog.getLatestDialog();
		// Cancelling the please-wait dialog cancels the task, so the network error must come from
		// the cancel path, not from an answer.
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Closing both sockets ends the background request.
		request.close();
		silent.close();
		// Waits until an alert other than the progress dialog is the latest one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
		assertEquals(profile.getString(R.string.network_error), message());
		assertTrue(shown(R.id.not_logged_frame));
	}

	@Test
	public void levelsSentAtLogInComeBackInAFreshInstall() throws Exception {
		startServer();
		Context app = RuntimeEnvironment.getApplication();
		// Two novice levels and one level of difficulty 5 make buildScoreToSend(app)[1][6] equal
		// 3.
		LevelProvider.getInstanceByDiff(app, 0).levelComplete(0, app);
		LevelProvider.getInstanceByDiff(app, 0).levelComplete(1, app);
		LevelProvider.getInstanceByDiff(app, 5).levelComplete(0, app);
		assertEquals(Long.valueOf(3), MtoyProfile.buildScoreToSend(app)[1][6]);
		openProfile();
		createAccount("ann@mail.example", "tulip");
		// Reopening the screen with the saved account logs in by itself and shows the logged
		// frame.
		openProfile();
		assertTrue(shown(R.id.logged_frame));

		// a fresh install: no files, no settings
		LevelProvider.clear();
		// Clearing the providers, every file and "prefs" drops the novice score to 0; logging in
		// must bring back 2 with level index 1 completed.
		for (File f : app.getFilesDir().listFiles()) {
			f.delete();
		}
		app.getSharedPreferences("prefs", 0).edit().clear().commit();
		assertEquals(0, LevelProvider.getScore(0));
		openProfile();
		login("ann@mail.example", "tulip");
		assertEquals(2, LevelProvider.getScore(0));
		assertTrue(LevelProvider.getInstanceByDiff(app, 0).isCompleted(1));
	}

	@Test
	public void aCompletedLevelSyncsTheScoreAtMostEveryFiveMinutes() throws Exception {
		startServer();
		final Context app = RuntimeEnvironment.getApplication();
		openProfile();
		createAccount("ann@mail.example", "tulip");
		// "ltss" is read right after sign-up; a completion soon after must leave it unchanged.
		final long synced = app.getSharedPreferences("pref", 0).getLong("ltss", 0);
		LevelProvider novice = LevelProvider.getInstanceByDiff(app, 0);
		novice.levelComplete(0, app);
		// Gives any sync that was started time to finish before the check.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(synced, app.getSharedPreferences("pref", 0).getLong("ltss", 0));

		// Moving "ltss" six minutes back makes the next completion sync and write a time no
		// earlier than before.
		app.getSharedPreferences("pref", 0).edit().putLong("ltss", synced - 6 * 60000).commit();
		novice.levelComplete(1, app);
		waitFor(() -> app.getSharedPreferences("pref", 0).getLong("ltss", 0) >= synced);
	}

	@Test
	public void ulcSetsAndReadsTheProgressOfTheFirstTwoDifficulties() {
		Context app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(Ulc.class, new Intent(Intent.ACTION_VIEW, Uri.parse("bp://ulc?a=ulc&lp1=5&lp2=7"))).setup();
		Robolectric.buildActivity(Ulc.class, new Intent(Intent.ACTION_VIEW, Uri.parse("bp://ulc?a=ulc&lp1=x&lp2=9"))).setup();
		assertEquals(4, LevelProvider.getLocked(app, 0));
		assertEquals(6, LevelProvider.getLocked(app, 1));

		// With a=g, Ulc answers RESULT_OK with the same two values as lp1 and lp2 extras and
		// finishes.
		Activity ulc = Robolectric.buildActivity(Ulc.class, new Intent(Intent.ACTION_VIEW, Uri.parse("bp://ulc?a=g"))).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(ulc).getResultCode());
		assertEquals(4, shadowOf(ulc).getResultIntent().getIntExtra("lp1", -1));
		assertEquals(6, shadowOf(ulc).getResultIntent().getIntExtra("lp2", -1));
		assertTrue(ulc.isFinishing());
	}

	@Test
	public void pauseTellsTheBackupManagerAndTheManifestNamesTheAgent() {
		Context app = RuntimeEnvironment.getApplication();
		// The manifest must name MyBackupAgentHelper as the backup agent, and pausing Main must
		// mark the data as changed.
		assertEquals(MyBackupAgentHelper.class.getName(), app.getApplicationInfo().backupAgentName);
		BackupManager backupManager = new BackupManager(app);
		assertFalse(shadowOf(backupManager).isDataChanged());
		start();
		controller.pause();
		assertTrue(shadowOf(backupManager).isDataChanged());
	}

	@Test
	public void theAgentBacksUpTheProgressFileOfEveryDifficulty() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		MyBackupAgentHelper agent = new MyBackupAgentHelper();
		agent.attach(app);
		agent.onCreate();
		// Reflection reads the private helper map and the file names registered under the key
		// "files".
		Field helpers = BackupHelperDispatcher.class.getDeclaredField("mHelpers");
		Field files = FileBackupHelper.class.getDeclaredField("mFiles");
		helpers.setAccessible(true);
		files.setAccessible(true);
		List<String> backedUp = Arrays.asList((String[]) files.get(((Map<?, ?>) helpers.get(agent.getDispatcher())).get("files")));
		// Saving all six difficulties must leave exactly six files, each of them among those
		// backed up.
		for (int diff = 0; diff < 6; diff++) {
			LevelProvider.save(app, LevelProvider.getInstanceByDiff(app, diff));
		}
		assertEquals(6, app.fileList().length);
		assertTrue(backedUp.containsAll(Arrays.asList(app.fileList())));
	}
}
