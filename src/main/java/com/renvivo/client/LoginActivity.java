/*
 * Signs a user in through the shared RenvivoSession and opens CameraMainActivity on success.
 * onCreate prefills the form from the newest row of the local user table. It then logs in at once
 * with a link's host, port and account, or submits the form itself when auto-login applies.
 * login() disables the button and registers the handler; the handler's reply removes it again and
 * either calls onLoginOK or shows an error toast.
 */
package com.renvivo.client;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.renvivo.client.data.DBUser;
import com.renvivo.client31.R;
import com.renvivo.sdk.RenvivoSession;

/**
 * Login screen. Saved users are kept in a SQLite table, the server address in the "config"
 * preferences. A camera link (extra "fromUrl") logs in with the link's values at once.
 */
public class LoginActivity extends Activity {
	private static final String TABLE = "user";

	private RenvivoSession mSession = RenvivoSession.shareInstance();
	private UserDB mDB;
	private EditText txtUser;
	private EditText txtPassword;
	private CheckBox chkSavePwd;
	private CheckBox chkAutoLogin;
	private Button btnLogin;

	private String mUser;
	private String mPwd;
	private boolean mFromUrl = false;
	private String mCameraKey;
	private String mCameraName;

	/**
	 * Creates the table at database version 1 with column names from DBUser.User; _ID
	 * autoincrements, so the newest insert always has the highest id.
	 */
	private static class UserDB extends SQLiteOpenHelper {
		UserDB(Context context) {
			super(context, "user.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (" + DBUser.User._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ DBUser.User.USERNAME + " TEXT, " + DBUser.User.PASSWORD + " TEXT, "
					+ DBUser.User.ISSAVED + " INTEGER, " + DBUser.User.ISAUTOLOGIN + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	// Added to the session only while a login is pending.
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.getData().getInt("event")) {
			// The branch for 773 is handled as a successful login; both branches re-enable the
			// button that login() disabled.
			case 773:
				// removed now, or every later Refresh would open the main screen again
				mSession.removeHandler(handler);
				btnLogin.setEnabled(true);
				onLoginOK();
				break;
			case 774:
				mSession.removeHandler(handler);
				btnLogin.setEnabled(true);
				// Within 774, a wparam of 514 gets the wrong-credentials text and any other value
				// gets the network and server message.
				if (msg.getData().getInt("wparam") == 514) {
					showError("用户名或密码错误.");
				} else {
					showError("无法连接服务器，请检查网络和服务器设置.");
				}
				break;
			}
		}
	};

	public void showError(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.getInstance().addActivity(this);
		setContentView(R.layout.activity_login);
		txtUser = (EditText) findViewById(R.id.txtUser);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		chkSavePwd = (CheckBox) findViewById(R.id.chkSavePwd);
		chkAutoLogin = (CheckBox) findViewById(R.id.chkAutoLogin);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		mDB = new UserDB(this);

		// the last user
		Cursor c = mDB.getReadableDatabase().query(TABLE, null, null, null, null, null,
				DBUser.User._ID + " DESC", "1");
		// Ordering by _ID descending with a limit of 1 picks the row saveUser wrote last; with no
		// rows the form stays empty and both boxes unchecked.
		if (c.moveToFirst()) {
			boolean saved = c.getInt(c.getColumnIndex(DBUser.User.ISSAVED)) == 1;
			txtUser.setText(c.getString(c.getColumnIndex(DBUser.User.USERNAME)));
			// The password is filled only when the row was saved with the box ticked; otherwise
			// saveUser stored an empty password.
			if (saved) {
				txtPassword.setText(c.getString(c.getColumnIndex(DBUser.User.PASSWORD)));
			}
			chkSavePwd.setChecked(saved);
			chkAutoLogin.setChecked(c.getInt(c.getColumnIndex(DBUser.User.ISAUTOLOGIN)) == 1);
		}
		c.close();

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
		findViewById(R.id.btnServer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ServerConfigDialog(LoginActivity.this).show();
			}
		});

		Bundle extras = getIntent().getExtras();
		// A link launch skips the form: its values go straight to login, and mFromUrl keeps them
		// from being saved in onLoginOK. A missing host or port defaults to "" and 0 and is passed
		// on unchecked.
		if (extras != null && extras.getBoolean("fromUrl", false)) {
			mFromUrl = true;
			mCameraKey = extras.getString("cameraKey", "");
			mCameraName = extras.getString("cameraName", "");
			login(extras.getString("host", ""), extras.getInt("port", 0),
					extras.getString("userName", ""), extras.getString("userPwd", ""));
		} else {
			SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
			// All three must hold: the AutoLogin preference written by the last form login, the
			// saved-password box restored from the table, and a non-empty password. doLogin then
			// still checks the server settings.
			if (pref.getBoolean("AutoLogin", false) && chkSavePwd.isChecked()
					&& txtPassword.getText().length() > 0) {
				doLogin();
			}
		}
	}

	@Override
	protected void onDestroy() {
		mSession.removeHandler(handler);
		mDB.close();
		super.onDestroy();
	}

	private void doLogin() {
		String user = txtUser.getText().toString();
		String pwd = txtPassword.getText().toString();
		if (user.length() == 0) {
			showError("请输入用户名.");
			txtUser.requestFocus();
			return;
		}
		if (pwd.length() == 0) {
			showError("请输入密码.");
			txtPassword.requestFocus();
			return;
		}
		SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
		String host = pref.getString("ServerAddress", "");
		int port = pref.getInt("ServerPort", 0);
		// An empty address or a port of 0 or less, including the unset default 0, stops the login
		// before any request is made.
		if (host.length() == 0 || port <= 0) {
			showError("请先设置服务器地址和端口.");
			return;
		}
		// Reset so that a form login after a link launch is saved like any other.
		mFromUrl = false;
		login(host, port, user, pwd);
	}

	private void login(String host, int port, String user, String pwd) {
		mUser = user;
		mPwd = pwd;
		// The button stays disabled until the handler hears 773 or 774, so a second tap cannot
		// start another login meanwhile.
		btnLogin.setEnabled(false);
		mSession.addHandler(handler);
		mSession.Login(host, port, user, pwd);
	}

	private void onLoginOK() {
		Intent intent = new Intent(this, CameraMainActivity.class);
		intent.putExtra("name", mUser);
		if (mFromUrl) {
			// the link's account is not saved
			intent.putExtra("FromUrl", true);
			intent.putExtra("cameraKey", mCameraKey);
			intent.putExtra("cameraName", mCameraName);
		} else {
			saveUser();
			SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
			editor.putBoolean("AutoLogin", chkAutoLogin.isChecked());
			editor.commit();
		}
		// LoginActivity is not finished here; it stays in AppUtils' list and is closed with the
		// others when that list is finished.
		startActivity(intent);
	}

	private void saveUser() {
		boolean saved = chkSavePwd.isChecked();
		ContentValues values = new ContentValues();
		values.put(DBUser.User.USERNAME, mUser);
		values.put(DBUser.User.PASSWORD, saved ? mPwd : "");
		values.put(DBUser.User.ISSAVED, saved ? 1 : 0);
		values.put(DBUser.User.ISAUTOLOGIN, chkAutoLogin.isChecked() ? 1 : 0);
		SQLiteDatabase db = mDB.getWritableDatabase();
		// one row a user; the newest row is the last user
		db.delete(TABLE, DBUser.User.USERNAME + "=?", new String[] { mUser });
		// Example: rows for a (id 1) and b (id 2); logging in as a deletes id 1 and inserts id 3,
		// so the next start prefills a.
		db.insert(TABLE, null, values);
	}
}
