/*
 * Signs the user in to the cloud service, either with typed credentials or with the first account
 * of this app's type held by the Android AccountManager. On success it stores the credentials and
 * registers them as a system account. A login click calls loginCHTAccount, which makes a fresh
 * SyncCloudState, sets this activity as its listener and starts an AuthenticationThread. Reported
 * changes are posted through mHandler to updateLogin, which shows a progress dialog, a toast or
 * dialog on failure, or finishes on success. mSyncCloudListState links these steps: onPause
 * detaches the listener, and onResume reattaches it and renders the current state again.
 */
package com.galvonex.tl334.cloudbox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galvonex.tl334.cloudbox.action.AuthenticationThread;
import com.galvonex.tl334.cloudbox.action.SyncCloudListener;
import com.galvonex.tl334.cloudbox.action.SyncCloudState;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;

public class LoginActivity extends Activity implements SyncCloudListener
{
	private static final String TAG = LoginActivity.class.getSimpleName();
	
	private EditText mAccount;
	private EditText mPassword;
	
	private CheckBox mRemember;
	private Button mEnterLogin;
	private Button mRegisterCloudBox;
	
	private LinearLayout mAccountManagerLoginLayout;
	private LinearLayout mAccountManagerOtherLayout;
	private Button mAccountManagerLogin;
	private Button mAccountManagerOther;
	
	private LinearLayout mLoginAccountLayout;
	private LinearLayout mLoginPasswordLayout;
	private LinearLayout mLoginActionLayout;
	
	// 帳號管理員資訊
	String amChtLoginAccount = "";
	/**
	 * Account-manager credentials start empty, and updateLoginStatus resets them to empty before
	 * reading, so the code decides whether stored credentials exist by checking length, not null.
	 */
	String amChtLoginPassword = "";
	/**
	 * Set by loginCHTAccount for each attempt; on success it decides whether the saved credentials
	 * come from these fields or from the text boxes.
	 */
	private boolean fromAccountManager = false;
	
	/**
	 * Either "app" or "system"; onCreate sets "system" when the intent carries invokeFromSystem,
	 * and only "app" opens MainListActivity after a successful login.
	 */
	private String invokeType = "app";
	
	/**
	 * State of the login in progress, or null when none is running; the FAILURE, CANCELED and
	 * SUCCESS_LOGIN branches of updateLogin detach the listener and clear this field.
	 */
	private SyncCloudState mSyncCloudListState;
    /**
     * Dialog ids shared by showDialog, onCreateDialog, the dismiss listener and
     * onSaveInstanceState, which all remove dialogs by these same values.
     */
    private static final int ACCOUNT_PASSWORD_EMPTY = 0;
	private static final int LOGIN_RUNNING = 1;
	private static final int REGISTER_JALVEMEX_ID = 2;
	private static final int LOGIN_CUSTOM_ERROR = 3;
	
	/**
	 * Events from a null or replaced state object are ignored, so a thread from an earlier attempt
	 * cannot drive the UI; the work is posted to mHandler, which was created with the activity and
	 * so runs it on the main thread.
	 */
	@Override
	public void onSyncCloudListStateChanged(SyncCloudState state)
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onSyncCloudListStateChanged()");
		}
		if (state == null || state != mSyncCloudListState)
		{
			if (Constants.LOG_DEBUG)
			{
				APLog.d(TAG, "Previous");
			}
			return;
		}
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "Now");
		}
		mHandler.post(mSyncCloudListRunnable);
	}
	
	/**
	 * Checks for null again because the state may have been cleared after this runnable was
	 * queued.
	 */
	private final Runnable mSyncCloudListRunnable = new Runnable()
	{
		
		public void run()
		{
			if (Constants.LOG_DEBUG)
			{
				APLog.d(TAG, "mSyncCloudListRunnable.run()");
			}
			if (mSyncCloudListState != null)
			{
				updateLogin();
			}
		}
	};
	
	/**
	 * RUNNING shows the progress dialog; FINISHED handles the result and then removes the progress
	 * dialog for every result, including results with no case here.
	 */
	private void updateLogin()
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "updateLogin()" + mSyncCloudListState.getState() + mSyncCloudListState.getResult());
		}
		switch (mSyncCloudListState.getState())
		{
			case RUNNING:
			{
				showDialog(LOGIN_RUNNING);
				break;
			}
			case FINISHED:
			{
				switch (mSyncCloudListState.getResult())
				{
					case FAILURE:
					{
						{
							// A null message is replaced by the connect-timeout text, so the
							// comparisons below never see null.
							String msg = mSyncCloudListState.getMessage();
							
							if (msg == null)
							{
								msg = getString(R.string.alert_msg_failure_connect_timeout);
							}
							// One code must match exactly, while the other only has to appear
							// somewhere in the message, so any text containing 100014 also leads
							// to the registration dialog.
							if (msg.equals("100025") || msg.contains("100014"))
							{
								// 帳號尚未啟用, 引導至啟用網頁
								showDialog(REGISTER_JALVEMEX_ID);
							}
							else
							{
								Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
							}
						}
						// Detaching and clearing the state stops later callbacks and onResume from
						// rendering this finished result again.
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					}
					case CANCELED:
					{
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					}
					case SUCCESS_LOGIN:
					{
						String savedAccount;
						String savedPassword;
						// 如果來自帳號管理員, 帶入帳號管理員的帳號與密碼
						if (fromAccountManager)
						{
							savedAccount=amChtLoginAccount;
							savedPassword=amChtLoginPassword;
						}
						// 如果非來自帳號管理員, 從輸入框帶入帳號與密碼
						else
						{
							// The account is trimmed, as in the click handler, so the stored id
							// matches the one that was sent; the password is kept as typed.
							savedAccount = mAccount.getText().toString().trim();
							savedPassword = mPassword.getText().toString();
						}
						// onCreate reads the remember flag, id and password back from these
						// preferences to fill in the form.
						APUtility.setPreferenceLoginRemember(this, mRemember.isChecked());
						APUtility.setPreferenceLoginUserPasswd(this, savedPassword);
						APUtility.setPreferenceLoginUserId(this, savedAccount);
						
						APUtility.setUniversalLoginInformation(this, savedAccount, savedPassword);
						
						Account accountName = new Account(savedAccount, Constants.CHT_MBR_ACCOUNT_TYPE);
						
						AccountManager mAccountManager = AccountManager.get(getBaseContext());
						
						// 連結會員中心，只允許綁定一個會員
						AccountManager accountManager = AccountManager.get(getApplicationContext());
						// Only the first account of the type is checked: if its name differs,
						// ignoring case, from the one just used, it is removed so that one member
						// account is kept. Example: stored "Alice" with login "alice" is kept;
						// login "bob" removes it.
						Account[] accounts = accountManager.getAccountsByType(Constants.CHT_MBR_ACCOUNT_TYPE);  //返回所有的account
						if (0 < accounts.length)
						{
							Account account = accounts[0] ;
							if (!account.name.equalsIgnoreCase(savedAccount))
								mAccountManager.removeAccount(account, null, null);
						}
						
						// Logins started from system settings skip MainListActivity and just
						// finish back to the caller.
						if ( invokeType.equalsIgnoreCase("app"))
						{
							// perform case for login from app(MainActivity)
							Intent startMainList = new Intent(this, MainListActivity.class);
							startActivity(startMainList);
							setResult(RESULT_OK);
						}
	
						// addAccountExplicitly returns false when the account already exists or
						// cannot be added; in that case only its password is updated.
						if (!mAccountManager.addAccountExplicitly(accountName, savedPassword, null))
							mAccountManager.setPassword(accountName, savedPassword);
						// finish() does not end this method, so the state is still detached and
						// cleared below.
						finish();
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					}
				}
				// Runs after every FINISHED branch, so the progress dialog also goes away on
				// success.
				removeDialog(LOGIN_RUNNING);
				break;
			}
		}
	}
	
	private final Handler mHandler = new Handler();
	
	private AccountManagerCallback<Boolean> addAccount(AccountManager accountManager,Account account,String passwd){
		APLog.d("from AM:",passwd+fromAccountManager);
		accountManager.addAccountExplicitly(account, passwd, null);
		return null;
	}
	
	/**
	 * The parameters shadow the fields of the same name; only fromAccountManager is copied into
	 * its field. The previous state is detached first, so its thread's callbacks fail the identity
	 * check, and the new state gets its listener before the thread starts, so no early change is
	 * missed.
	 */
	private void loginCHTAccount(String amChtLoginAccount, String amChtLoginPassword, boolean fromAccountManager)
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "loginCHTAccount()");
		}
		this.fromAccountManager=fromAccountManager;
		
		if (mSyncCloudListState != null)
		{
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(LoginActivity.this);
		new AuthenticationThread(LoginActivity.this, mSyncCloudListState, 0, amChtLoginAccount,
				amChtLoginPassword).start();
	}
	
	// region LifeCycle	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onCreate()");
		}
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login_activity);
		
		// parsing intent from system account setting.
		Intent intent = getIntent();
		// When started from system account settings with an OAuth access token already stored, it
		// shows a toast and finishes; finish() does not return, so the views below are still
		// bound.
		if( intent.hasExtra("invokeFromSystem") ){
			invokeType = "system";
			
			// hasLogin
			if(APUtility.getPreferenceOAuthAccessToken(LoginActivity.this) != null) {
				String msg = getResources().getString(R.string.message_has_login);
				Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
				finish();
			}
			
		}
		
		mAccountManagerLogin = (Button) findViewById(R.id.account_manager_login_btn);
		mAccountManagerOther = (Button) findViewById(R.id.account_manager_other_btn);
		
		mAccountManagerLoginLayout = (LinearLayout) findViewById(R.id.account_manager_login_layout);
		mAccountManagerOtherLayout = (LinearLayout) findViewById(R.id.account_manager_other_layout);
		
		mLoginAccountLayout = (LinearLayout) findViewById(R.id.login_account_layout);
		mLoginPasswordLayout = (LinearLayout) findViewById(R.id.login_password_layout);
		
		mLoginActionLayout = (LinearLayout) findViewById(R.id.login_action_layout);
		
		
		mAccount = (EditText) findViewById(R.id.login_body_account);
		mPassword = (EditText) findViewById(R.id.login_body_password);
		mRemember = (CheckBox) findViewById(R.id.login_body_remember);
		
		// 初始化
		boolean checked = APUtility.getPreferenceLoginRemember(this);
		// Fields are filled only when remember is checked and a stored password exists.
		mRemember.setChecked(checked);
		// 如果有【記住密碼】就代入快取資料
		if (checked && APUtility.getPreferenceLoginUserPasswd(this) != null)
		{
			
			mAccount.setText(APUtility.getPreferenceLoginUserId(this));
			mPassword.setText(APUtility.getPreferenceLoginUserPasswd(this));
		}
		// Toggling saves the flag at once, whether or not a login later succeeds; a successful
		// login saves it again from the box.
		mRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				APUtility.setPreferenceLoginRemember(LoginActivity.this, isChecked);
			}
		});
		
		mEnterLogin = (Button) findViewById(R.id.login_body_enter);
		mEnterLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The account is trimmed but the password is not, so an account of only spaces
				// counts as empty while a password of only spaces is accepted.
				String account = mAccount.getText().toString().trim();
				String password = mPassword.getText().toString();
				if (account == null || account.length() <= 0 || password == null || password.length() <= 0)
				{
					showDialog(ACCOUNT_PASSWORD_EMPTY);
					return;
				}
				loginCHTAccount(account, password, false);
			}
		});
		
		mRegisterCloudBox = (Button) findViewById(R.id.login_body_register);
		mRegisterCloudBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both buttons open WebViewActivity and differ only in the skip_legal extra: true
				// for registration, false for viewing the legal text.
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle(R.string.message_start_reg);
				builder.setPositiveButton(getResources().getString(R.string.button_start_reg), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
						intent.putExtra("skip_legal", true);
						startActivity(intent);
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.button_view_legal), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
						intent.putExtra("skip_legal", false);
						startActivity(intent);
					}
				});
				
				builder.show();
				
			}
		});
		
		mAccountManagerLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Credentials are read from the first stored account only when either field is
				// empty; if no account exists, the login still runs with empty values.
				if(amChtLoginAccount.length()==0 || amChtLoginPassword.length()==0) {
					AccountManager accountManager = AccountManager.get(getApplicationContext());
					Account[] accounts = accountManager.getAccountsByType(Constants.CHT_MBR_ACCOUNT_TYPE); //返回所有的account
					if (0 < accounts.length)
					{
						Account account = accounts[0];
						amChtLoginAccount = account.name;
						amChtLoginPassword = accountManager.getPassword(account);
					}
				}
			
				loginCHTAccount(amChtLoginAccount, amChtLoginPassword, true);
				
			}
		});
		
		mAccountManagerOther.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				
				// Switches to the manual form; the remember box is INVISIBLE, not GONE, so it
				// keeps its space in the layout.
				mAccountManagerLoginLayout.setVisibility(View.GONE);
				mAccountManagerOtherLayout.setVisibility(View.GONE);
				
				mLoginAccountLayout.setVisibility(View.VISIBLE);
				mLoginPasswordLayout.setVisibility(View.VISIBLE);
				
				mLoginActionLayout.setVisibility(View.VISIBLE);
				mRemember.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Called from each onResume. When the first account has a non-empty name and password, it
	 * writes the name into the id box, replacing any value filled in by onCreate, and moves focus
	 * to the password box. Both branches set the same visibility, so the account-manager layouts
	 * are always hidden after a resume.
	 */
	public void updateLoginStatus(){
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType(Constants.CHT_MBR_ACCOUNT_TYPE);  //返回所有的account
		amChtLoginAccount = ""; amChtLoginPassword = "";
		
		if( 0 < accounts.length)
		{
			Account account = accounts[0];
			amChtLoginAccount = account.name;
			amChtLoginPassword = accountManager.getPassword(account);
		}
		
		// 如果會員中心有記錄, 帶入帳號
		if (amChtLoginAccount.length() > 0 && amChtLoginPassword.length() > 0)
		{
			
			mAccountManagerLoginLayout.setVisibility(View.GONE);
			mAccountManagerOtherLayout.setVisibility(View.GONE);
			
			mLoginAccountLayout.setVisibility(View.VISIBLE);
			mLoginPasswordLayout.setVisibility(View.VISIBLE);
			
			mLoginActionLayout.setVisibility(View.VISIBLE);
			mRemember.setVisibility(View.INVISIBLE);
			
			mAccount.setText(amChtLoginAccount);
			
			mPassword.requestFocus();
		}
		else
		{
			mAccountManagerLoginLayout.setVisibility(View.GONE);
			mAccountManagerOtherLayout.setVisibility(View.GONE);
			
			mLoginAccountLayout.setVisibility(View.VISIBLE);
			mLoginPasswordLayout.setVisibility(View.VISIBLE);
			
			mLoginActionLayout.setVisibility(View.VISIBLE);
			mRemember.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onNewIntent()");
		}
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onStart()
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onStart()");
		}
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onResume()");
		}
		super.onResume();
		
		updateLoginStatus();
		
		// onPause set the listener to null, so it is set again here and the state is rendered as
		// it is now.
		if (mSyncCloudListState != null)
		{
			mSyncCloudListState.setListener(this);
			updateLogin();
		}
	}
	
	@Override
	protected void onPause()
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onPause()");
		}
		// Detaching and removing any queued runnable keeps UI work from running while paused; the
		// state object itself is kept for onResume.
		if (mSyncCloudListState != null)
		{
			mSyncCloudListState.setListener(null);
		}
		mHandler.removeCallbacks(mSyncCloudListRunnable);
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onStop()");
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onDestroy()");
		}
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onConfigurationChanged()");
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onSaveInstanceState()");
		}
		// 儲存狀態前移除所有對話框
		removeDialog(ACCOUNT_PASSWORD_EMPTY);
		removeDialog(LOGIN_RUNNING);
		removeDialog(REGISTER_JALVEMEX_ID);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onPrepareDialog()");
		}
		// Each dialog is removed when dismissed, not just hidden, so the next showDialog calls
		// onCreateDialog again; REGISTER_JALVEMEX_ID depends on this because its message holds the
		// account text from the moment it was built. LOGIN_CUSTOM_ERROR falls to default and stays
		// cached.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				switch (id)
				{
					case ACCOUNT_PASSWORD_EMPTY:
						removeDialog(ACCOUNT_PASSWORD_EMPTY);
						break;
					case LOGIN_RUNNING:
						removeDialog(LOGIN_RUNNING);
						break;
					case REGISTER_JALVEMEX_ID:
						removeDialog(REGISTER_JALVEMEX_ID);
						break;
					default:
						break;
				}
			}
		});
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onCreateDialog()");
		}
		Dialog dialog;
		switch (id)
		{
			
			case ACCOUNT_PASSWORD_EMPTY:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.alert_msg_failure_title);
				builder.setMessage(getString(R.string.alert_msg_failure_account_password_empty));
				builder.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});
				dialog = builder.create();
				break;
			}
			
			case LOGIN_RUNNING:
			{
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.alert_msg_wait_for_logining));
				// Cancelling the progress dialog asks the running state to cancel; updateLogin
				// then handles whatever result the state reports.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						mSyncCloudListState.requestCancel();
					}
				});
				break;
			}
			case REGISTER_JALVEMEX_ID:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.alert_msg_failure_title);
				// The message is built once, from the current id box text.
				builder.setMessage(getString(R.string.alert_msg_failure_login_failure_8, mAccount.getText().toString()));
				builder.setPositiveButton(R.string.registration_upgrade_button, new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// Opens the activation page in a browser and closes the login screen.
						Uri activateUrl = Uri.parse(Constants.ACTIVATE_WEB_SITE_URL);
						startActivity(new Intent(Intent.ACTION_VIEW, activateUrl));
						finish();
					}
				});
				builder.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});
				dialog = builder.create();
				break;
			}
			case LOGIN_CUSTOM_ERROR:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.alert_msg_failure_title);
				builder.setMessage(getString(R.string.alert_msg_failure_account_password_error));
				builder.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});
				dialog = builder.create();
				break;
			}
			
			default:
			{
				dialog = null;
				break;
			}
		}
		return dialog;
	}
	// endregion
}
