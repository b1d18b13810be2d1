/*
 * Runs the account screen for the block puzzle game and keeps the player's progress in step with a
 * remote server. The login name and password are kept in the "prefs" shared preferences file, and
 * an empty value there means nobody is logged in. Each server request is a map sent through
 * MyAsyncTask, with an "action" key. The reply carries an integer "result", where 1 means success.
 * Login and account creation upload the local score as an Object[][] table built from the six
 * LevelProvider difficulties. On success, any "score" table the server returns overwrites local
 * progress. syncScore repeats that exchange silently and at most once every five minutes, tracked
 * by a timestamp in the separate "pref" file.
 */
package biz.valdelix.blockpuzzle.mew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public class MtoyProfile extends Activity {

	private EditText textEmail;
	private EditText textPassword;

	private Button buttonCreateAccount;

	private FrameLayout loginFrame;
	private FrameLayout createAccountFrame;
	private FrameLayout notLoggedFrame;
	private FrameLayout loggedFrame;
	private FrameLayout resetPasswordFrame;
	private FrameLayout changePasswordFrame;

	private Button buttonSelectLogin;
	private Button buttonLogin;
	private Button buttonSelectCreateAccount;
	private Button buttonLogout;
	private Button buttonSelectResetPassword;
	private Button buttonResetPassword;
	private Button buttonSelectChangePassword;
	private Button buttonChangePassword;

	private TextView userNameLogged;

	private static final int STATE_NOT_LOGGED = 1;
	private static final int STATE_LOGIN = 2;
	private static final int STATE_CREATE_ACCOUNT = 3;
	private static final int STATE_LOGGED = 4;

	private int state;

	private EditText textEmailCreate;
	private EditText textPasswordCreate;
	private EditText textEmailResetPassword;
	private EditText textCurrentPassword;
	private EditText textNewPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mtoy_profile);

		loginFrame = (FrameLayout) findViewById(R.id.login_frame);
		createAccountFrame = (FrameLayout) findViewById(R.id.create_account_frame);
		notLoggedFrame = (FrameLayout) findViewById(R.id.not_logged_frame);
		loggedFrame = (FrameLayout) findViewById(R.id.logged_frame);
		resetPasswordFrame = (FrameLayout) findViewById(R.id.reset_password_frame);
		changePasswordFrame = (FrameLayout) findViewById(R.id.change_password_frame);
		userNameLogged = (TextView) findViewById(R.id.user_name_logged);
		textEmail = (EditText) findViewById(R.id.text_email);
		textPassword = (EditText) findViewById(R.id.text_password);
		// Every frame starts hidden, and checkIfLogged chooses the first visible one. With stored
		// credentials, nothing shows until the background login answers.
		loginFrame.setVisibility(View.GONE);
		createAccountFrame.setVisibility(View.GONE);
		notLoggedFrame.setVisibility(View.GONE);
		loggedFrame.setVisibility(View.GONE);
		resetPasswordFrame.setVisibility(View.GONE);
		changePasswordFrame.setVisibility(View.GONE);
		buttonSelectLogin = (Button) findViewById(R.id.button_login_select);
		buttonLogin = (Button) findViewById(R.id.button_login);
		buttonSelectCreateAccount = (Button) findViewById(R.id.button_create_account_select);
		buttonLogout = (Button) findViewById(R.id.button_logout);
		buttonSelectResetPassword = (Button) findViewById(R.id.button_reset_password_select);
		buttonResetPassword = (Button) findViewById(R.id.button_reset_password);
		buttonSelectChangePassword = (Button) findViewById(R.id.button_change_password_select);
		buttonChangePassword = (Button) findViewById(R.id.button_change_password);
		buttonCreateAccount = (Button) findViewById(R.id.button_create_accaount);
		textEmailCreate = (EditText) findViewById(R.id.text_email_create);
		textPasswordCreate = (EditText) findViewById(R.id.text_password_create);
		textEmailResetPassword = (EditText) findViewById(R.id.text_email_reset_password);
		textCurrentPassword = (EditText) findViewById(R.id.text_current_password);
		textNewPassword = (EditText) findViewById(R.id.text_new_password);
		// One listener serves all nine buttons and dispatches by reference comparison against the
		// button fields. Every field must therefore be assigned before a click can arrive.
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (v == buttonSelectLogin) {
					setStateLogin();
				} else if (v == buttonLogin) {
					login();
				} else if (v == buttonSelectCreateAccount) {
					setStateCreateAccount();
				} else if (v == buttonCreateAccount) {
					createAccount();
				} else if (v == buttonLogout) {
					logout();
				} else if (v == buttonSelectResetPassword) {
					setStateResetPassword();
				} else if (v == buttonResetPassword) {
					resetPassword();
				} else if (v == buttonSelectChangePassword) {
					setStateChangePassword();
				} else if (v == buttonChangePassword) {
					changePassword();
				}
			}
		};
		buttonSelectLogin.setOnClickListener(ocl);
		buttonLogin.setOnClickListener(ocl);
		buttonSelectCreateAccount.setOnClickListener(ocl);
		buttonCreateAccount.setOnClickListener(ocl);
		buttonLogout.setOnClickListener(ocl);
		buttonSelectResetPassword.setOnClickListener(ocl);
		buttonResetPassword.setOnClickListener(ocl);
		buttonSelectChangePassword.setOnClickListener(ocl);
		buttonChangePassword.setOnClickListener(ocl);

		checkIfLogged();
	}

	/**
	 * With no stored name or password, it shows the not-logged frame at once. Otherwise it logs in
	 * again with the stored credentials and sends the local score along. A reply with any code
	 * other than 1 falls back to the not-logged frame without a message.
	 */
	private void checkIfLogged() {
		String un = getUserName(MtoyProfile.this);
		String pwd = getPassword(MtoyProfile.this);
		if (un.length() == 0 || pwd.length() == 0) {
			setStateNotLogged();
		} else {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("action", "login");
			m.put("email", un);
			m.put("password", pwd);
			Object[][] score = buildScoreToSend(this);
			if (score != null) {
				m.put("app", "block_puzzle_new");
				m.put("score", score);
			}

			MyAsyncTask mat = new MyAsyncTask(MtoyProfile.this) {
				@Override
				protected void onPostExecute(Map<String, Object> result) {
					super.onPostExecute(result);
					if (result != null) {
						if (result.get("result").equals(new Integer(1))) {
							if (result.containsKey("score")) {
								parseScoreFromServer(MtoyProfile.this, (Object[][]) result.get("score"));
							}

							setStateLogged();
						} else {
							setStateNotLogged();
						}
					} else {
						msgError(getString(R.string.network_error));
						setStateNotLogged();
					}
				}

				// Cancelling this startup login closes the whole screen instead of showing an
				// error.
				@Override
				protected void onCancelled() {
					finish();
				}
			};
			mat.execute(m);
		}
	}

	/**
	 * Each setState method makes exactly one of the six frames visible and hides the other five. A
	 * new frame must be added to all six methods.
	 */
	private void setStateNotLogged() {
		notLoggedFrame.setVisibility(View.VISIBLE);
		loginFrame.setVisibility(View.GONE);
		createAccountFrame.setVisibility(View.GONE);
		loggedFrame.setVisibility(View.GONE);
		resetPasswordFrame.setVisibility(View.GONE);
		changePasswordFrame.setVisibility(View.GONE);
	}

	private void setStateLogged() {
		notLoggedFrame.setVisibility(View.GONE);
		loginFrame.setVisibility(View.GONE);
		createAccountFrame.setVisibility(View.GONE);
		loggedFrame.setVisibility(View.VISIBLE);
		resetPasswordFrame.setVisibility(View.GONE);
		changePasswordFrame.setVisibility(View.GONE);
		// The name comes from preferences, not from the text field, so callers store it before
		// switching to this state.
		userNameLogged.setText(getUserName(MtoyProfile.this));
	}

	private void setStateLogin() {
		notLoggedFrame.setVisibility(View.GONE);
		loginFrame.setVisibility(View.VISIBLE);
		createAccountFrame.setVisibility(View.GONE);
		loggedFrame.setVisibility(View.GONE);
		resetPasswordFrame.setVisibility(View.GONE);
		changePasswordFrame.setVisibility(View.GONE);
	}

	private void setStateCreateAccount() {
		notLoggedFrame.setVisibility(View.GONE);
		loginFrame.setVisibility(View.GONE);
		createAccountFrame.setVisibility(View.VISIBLE);
		loggedFrame.setVisibility(View.GONE);
		resetPasswordFrame.setVisibility(View.GONE);
		changePasswordFrame.setVisibility(View.GONE);
	}

	private void setStateResetPassword() {
		notLoggedFrame.setVisibility(View.GONE);
		loginFrame.setVisibility(View.GONE);
		createAccountFrame.setVisibility(View.GONE);
		loggedFrame.setVisibility(View.GONE);
		resetPasswordFrame.setVisibility(View.VISIBLE);
		changePasswordFrame.setVisibility(View.GONE);
	}

	private void setStateChangePassword() {
		notLoggedFrame.setVisibility(View.GONE);
		loginFrame.setVisibility(View.GONE);
		createAccountFrame.setVisibility(View.GONE);
		loggedFrame.setVisibility(View.GONE);
		resetPasswordFrame.setVisibility(View.GONE);
		changePasswordFrame.setVisibility(View.VISIBLE);
	}

	/**
	 * Empty fields close the screen. The email sent is the stored login name, not a typed one.
	 * Code 1 saves the new password locally, so the next automatic login in checkIfLogged uses it.
	 * Codes 7 and 5 map to specific messages, and any other code shows its number.
	 */
	private void changePassword() {
		String cp = textCurrentPassword.getText().toString();
		final String np = textNewPassword.getText().toString();
		String email = getUserName(this);
		if (cp.length() == 0 || np.length() == 0) {
			finish();
		} else {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("action", "changePassword");
			m.put("email", email);
			m.put("currentPassword", cp);
			m.put("newPassword", np);
			MyAsyncTask mat = new MyAsyncTask(MtoyProfile.this) {
				@Override
				protected void onPostExecute(Map<String, Object> result) {
					super.onPostExecute(result);
					if (result != null) {
						int resultCode = (Integer) result.get("result");
						switch (resultCode) {
						case 1:
							setPassword(MtoyProfile.this, np);
							msgError(getString(R.string.password_has_changed));
							setStateLogged();
							break;
						case 7:
							msgError(getString(R.string.invalid_email_or_password));
							break;
						case 5:
							msgError(getString(R.string.password_not_valid));
							break;
						default:
							msgError("error " + resultCode);
							break;
						}
					} else {
						msgError(getString(R.string.network_error));
					}
				}
			};
			mat.execute(m);
		}
	}

	/**
	 * Empty input closes the screen. On code 1, the stored credentials are cleared, so the next
	 * launch shows the not-logged frame instead of logging in with the old password. Code 6
	 * reports an unknown email.
	 */
	private void resetPassword() {
		String un = textEmailResetPassword.getText().toString();
		if (un.length() == 0) {
			finish();
		} else {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("action", "resetPassword");
			m.put("email", un);
			MyAsyncTask mat = new MyAsyncTask(MtoyProfile.this) {
				@Override
				protected void onPostExecute(Map<String, Object> result) {
					super.onPostExecute(result);
					if (result != null) {
						int resultCode = (Integer) result.get("result");
						switch (resultCode) {
						case 1:
							setUserName(MtoyProfile.this, "");
							setPassword(MtoyProfile.this, "");
							msgError(getString(R.string.new_password_been_sent));
							setStateNotLogged();
							break;
						case 6:
							msgError(getString(R.string.email_not_exist));
							break;
						default:
							msgError("error " + resultCode);
							break;
						}
					} else {
						msgError(getString(R.string.network_error));
					}
				}
			};
			mat.execute(m);
		}
	}

	/**
	 * Empty fields return to the not-logged frame. Otherwise it sends the local score with the new
	 * account. On code 1, it stores the credentials and applies any score the server returns.
	 * Codes 3, 4 and 5 report a taken email, an invalid email or an invalid password.
	 */
	private void createAccount() {
		final String un = textEmailCreate.getText().toString();
		final String pwd = textPasswordCreate.getText().toString();
		if (un.length() == 0 || pwd.length() == 0) {
			setStateNotLogged();
		} else {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("action", "createAccount");
			m.put("email", un);
			m.put("password", pwd);
			Object[][] score = buildScoreToSend(this);
			if (score != null) {
				m.put("app", "block_puzzle_new");
				m.put("score", score);
			}

			MyAsyncTask mat = new MyAsyncTask(MtoyProfile.this) {
				@Override
				protected void onPostExecute(Map<String, Object> result) {
					super.onPostExecute(result);
					if (result != null) {
						int resultCode = (Integer) result.get("result");
						switch (resultCode) {
						case 1:
							// Credentials are saved only after the server confirms the account, so
							// a rejected attempt leaves stored login data untouched.
							setUserName(MtoyProfile.this, un);
							setPassword(MtoyProfile.this, pwd);
							if (result.containsKey("score")) {
								parseScoreFromServer(MtoyProfile.this, (Object[][]) result.get("score"));
							}
							setStateLogged();
							break;
						case 3:
							msgError(getString(R.string.email_already_taken));
							break;
						case 4:
							msgError(getString(R.string.email_not_valid));
							break;
						case 5:
							msgError(getString(R.string.password_not_valid));
							break;
						default:
							msgError("error " + resultCode);
							break;
						}
					} else {
						msgError(getString(R.string.network_error));
						setStateNotLogged();
					}
				}

				@Override
				protected void onCancelled() {
					msgError(getString(R.string.network_error));
					setStateNotLogged();
				}
			};

			mat.execute(m);
		}

	}

	/**
	 * Logout only clears the local credentials and makes no server call.
	 */
	private void logout() {
		setUserName(MtoyProfile.this, "");
		setPassword(MtoyProfile.this, "");
		setStateNotLogged();
	}

	/**
	 * Writes to "pref", not the "prefs" file that holds the credentials.
	 */
	public static void setLTSS(Context c) {
		c.getSharedPreferences("pref", MODE_PRIVATE).edit().putLong("ltss", System.currentTimeMillis()).commit();
	}

	public static boolean canSS(Context c) {
		// True once at least 300000 ms have passed since the last stored sync. With nothing
		// stored, the default 0 makes it true. Example: saved at 1,000,000 and now 1,250,000 gives
		// 250,000, which is below 300,000, so false.
		return System.currentTimeMillis() - c.getSharedPreferences("pref", MODE_PRIVATE).getLong("ltss", 0) >= 1000 * 60 * 5;// 5 minutos
	}

	/**
	 * A silent background sync with no dialogs. It does nothing without credentials or within five
	 * minutes of the last sync. The timestamp is written only in parseScoreFromServer, so a failed
	 * request does not delay the next attempt.
	 */
	public static void syncScore(final Context c) {
		String un = getUserName(c);
		String pwd = getPassword(c);
		if (un.length() == 0 || pwd.length() == 0 || !canSS(c)) {

		} else {
			Object[][] score = buildScoreToSend(c);

			if (score != null) {
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("action", "login");
				m.put("email", un);
				m.put("password", pwd);

				m.put("app", "block_puzzle_new");
				m.put("score", score);

				MyAsyncTaskNoPopUp mat = new MyAsyncTaskNoPopUp() {
					@Override
					protected void onPostExecute(Map<String, Object> result) {
						super.onPostExecute(result);
						// Failure codes and network errors are ignored here.
						if (result != null && result.get("result").equals(new Integer(1))) {
							if (result.containsKey("score")) {
								parseScoreFromServer(c, (Object[][]) result.get("score"));
							}
						}
					}
				};
				mat.execute(m);
			}

		}
	}

	/**
	 * On code 1, it stores the credentials, switches to the logged frame, then applies the
	 * server's score. Every other code is reported as a wrong email or password.
	 */
	private void login() {

		final String un = textEmail.getText().toString();
		final String pwd = textPassword.getText().toString();
		if (un.length() == 0 || pwd.length() == 0) {
			setStateNotLogged();
		} else {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("action", "login");
			m.put("email", un);
			m.put("password", pwd);
			Object[][] score = buildScoreToSend(this);
			if (score != null) {
				m.put("app", "block_puzzle_new");
				m.put("score", score);
			}
			MyAsyncTask mat = new MyAsyncTask(MtoyProfile.this) {
				@Override
				protected void onPostExecute(Map<String, Object> result) {
					super.onPostExecute(result);
					if (result != null) {
						if (result.get("result").equals(new Integer(1))) {
							setUserName(MtoyProfile.this, un);
							setPassword(MtoyProfile.this, pwd);
							setStateLogged();
							if (result.containsKey("score")) {
								parseScoreFromServer(MtoyProfile.this, (Object[][]) result.get("score"));
							}
						} else {
							msgError(getString(R.string.invalid_email_or_password));
						}
					} else {
						msgError(getString(R.string.network_error));
					}
				}

				@Override
				protected void onCancelled() {
					msgError(getString(R.string.network_error));
					setStateNotLogged();
				}
			};
			mat.execute(m);
		}
	}

	/**
	 * Also used for success notices, such as a changed password. Any exception while building or
	 * showing the dialog is swallowed, so the calling callback goes on.
	 */
	private void msgError(String s) {
		try {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(s);
			b.setPositiveButton(getString(R.string.close), null);
			b.show();
		} catch (Exception e) {
		}
	}

	/**
	 * The empty-string default is what checkIfLogged and syncScore treat as logged out.
	 */
	private static String getPassword(Context c) {
		return c.getSharedPreferences("prefs", MODE_PRIVATE).getString("password", "");
	}

	private static void setPassword(Context c, String s) {
		c.getSharedPreferences("prefs", MODE_PRIVATE).edit().putString("password", s).commit();
	}

	private static String getUserName(Context c) {
		return c.getSharedPreferences("prefs", MODE_PRIVATE).getString("userName", "");
	}

	private static void setUserName(Context c, String s) {
		c.getSharedPreferences("prefs", MODE_PRIVATE).edit().putString("userName", s).commit();
	}

	/**
	 * Returns null if writing fails for any reason.
	 */
	public static byte[] serialize(Serializable s) {
		byte[] r = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(s);
			oos.flush();
			r = baos.toByteArray();
			oos.close();
			baos.close();
		} catch (Exception e) {
		}
		return r;
	}

	/**
	 * Reads the same table layout that buildScoreToSend produces. Row 0 holds names, row 1 holds
	 * Long scores and row 2 holds serialized BitSets. Column i belongs to difficulty i for i from
	 * 0 to 5, and a null name skips that difficulty. Example: r[0][2] is non-null and r[1][2] is
	 * Long 1500, so lp3.score becomes 1500 and lp3 is saved. The sync time is recorded first, even
	 * if a later cast fails.
	 */
	public static void parseScoreFromServer(Context c, Object[][] r) {
		setLTSS(c);
		LevelProvider lp1 = LevelProvider.getInstanceByDiff(c, 0);
		LevelProvider lp2 = LevelProvider.getInstanceByDiff(c, 1);
		LevelProvider lp3 = LevelProvider.getInstanceByDiff(c, 2);
		LevelProvider lp4 = LevelProvider.getInstanceByDiff(c, 3);
		LevelProvider lp5 = LevelProvider.getInstanceByDiff(c, 4);
		LevelProvider lp6 = LevelProvider.getInstanceByDiff(c, 5);
		if (r[0][0] != null) {
			// intValue keeps only the low 32 bits of the server's long.
			lp1.score = ((Long) r[1][0]).intValue();
			lp1.completed = deserializeBitSet((byte[]) r[2][0]);
			LevelProvider.save(c, lp1);
		}
		if (r[0][1] != null) {
			lp2.score = ((Long) r[1][1]).intValue();
			lp2.completed = deserializeBitSet((byte[]) r[2][1]);
			LevelProvider.save(c, lp2);
		}
		if (r[0][2] != null) {
			lp3.score = ((Long) r[1][2]).intValue();
			lp3.completed = deserializeBitSet((byte[]) r[2][2]);
			LevelProvider.save(c, lp3);
		}
		if (r[0][3] != null) {
			lp4.score = ((Long) r[1][3]).intValue();
			lp4.completed = deserializeBitSet((byte[]) r[2][3]);
			LevelProvider.save(c, lp4);
		}
		if (r[0][4] != null) {
			lp5.score = ((Long) r[1][4]).intValue();
			lp5.completed = deserializeBitSet((byte[]) r[2][4]);
			LevelProvider.save(c, lp5);
		}

		if (r[0][5] != null) {
			lp6.score = ((Long) r[1][5]).intValue();
			lp6.completed = deserializeBitSet((byte[]) r[2][5]);
			LevelProvider.save(c, lp6);
		}

	}

	/**
	 * Columns 0 to 5 hold "lp1" to "lp6", each score as a Long and each completed BitSet as
	 * serialized bytes. Column 6, named "sum", holds the total of the six scores with no bytes.
	 * Columns 7 and 8 stay null. Example: scores 10, 20, 0, 0, 0 and 5 give a sum of 35.
	 */
	public static Object[][] buildScoreToSend(Context c) {
		Object[][] r = new Object[][] { new String[9], new Long[9], new byte[9][] };
		LevelProvider lp1 = LevelProvider.getInstanceByDiff(c, 0);
		LevelProvider lp2 = LevelProvider.getInstanceByDiff(c, 1);
		LevelProvider lp3 = LevelProvider.getInstanceByDiff(c, 2);
		LevelProvider lp4 = LevelProvider.getInstanceByDiff(c, 3);
		LevelProvider lp5 = LevelProvider.getInstanceByDiff(c, 4);
		LevelProvider lp6 = LevelProvider.getInstanceByDiff(c, 5);

		r[0][0] = "lp1";
		r[1][0] = new Long(lp1.score);
		r[2][0] = serialize(lp1.completed);

		r[0][1] = "lp2";
		r[1][1] = new Long(lp2.score);
		r[2][1] = serialize(lp2.completed);

		r[0][2] = "lp3";
		r[1][2] = new Long(lp3.score);
		r[2][2] = serialize(lp3.completed);

		r[0][3] = "lp4";
		r[1][3] = new Long(lp4.score);
		r[2][3] = serialize(lp4.completed);

		r[0][4] = "lp5";
		r[1][4] = new Long(lp5.score);
		r[2][4] = serialize(lp5.completed);

		r[0][5] = "lp6";
		r[1][5] = new Long(lp6.score);
		r[2][5] = serialize(lp6.completed);

		r[0][6] = "sum";
		// The sum is added in int arithmetic before being boxed into a Long.
		r[1][6] = new Long(lp1.score + lp2.score + lp3.score + lp4.score + lp5.score + lp6.score);
		r[2][6] = null;
		return r;
	}

	/**
	 * resolveClass accepts only BitSet and long[], the array BitSet uses for its serialized words.
	 * Any other class in the stream throws InvalidClassException. That exception is caught along
	 * with every other failure, including null data, so the method returns null instead of
	 * throwing.
	 */
	private static BitSet deserializeBitSet(byte[] data) {
		BitSet s = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(bais) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String n = desc.getName();
					if (!n.equals(BitSet.class.getName()) && !n.equals(long[].class.getName())) {
						throw new InvalidClassException(n, "Unexpected class");
					}
					return super.resolveClass(desc);
				}
			};
			s = (BitSet) ois.readObject();
			ois.close();
			bais.close();
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Reads any serializable object with no class check and returns null on any exception.
	 */
	public static Serializable deserialize(byte[] data) {
		Serializable s = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(bais);
			s = (Serializable) ois.readObject();
			ois.close();
			bais.close();
		} catch (Exception e) {
		}
		return s;
	}

}
