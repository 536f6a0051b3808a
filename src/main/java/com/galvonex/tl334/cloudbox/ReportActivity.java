/*
 * Shows a web page inside the app after handing the user's single sign-on login to it through
 * cookies. onCreate reads the target URL and a view type from the launching intent, and setupViews
 * shows a progress dialog and calls setSSOLogin on a worker thread with the stored OAuth token.
 * The three login fields it returns are saved as one JSON string in shared preferences. A block
 * posted back to the main thread reads them again, writes them as cookies for two domains and
 * loads the page. After each page finishes, a script chosen by the view type adjusts it and raises
 * alert("complete"), and the chrome client closes the dialog on that alert.
 */
package com.galvonex.tl334.cloudbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.JalvemexLibrary;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity{

	private static final String LOG_TAG = ReportActivity.class.getSimpleName();
	
	private Handler mHandler = new Handler();
	private WebView webView;
	private Context context;
	private String openLink;
	private String viewType;

	/**
	 * Used both as the preferences file name and as the key of the one entry inside it, whose
	 * value is a JSON object holding MemberInformation, jalvemex_open_id and jalvemex_id.
	 */
	private static String PREF_USER_COOKIE_LOGIN_FILE = "user_cookie_status_file";
	
	@Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so the analytics tracker sees when this screen
        // starts and stops.
        EasyTracker.getInstance().activityStart(this);
    }

	@Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Lifts every StrictMode restriction on this thread, so disk or network work done on it is
		// not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		new LoginWebTask().execute();
		
		setContentView(R.layout.login);
		
		context = this;
		// Both extras are used unchecked: url is the page loaded later, and act must be present
		// because equalsIgnoreCase is called on it here and when the script is chosen.
		openLink = getIntent().getStringExtra("url");
		viewType = getIntent().getStringExtra("act");

		// Only suggest and quota set a title; other act values, such as ask or record, keep the
		// default action bar title.
		if(viewType.equalsIgnoreCase("suggest"))
		{
			getSupportActionBar().setTitle(getResources().getText(R.string.main_title_suggest_app) );
			
		}else if(viewType.equalsIgnoreCase("quota"))
		{
			getSupportActionBar().setTitle(getResources().getText(R.string.main_title_quota));
		}
		setupViews();
	}

	private void setupViews() {
		// This WebView is only used for its context when the cookie sync manager is created; the
		// posted block replaces it with the layout's WebView before anything is loaded.
		webView=new WebView(this);
		
		webView.getSettings();
		// Shown here and closed only when a page script raises alert("complete"); the dialog
		// itself is built in onCreateDialog.
		showDialog(PROGRESS_DIALOG);

		// Created on the main thread during onCreate, so runnables posted to it run on the main
		// thread, where the WebView has to be used.
		final Handler handler = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				
				try {
					// Runs on the worker thread as a blocking request carrying the client id, the
					// method name and the saved OAuth access token.
					JalvemexLibrary xConnect = new JalvemexLibrary(getApplicationContext());
					TreeMap<String, Object> mapParam = new TreeMap<String, Object>();
					mapParam.put("api_key", xConnect.getClientId());
					mapParam.put("method", "jalvemex.my.private.setSSOLogin");
		        	mapParam.put("auth", APUtility.getPreferenceOAuthAccessToken(getApplicationContext()));
		        	String xResult = xConnect.request(mapParam);
					// The response's rsp field holds JSON as a string, so it is parsed a second
					// time; for example {"rsp":"{\"jalvemex_id\":...}"} yields the inner object.
					JSONObject xResultJsonObject = new JSONObject(new JSONObject(xResult).getString("rsp"));
					
					String MemberInformation = xResultJsonObject.getString("MemberInformation");
					String jalvemex_open_id = xResultJsonObject.getString("jalvemex_open_id");
					String jalvemex_id = xResultJsonObject.getString("jalvemex_id");
					
					// Saving the three fields lets the main-thread block read them back from
					// preferences instead of sharing variables across threads.
					SharedPreferences settings = getApplicationContext().getSharedPreferences(PREF_USER_COOKIE_LOGIN_FILE, MODE_PRIVATE);
				    JSONObject uploadJsonObject = new JSONObject();
                    uploadJsonObject.put("MemberInformation", xResultJsonObject.getString("MemberInformation"));
                    uploadJsonObject.put("jalvemex_open_id", xResultJsonObject.getString("jalvemex_open_id"));
                    uploadJsonObject.put("jalvemex_id", xResultJsonObject.getString("jalvemex_id"));
					SharedPreferences.Editor editor = settings.edit();
				    editor.putString(PREF_USER_COOKIE_LOGIN_FILE, uploadJsonObject.toString());
				    editor.commit();

					APLog.e( "MemberInformaio", jalvemex_open_id+jalvemex_id);
					
					
				}catch(JSONException e){
					// A malformed response only prints the trace and still falls through to
					// posting the block, which then reads whatever login was saved earlier.
					e.printStackTrace();
				}catch(Exception e){
					// Any other failure shows the network-unavailable message as a toast, which
					// must be done on the main thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(ReportActivity.this, getString(R.string.alert_msg_failure_network_unavaible), Toast.LENGTH_LONG).show();
						}
					});
					// The activity closes after a failure, so the block below is not posted.
					finish();
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						String jalvemex_id = "";
						String MemberInformation = "";
						String jalvemex_open_id = "";
						
						try {
							SharedPreferences settings = context.getSharedPreferences(PREF_USER_COOKIE_LOGIN_FILE, MODE_PRIVATE);
							// With nothing saved, the default empty string makes the JSONObject
							// constructor throw, so all three values stay empty and the cookies
							// are written with empty values.
							JSONObject jObject = new JSONObject(settings.getString(PREF_USER_COOKIE_LOGIN_FILE, ""));
							jalvemex_open_id = jObject.getString("jalvemex_open_id");
							MemberInformation = jObject.getString("MemberInformation");
							jalvemex_id = jObject.getString("jalvemex_id");
						} catch (Exception e1) {
							jalvemex_open_id = "";
							MemberInformation = "";
						}
						
						
						// Share the SSO login with the web pages through cookies
						CookieManager cookieManager = CookieManager.getInstance();
						cookieManager.setAcceptCookie(true);
						CookieSyncManager.createInstance(webView.getContext());
						cookieManager = CookieManager.getInstance();
						// The same five name=value cookies are written for both domains, so pages
						// on either one receive the login.
						cookieManager.setCookie(".jalvemex.net", "MemberInformation=" + MemberInformation);
						cookieManager.setCookie(".jalvemex.net", "jalvemex_id=" + jalvemex_id);
						cookieManager.setCookie(".jalvemex.net", "jalvemex_open_id=" + jalvemex_open_id);
						cookieManager.setCookie(".jalvemex.net", "jalvemex_app=1");
						cookieManager.setCookie(".jalvemex.net", "ckckck=aaaa");
						
						cookieManager.setCookie(".hamicloud.net", "MemberInformation=" + MemberInformation);
						cookieManager.setCookie(".hamicloud.net", "jalvemex_id=" + jalvemex_id);
						cookieManager.setCookie(".hamicloud.net", "jalvemex_open_id=" + jalvemex_open_id);
						cookieManager.setCookie(".hamicloud.net", "jalvemex_app=1");
						cookieManager.setCookie(".hamicloud.net", "ckckck=aaaa");
						
						CookieSyncManager.getInstance().sync();
						// From here on webView is the layout's view, which the injected script and
						// both clients act on.
						webView = (WebView) findViewById(R.id.webview);
						webView.getSettings().setJavaScriptEnabled(true);  
						// Clearing history, form data and cache before loading means the page is
						// fetched again with the cookies just set, not served from cache.
						webView.clearHistory();
						webView.clearFormData();
						webView.clearCache(true);
						// The javascript: URL below is loaded once the page has finished. Its script
						// sets window.onload and finishes with alert("complete").
						webView.loadUrl(openLink);
						final Runnable injectScript = new Runnable() {
							public void run() {
						
						// Page scripts end with alert("complete") so the progress dialog can be closed
						if(viewType.equalsIgnoreCase("ask") || viewType.equalsIgnoreCase("record"))
						{
							webView.loadUrl("javascript:(window.onload = function() { " +
									" $('input[data-param=\"category\"]').val('cloudbox');" +
									"$('input[data-param=\"sub_category\"]').val('56');" +
									"$('#qa-select-os').val('13');" +
									"$('#qa-select-brand').val('other');" +
									"$('#qa-li-des-model').val('" +Build.BRAND+" "+Build.MODEL+" "+Build.VERSION.RELEASE+"');"+ 
									"$($('.qa-li')[1]).hide();" +
									"$($('.qa-li')[3]).hide();" +
									"$($('.qa-li')[4]).hide();" +
									"$('<style> #linkQA ,#cancel, #linkMyJalvemex { visibility: hidden; } </style>').appendTo($('head'));" +
									"alert(\"complete\");" +
									"})()");
							
						}else if(viewType.equalsIgnoreCase("quota"))
						{
							// Quota pages only have their header and footer hidden.
							webView.loadUrl("javascript:(window.onload = function() { " +
									" $('div[data-role=\"header\"]').hide();" +
									"$('footer[data-role=\"footer\"]').hide();" +
									"alert(\"complete\");" +
									"})()");
						}else
						{
							// Any other view type injects just the alert, so the progress dialog
							// still closes.
							webView.loadUrl("javascript:(window.onload = function() { " +
									" alert(\"complete\");" +
									"})()");
						}
							}
						};
						
						webView.setWebViewClient(new WebViewClient() {
					        @Override
					        public boolean shouldOverrideUrlLoading(WebView view, String url) {

					        	APLog.d("iverrideUrlLoading",url);
					        	// Play store links are opened in another app through ACTION_VIEW,
					        	// and returning true keeps the WebView from loading them; every
					        	// other URL returns false and loads in place.
					        	if(url.contains("play.google.com"))
					        	{
					        		Intent intent = new Intent(Intent.ACTION_VIEW,
					        			    Uri.parse(url));
					        		startActivity(intent);
					        		return true;
					        	}
					            return false;
					        }

					        @Override
					        public void onPageFinished(WebView view, String url) {
					        	// Runs after every finished page load, later navigations included,
					        	// so each page gets the script again.
					        	injectScript.run();
					        }
					    });
						webView.setWebChromeClient(new WebChromeClient() {
							@Override
							public boolean onConsoleMessage(ConsoleMessage cm) {
								// Returning true marks console messages as handled, so they are
								// dropped.
								return true;
							}
							@Override
							public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
							{
								// The alert is confirmed at once, so the page's script carries on
								// without a browser dialog.
								result.confirm();
								if(message.equalsIgnoreCase("complete"))
								{
									try{
										// dismissDialog throws if no dialog with this id was
										// created through showDialog; any exception is ignored.
										dismissDialog(PROGRESS_DIALOG);
									}catch(Exception e)
									{
										
									}
								}else
								Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
								return true;
							}
							@Override
						       public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
						       {
							 // Confirm prompts from the page become a native dialog whose OK and
							 // Cancel buttons answer the pending JsResult.
							 new AlertDialog.Builder(ReportActivity.this)
							    .setTitle(getApplicationContext().getResources().getText(R.string.message_confirm))
							    .setMessage(message)
							    .setPositiveButton(android.R.string.ok,
								      new DialogInterface.OnClickListener() { 
								          @Override
								           public void onClick(DialogInterface dialog, int which) {
								            result.confirm();
								          }
								      })
							     .setNegativeButton(android.R.string.cancel,
							      new DialogInterface.OnClickListener() {
							    	  @Override
							    	  public void onClick(DialogInterface dialog, int which) {
							    		  result.cancel();
							           }
							      })
							    .create()
							    .show();
						    
						    // 已處理
						    return true;
						}
						});
						WebSettings webSettings = webView.getSettings();
						webSettings.setBuiltInZoomControls(false);
						webSettings.setSupportZoom(false);
					}
				});
			}
		};
		// The request runs on a plain thread, and everything that touches views comes back through
		// handler.
		new Thread(r).start();
		
	}

	/* 建立讀取對話框 */
	final static int PROGRESS_DIALOG = 0;
	ProgressDialog progressDialog;
	/**
	 * Called through showDialog; PROGRESS_DIALOG builds the waiting dialog, and any other id
	 * returns null, so no dialog is made.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(ReportActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.alert_msg_wait_for_syncing));
			return progressDialog;
		}
		return null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home: // 「Up/Back」鈕的ID為android.R.id.home
			finish(); // 當使用者點「Up/Back」鈕時，關閉此activity
			break;
		}
		// Returns true for every item, so no selection is passed on to the default handling.
		return true;
	}
	
	private class LoginWebTask extends
			AsyncTask<Void, Void, Void> {
	
		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}
	
		protected void onProgressUpdate(Integer... value) {
		}
	
		protected void onPostExecute(Long result) {
		}
	}

}
