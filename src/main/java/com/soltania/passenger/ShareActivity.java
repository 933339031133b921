/*
 * Offers four ways to spread a promotional message: a Facebook feed post, an email, an SMS and a
 * Google+ share. Every text replaces the "<code>" placeholder with the user's promo code, read
 * from the "id" entry of the "PassengerDetails" preferences, or with an empty string when none is
 * stored. For Facebook, a token and expiry saved in the "facebook-credentials" preferences are
 * restored in onCreate. A valid session posts at once; otherwise the user logs in first, the new
 * token is saved, and the post follows. The Google+ client reports connection outcomes through the
 * callbacks here, and a resolved error comes back through onActivityResult to reconnect.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusShare;
import com.soltania.passenger.helper.Constants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * This activity is use to share via email, sms, facebook and googleplus
 * 
 * 
 */
public class ShareActivity extends Activity implements OnClickListener,GooglePlayServicesClient.ConnectionCallbacks, 
GooglePlayServicesClient.OnConnectionFailedListener{
	/**
	 * Request code for the Google Play resolution flow; onActivityResult reconnects only when a
	 * result arrives under this code.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;

	private ProgressDialog mConnectionProgressDialog;
	private PlusClient mPlusClient;
	/**
	 * Last failed connection result, cleared once a resolution succeeds.
	 */
	private ConnectionResult mConnectionResult;
	private static final String TAG = "ExampleActivity";
	private TextView myPointsTV, labelTitleTV;
	private TableRow sendSmsTR, facebookTR, sendEmailTR, gPlusTR;
	private Dialog webViewDialog;
	private WebView webview;
	private Button leftTitleButton, closeBT;
	SharedPreferences pref;
	private Facebook facebook;
	private AsyncFacebookRunner mAsyncRunner;
	private Button signIn;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_share);

		// The activity serves as both the connection listener and the failure listener for this
		// client.
		mPlusClient = new PlusClient.Builder(this, this, this)
		.setVisibleActivities("http://schemas.google.com/AddActivity", "http://schemas.google.com/BuyActivity")
		.build();

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		leftTitleButton = (Button) findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.ic_back);
		leftTitleButton.setOnClickListener(this);
		labelTitleTV = (TextView)findViewById(R.id.titleText);
		labelTitleTV.setVisibility(View.VISIBLE);
		labelTitleTV.setText("Cab Cue");
		Typeface typeface = Typeface.createFromAsset(
				getAssets(), "fonts/ABEAKRG.TTF"
				);
		labelTitleTV.setTypeface(typeface);
		initialization();
		// The session must be restored here, before any tap, because onClick chooses between
		// posting directly and logging in based on isSessionValid; the returned flag is not used.
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		mAsyncRunner = new AsyncFacebookRunner(facebook);
		restoreCredentials(facebook);

	}
	/**
	 * Initialize views
	 */
	private void initialization () {
		sendSmsTR = (TableRow)findViewById(R.id.sendSmsTR);
		facebookTR = (TableRow)findViewById(R.id.facebookTR);
		sendEmailTR = (TableRow)findViewById(R.id.sendEmailTR);
		gPlusTR = (TableRow)findViewById(R.id.googleTR);
		leftTitleButton.setOnClickListener(this);
		facebookTR.setOnClickListener(this);
		sendEmailTR.setOnClickListener(this);
		sendSmsTR.setOnClickListener(this);
		gPlusTR.setOnClickListener(this);
		pref = getSharedPreferences("PassengerDetails", MODE_PRIVATE);
		myPointsTV = (TextView)findViewById(R.id.myPointsTV);
		// Shows "My Points: " followed by the stored value, or nothing after the label when none
		// is saved.
		myPointsTV.setText("My Points: "+pref.getString("my_point", ""));
	}

	/**
	 * @param facebook
	 * @return true if can save
	 */
	public boolean saveCredentials(Facebook facebook) {
		Editor editor = getApplicationContext().getSharedPreferences("facebook-credentials",
				Context.MODE_PRIVATE).edit();
		editor.putString("access_token", facebook.getAccessToken());
		editor.putLong("expires_in", facebook.getAccessExpires());
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}

	/**
	 * @param facebook
	 * @return true if can restored
	 */
	public boolean restoreCredentials(Facebook facebook) {
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
				"facebook-credentials", Context.MODE_PRIVATE);
		// A missing token is restored as null and a missing expiry as 0, which isSessionValid then
		// judges.
		facebook.setAccessToken(sharedPreferences.getString("access_token", null));
		facebook.setAccessExpires(sharedPreferences.getLong("expires_in", 0));
		// Returns whether the restored token counts as a live session.
		return facebook.isSessionValid();
	}

	@Override
	public void onClick(View v) {
		if(v == leftTitleButton)
		{
			finish();
		} else if(v == facebookTR) {
			if(!facebook.isSessionValid()) {
				loginAndPostToWall();	
			}else {
				// The placeholder is replaced before Html.fromHtml runs, because the parser would
				// otherwise treat "<code>" as a tag and drop it. fromHtml then turns each <br>
				// into a line break, and toString drops the styling. With an id of "A17", the text
				// reads "promo code p A17".
				postToWall(Html.fromHtml("The only Taxi App with business and family accounts allowing you to see and track your taxi trips.<br>Three taps on the app and your cab is on its way and you\u2019ll get a message once the taxi approaches.<br>Don\u2019t forget to enter this promo code p <code> when you register.<br>Go to ridehail.example to find out more. It\u2019s Free!".replace("<code>", pref.getString("id", ""))).toString());
			}

		} else if(v == sendEmailTR) {
			
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, "CabCue -The smart way to catch a cab");
			email.setType("text/plain");
			// EXTRA_TEXT gets the styled CharSequence returned by fromHtml, with <br> already
			// turned into line breaks.
			email.putExtra(
					android.content.Intent.EXTRA_TEXT, Html.fromHtml(
							"I started using CabCue and it\u2019s fantastic.<br>CabCue is the only Taxi App with business and family accounts allowing you to see and track your taxi trips.<br>Three taps on the app and your cab is on its way and you\u2019ll get a message once the taxi approaches.<br>Don\u2019t forget to enter this promo code p <code> when you register.<br>Go to ridehail.example to find out more. It\u2019s Free!".replace(
									"<code>",pref.getString("id", "")
									)
							));
			// Started directly without a chooser, so whichever app the system resolves for
			// text/plain sends it.
			startActivity(email);

		} else if(v == sendSmsTR) { 
			
			try 
			{  
				// The SMS text has no markup, so it goes as a plain string in the "sms_body"
				// extra; if starting the messaging screen throws, a toast is shown instead.
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);  
				sendIntent.putExtra("sms_body",
						"I started using CabCue the latest Taxi Booking App and it\u2019s great. Go to ridehail.example to find out more and don\u2019t forget to enter the promo code p <code> when you register.".replace(
								"<code>",pref.getString("id", "")
								)
						);  
				sendIntent.setType("vnd.android-dir/mms-sms");  
				startActivity(sendIntent);  
			}  
			catch(Exception e)  
			{  
				Toast.makeText(getApplicationContext(), "SMS faild, please try again later!", Toast.LENGTH_LONG).show();  
				e.printStackTrace();
			}
		} else if(v == gPlusTR) {
			shareData();
		} 

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A resolution is started only while the progress dialog is up; otherwise the result is
		// only stored.
		if (mConnectionProgressDialog.isShowing()) {
			// Start to resolve connection errors. Wait until onConnected()
			// to dismiss the connection dialog.
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					// If the resolution intent cannot be sent, the client simply tries to connect
					// again.
					mPlusClient.connect();
				}
			}
		}

		// Save the result to resolve the connection failure later.
		mConnectionResult = result;

	}

	@Override
	public void onConnected(Bundle connectionHint) {
	    mConnectionProgressDialog.dismiss();
		Toast.makeText(this, "User is connected!", Toast.LENGTH_LONG).show();
		
	}

	@Override
	public void onDisconnected() {
		Log.d(TAG, "disconnected");

	}
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		// Other request codes, such as the 0 used by shareData, are ignored here.
		if (requestCode == REQUEST_CODE_RESOLVE_ERR && responseCode == RESULT_OK) {
			mConnectionResult = null;
			mPlusClient.connect();
		}
	}
	
	public void shareData() {
		// Launch the Google+ share dialog with attribution to your app.
		Intent shareIntent = new PlusShare.Builder(this)
		    .setType("text/plain")
		    .setText(
		    		"The only Taxi App with business and family accounts allowing you to see and track your taxi trips.\nThree taps on the app and your cab is on its way and you\u2019ll get a message once the taxi approaches.\nDon\u2019t forget to enter this promo code p <code> when you register.\nGo to ridehail.example to find out more. It\u2019s Free!".replace(
		    				"<code>", pref.getString("id", "")
		    				))
		    .setContentUrl(Uri.parse("https://developers.google.com/+/"))
		    .getIntent();

		startActivityForResult(shareIntent, 0);
		
		
	}
	public void loginAndPostToWall() {
		// Constants.FB_PERMISSIONS is the permission list requested at login.
		facebook.authorize(this, Constants.FB_PERMISSIONS, -1, new DialogListener() {

			@Override
			public void onComplete(Bundle values) {
				// The new token is saved first so a later onCreate restores it, and the session is
				// made active before postToWall builds the feed dialog from it.
				saveCredentials(facebook);
				Session.setActiveSession(facebook.getSession());
				String postText = "The only Taxi App with business and family accounts allowing you to see and track your taxi trips.<br>Three taps on the app and your cab is on its way and you\u2019ll get a message once the taxi approaches.<br>Don\u2019t forget to enter this promo code p <code> when you register.<br>Go to ridehail.example to find out more. It\u2019s Free!".replace("<code>", pref.getString("id", ""));
				if(postText != null) {
					postToWall(Html.fromHtml(postText).toString()); 
				}
			}

			// Login errors and cancellation are not reported to the user, and nothing is posted.
			@Override
			public void onFacebookError(FacebookError error) {
			}

			@Override
			public void onError(DialogError e) {
			}

			@Override
			public void onCancel() {
			}
		});
	}
	/**
	 * Builds a feed dialog from the current session. The message carries the plain text, while the
	 * description receives the raw string with its <br> tags and the code already substituted.
	 */
	public void postToWall(String postText) {
		Bundle params = new Bundle();
		// The message
		params.putString("message", postText);
		// The name of the attachment next to the icon
		params.putString("name","CabCue -The smart way to catch a cab");
		// The true meat and potatoes - the content!
		params.putString("description", 
				"The only Taxi App with business and family accounts allowing you to see and track your taxi trips.<br>Three taps on the app and your cab is on its way and you\u2019ll get a message once the taxi approaches.<br>Don\u2019t forget to enter this promo code p <code> when you register.<br>Go to ridehail.example to find out more. It\u2019s Free!".replace(
						"<code>",pref.getString("id", "")
						));
		// The link leading to our application
		params.putString("link", "https://ridehail.example");
		WebDialog feedDialog = (
				new WebDialog.FeedDialogBuilder(this,
						facebook.getSession(),
						params))
						.setOnCompleteListener(new OnCompleteListener() {
							
							@Override
							public void onComplete(Bundle values, FacebookException error) {
								// A non-null values bundle counts as a successful post; otherwise
								// the toast shows the error's message.
								if (values != null && !values.equals("")
										&& !values.equals("false")) {
									showToast("Message posted to your facebook wall!");
								} else {
									showToast(error.getMessage());
								}
								
							}
						})
						.build();
		feedDialog.show();
	}

	private void showToast(String message) {
		Toast.makeText(
				getApplicationContext(), 
				message, 
				Toast.LENGTH_SHORT
				).show();
	}
	public void logoutFromFacebook() {
		// The logout runs asynchronously; its response is only logged, and the failure callbacks
		// do nothing.
		mAsyncRunner.logout(this, new RequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				Log.d("Logout from Facebook", response);
				if (Boolean.parseBoolean(response) == true) {
					// User has logged out
				}
			}

			@Override
			public void onIOException(IOException e, Object state) {
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
			}

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Logs out and removes the saved token (an empty one would count as a valid session
			// with expiry 0) and overwrites the expiry when this screen is destroyed.
			// Any failure here is ignored so teardown is not interrupted.
			logoutFromFacebook();
			Editor editor = getApplicationContext().getSharedPreferences("facebook-credentials",
					Context.MODE_PRIVATE).edit();
			editor.putString("access_token", null);
			editor.putLong("expires_in", 0);
			editor.commit();
		} catch(Exception e) {

		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
