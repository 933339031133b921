/*
 * Shows the passenger payment portal in a WebView, building the page address from the stored
 * service token and an optional "main_view" extra. JavaScript is enabled, and a WebAppInterface is
 * exposed to the page under the name "Android". The WebViewClient keeps every followed link inside
 * this same view.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltania.passenger.helper.WebAppInterface;

public class WebViewActivity extends Activity {
	private WebView webView;
	private SharedPreferences pref;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		pref = getSharedPreferences("PassengerDetails", MODE_PRIVATE);
		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.addJavascriptInterface(new WebAppInterface(this), "Android");
		Bundle bundle = getIntent().getExtras();
		// the service token is left out of the logged URL
		Log.d("url is:","https://www.rideapp.example/myportal/index.php/welcome/eway_payment/***/p/a");
		// With a "main_view" extra its value is added as one more path segment: "x" gives
		// ".../p/a/x". Otherwise, or with no extras at all, the address ends at "/p/a".
		if (null != bundle) {
			if(bundle.containsKey("main_view")){
				webView.loadUrl("https://www.rideapp.example/myportal/index.php/welcome/eway_payment/"+pref.getString("service_token", "")+"/p/a/" + bundle.getString("main_view"));
			}else{
				webView.loadUrl("https://www.rideapp.example/myportal/index.php/welcome/eway_payment/"+pref.getString("service_token", "")+"/p/a");
			}
		}else{
			webView.loadUrl("https://www.rideapp.example/myportal/index.php/welcome/eway_payment/"+pref.getString("service_token", "")+"/p/a");
		}
		
		webView.setWebViewClient(new WebViewClient() {

		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {            
		        view.loadUrl(url);
		        return true;
		    }
		});
	}
}
