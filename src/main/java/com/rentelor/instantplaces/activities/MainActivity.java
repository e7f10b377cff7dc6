/*
 * Handles sign-in for the app. On start the stored cookie is read and, unless it is absent or
 * "SIGNOUT", the place list opens at once. Otherwise the button opens the JREngage dialog when a
 * network is up. JREngage then calls jrAuthenticationDidSucceedForUser, which turns the button
 * into a status message, and jrAuthenticationDidReachTokenUrl, which takes the session cookie from
 * the token URL's reply headers, stores it under "cookieinternal" and opens ImageListActivity.
 */
package com.rentelor.instantplaces.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.jalnoza.android.engage.JREngage;
import com.jalnoza.android.engage.JREngageDelegate;
import com.jalnoza.android.engage.JREngageError;
import com.jalnoza.android.engage.net.async.HttpResponseHeaders;
import com.jalnoza.android.engage.types.JRActivityObject;
import com.jalnoza.android.engage.types.JRDictionary;
import com.rentelor.instantplaces.bitmap.ui.ImageListActivity;
import com.rentelor.instantplaces.structure.RWObject;

import instant.Places.R;

import java.io.Serializable;

import org.apache.http.Header;

/**
 * Signs the user in through {@link com.jalnoza.android.engage.JREngage} and stores the session
 * cookie returned by the token URL before opening the list of places.
 */
public class MainActivity extends Activity implements JREngageDelegate, Serializable {
	private static final long serialVersionUID = -640253366302534399L;
	private static final String ENGAGE_APP_ID = "YOUR_ENGAGE_APP_ID";
	private String TAG = "[" + this.getClass().getName() + "]";
	private String cookie;
	/**
	 * Read from resources in onCreate and handed to JREngage, which reports the token URL's reply
	 * back through the delegate methods.
	 */
	private String ENGAGE_TOKEN_URL;
	private RWObject rw;

	/**
	 * Null for each new instance, so initInstance runs in every onCreate.
	 */
	private JREngage mEngage = null;
	private Button btnSignIn = null;
	
	@Override public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Log.d(TAG, "ON CREATE");
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.main);

		rw = new RWObject(this);
		ENGAGE_TOKEN_URL = getString(R.string.ENGAGE_TOKEN_URL);
		String cookierd = (String) rw.readFromObject("cookieinternal");

		if (mEngage == null)
			mEngage = JREngage.initInstance(this, ENGAGE_APP_ID, ENGAGE_TOKEN_URL, this);
		
		btnSignIn = (Button) findViewById(R.id.buttonsignin);
		btnSignIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without an active or connecting network only a toast is shown and the dialog
				// stays closed.
				if(!isOnline()){
					Toast.makeText(MainActivity.this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
				}
				else{
					launchSignIn();
				}
			}
		});
		
		// A null cookie or the SIGNOUT marker keeps this screen up for sign-in; any other stored
		// value skips it.
		if (cookierd!=null){
			cookie = cookierd;
			Log.d(TAG,"Cookie Read");
			if(!cookie.equals("SIGNOUT")){
				startPlaceList();
			}
		}
		Log.d(TAG,"[onClick MainActivity]");
	}

	/**
	 * Launches the sign-in procedure.
	 */
	public void launchSignIn(){
		mEngage.showAuthenticationDialog(this);
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no default network exists.
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Calls the Activity ImageListActivity and finishes the current activity (closes)
	 */
	private void startPlaceList() {
		Intent i = new Intent(this, ImageListActivity.class);
		i.putExtra(ImageListActivity.LIST_VIEW_OPTION, ImageListActivity.PLACE_LIST_VIEW);
		i.putExtra(ImageListActivity.FRAGMENT_OPTION, ImageListActivity.PL_FRAGMENT);
		startActivity(i);
		// Finishing removes this screen, so Back from the place list does not return to sign-in.
		finish();
	}

	/**
	 * Method that receive the user authentication info
	 *
	 * @param auth_info contains the user profile information
	 * @param provider the name of the provider that was used to authenticate
	 */
	@Override public void jrAuthenticationDidSucceedForUser(JRDictionary auth_info, String provider) {
		Log.d("jrAuthenticationDidSucceedForUser", "jrAuthenticationDidSucceedForUser");
		String displayName = null;
		// Only stat "ok" changes the button; any other value shows a toast instead.
		if (auth_info.getAsString("stat").compareTo("ok") == 0) {

			JRDictionary profile = (null == auth_info) ? null : auth_info.getAsDictionary("profile");
			if (null != profile) {
				displayName = profile.getAsString("displayName");
			}
			// With a display name the text is the success string, a line break, the name, a blank
			// line and the wait string; with none it is the success string alone.
			String msg = getString(R.string.authenticationsuccess) + (TextUtils.isEmpty(displayName) ? "" : ("\n" + displayName + "\n\n" + getString(R.string.wait)));
			btnSignIn.setTextColor(Color.BLACK);
			btnSignIn.setBackgroundResource(0);
			btnSignIn.setText(msg);
			btnSignIn.setTextSize(20);
			// The button stops taking clicks, so the dialog cannot be opened again from this
			// screen.
			btnSignIn.setClickable(false);

		} else {
			Toast.makeText(this, "Unable to Sign-in", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Method that receive the final informatio with the authentication data available.
	 *
	 * @param tokenUrl token URL used to retrieve the authentication record
	 * @param response response data that was returned from the token URL
	 * @param tokenUrlPayload the payload of the token URL post
	 * @param provider the name of the provider that was used to authenticate
	 */
	@Override public void jrAuthenticationDidReachTokenUrl(String tokenUrl,HttpResponseHeaders response, String tokenUrlPayload, String provider) {
		Log.d("jrAuthenticationDidSucceedForUser", "Did Reach Token Url");
		/*	Pegar resposta do servidor com o cookie e guardar num ficheiro */

		if(response != null){
			String name;
			Header[] harray = response.getHeaders();
			// Each Set-Cookie header whose value contains the cookieName string replaces cookie,
			// so the last match wins; with no match cookie keeps its earlier value, possibly null,
			// and that value is stored.
			for(int i=0; i<harray.length; i++){
				name = harray[i].getName();
				if(name.contentEquals("Set-Cookie") && harray[i].getValue().contains(getString(R.string.cookieName))){
					// Header.toString gives "Name: value", so removing the prefix leaves the value
					// with its attributes.
					cookie = harray[i].toString().replace("Set-Cookie: ", "");
				}
			}
			// Stored before the place list opens, because LeavePoster and the other screens read
			// it from "cookieinternal".
			rw.writeFromObject("cookieinternal", cookie);
			Log.d(TAG,"Cookie Received");
			Log.d(TAG,"Cookie Writed");
			Log.d(TAG,"starting starPlaceList()");
			startPlaceList();
		}else{
			// With no reply nothing is stored and this screen stays.
			Log.d(TAG,"jrAuthenticationDidSucceedForUser NULL Response");
		}
	}

	@Override public void jrEngageDialogDidFailToShowWithError(JREngageError error) {
		Log.d("jrEngageDialogDidFailToShowWithError", "jrEngageDialogDidFailToShowWithError");
	}

	@Override public void jrAuthenticationDidNotComplete() {
		Log.d("jrAuthenticationDidNotComplete", "jrAuthenticationDidNotComplete");
		Toast.makeText(this, getString(R.string.authenticationfail), Toast.LENGTH_SHORT).show();
	}

	@Override public void jrAuthenticationDidFailWithError(JREngageError error, String provider) {
		Log.d("jrAuthenticationDidFailWithError", "jrAuthenticationDidFailWithError");
	}

	@Override public void jrAuthenticationCallToTokenUrlDidFail(String tokenUrl, JREngageError error, String provider) {
		Toast.makeText(this, getString(R.string.authenticationfail) + ". "+ getString(R.string.tokenfail), Toast.LENGTH_SHORT).show();
		// After the toast the sign-in screen closes.
		finish();
	}

	/**
	 * The publishing callbacks are required by JREngageDelegate and only log.
	 */
	@Override public void jrSocialDidNotCompletePublishing() {
		Log.d("jrSocialDidNotCompletePublishing", "jrSocialDidNotCompletePublishing");
	}

	@Override public void jrSocialDidCompletePublishing() {
		Log.d("jrSocialDidCompletePublishing", "jrSocialDidCompletePublishing");
	}

	@Override public void jrSocialDidPublishJRActivity(JRActivityObject activity, String provider) {
		Log.d("jrSocialDidPublishJRActivity", "jrSocialDidPublishJRActivity");
	}

	@Override public void jrSocialPublishJRActivityDidFail(JRActivityObject activity, JREngageError error, String provider) {
		Log.d("jrSocialPublishJRActivityDidFail", "jrSocialPublishJRActivityDidFail");
	}
}
