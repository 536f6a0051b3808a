/*
 * Shows a full-screen web page, either the member registration page or the legal agreement
 * depending on the skip_legal extra, and closes itself once the page calls back through a
 * JavaScript bridge. onCreate clears cookies and configures the WebView before loading. The bridge
 * callback runs on a WebView background thread, so it posts to a Handler created on the UI thread.
 * That Handler shows a confirmation dialog, and the dialog's button finishes the activity.
 */
package com.galvonex.tl334.cloudbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvonex.tl334.cloudbox.utility.APLog;

public class WebViewActivity extends Activity {

    private final static String CHTMEMBER_REGURL = "https://member.example/register/mobile_reg.jsp?finish_channelurl=http://account.example/service/account/close_window_cb.php";
    private final static String CHTMEMBER_LEGALURL = "https://member.example/html/agreement.html";

    private WebView webView;
    private static Context context; 
    private final static String LOG_TAG = WebViewActivity.class.getSimpleName();
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        // Kept in a static field so the inner bridge class can build its dialog with it; it always
        // points at the most recently created instance.
        context = this; 
        Intent i = getIntent();
        boolean skipLogin = i.getBooleanExtra("skip_legal", false);

        setupViews(skipLogin);
    }

    private void setupViews(boolean skipLogin) {
        CookieSyncManager.createInstance(getApplicationContext());

        // Removing every cookie first means each visit starts with no earlier web session.
        CookieManager.getInstance().removeAllCookie();

        webView = (WebView)findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reports a finished authorization through window.mCallBack
        if(Build.VERSION.SDK_INT >= 17) {
            webView.addJavascriptInterface(new JavaScriptInterface(), "mCallBack");  
        }

        // When skip_legal is true, the registration page loads; when it is false or absent
        // (default false), the agreement page loads.
        if (skipLogin) {
            webView.loadUrl(CHTMEMBER_REGURL);       
        } else {
            webView.loadUrl(CHTMEMBER_LEGALURL);       
        }
        webView.setWebViewClient(new WebViewClient() {});


        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);


    }

    final class JavaScriptInterface {  
        @JavascriptInterface  
        public void authorizeCallback(String callBackJsonInfo) {
            APLog.e("authcall-back", "asssssssssssssss"); 
            // mHandler was created with the activity on the UI thread, so posting here moves the
            // dialog work off the bridge thread.
            mHandler.post(new Runnable(){
                @Override
                public void run(){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.authorize_success);

                    builder.setPositiveButton(getResources().getString(R.string.button_continue),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    builder.show();
                }
            });  
        }  
    } 

}
