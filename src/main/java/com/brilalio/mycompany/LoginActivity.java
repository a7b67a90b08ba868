/*
 * Code-entry screen that guards the way to InitialLoadActivity. The expected code comes from a
 * string resource. In onCreate, the code value "1a" selects a server check of the stored user and
 * password, while an empty code or a stored logged-in flag goes straight to loading. Otherwise
 * loadViews builds the entry form, and the button either compares the typed code with the resource
 * or posts it to the server. Success is saved in the default shared preferences before this
 * activity is replaced by InitialLoadActivity.
 */
package com.brilalio.mycompany;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.brilalio.NudgeActivity;
import com.brilalio.mycompany.model.Company;

import java.util.HashMap;

import org.weltalor.view.ViewUtils;

public class LoginActivity extends NudgeActivity {

	public static final String EXTRA_MESSAGE = "NOLOAD";
	protected ImageView background;
	protected EditText codeEdit, codeEdit2;
	protected Button loginButton;
	protected String validCode;
	protected boolean noLoad = false;
	//preferences:
	private static final String KEY_ALREADY_LOGGED_KEY = "successful_login";

	public int getLayoutResource() {
		return R.layout.activity_login;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// noLoad is set only when the extra's value equals its own key, which is how
		// MainCompanyFragment marks a failed server check.
		if(intent.hasExtra(EXTRA_MESSAGE)) {
			String message = intent.getStringExtra(EXTRA_MESSAGE);
			if(message.equals(EXTRA_MESSAGE)) {
				noLoad = true;
				Log.e("E", "NOLOAD");
			}
		}

		validCode = getString(R.string.login_code);
		
		// Both checks run before super.onCreate. checkLogin only starts an asynchronous request,
		// so onCreate carries on whatever its outcome.
		if(validCode.equals("1a"))
		{
			checkLogin();
		}
		else if(validCode == null || validCode.length() == 0 || isLoggedIn()){
			startLoadActivity();
		} 

		super.onCreate(savedInstanceState);


	}
	
	@Override
	protected void loadViews(Bundle savedInstance)
	{
		super.loadViews(savedInstance);
		
		// With no code configured there is no form to build, because onCreate has already started
		// loading.
		if(validCode==null || validCode.length()==0)
			return;
		
		background  = (ImageView) findViewById(R.id.background);
		codeEdit = (EditText) findViewById(R.id.codeEdit);
		codeEdit2 = null;
		loginButton = (Button) findViewById(R.id.loginButton);
		
		Drawable d = Company.GetSplashDrawable(this);
		// A nine-patch splash is set as the view background so it can stretch. Any other drawable
		// is set as the image and fitted to the view.
		if(d instanceof NinePatchDrawable) 
		{
			ViewUtils.SetBackgroundDrawable(background, d);
			background.setImageDrawable(null);
		} else {
			background.setImageDrawable(d);
			background.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		
		// The numeric keyboard is used only when the whole code parses as an int. For example,
		// "4711" gives number input, while "ab12" or a code too large for an int falls back to
		// text input.
		try {
			Integer.parseInt(validCode);
			codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		} catch(NumberFormatException exception) {
			codeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		codeEdit.requestFocus();
		
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String givenCode = codeEdit.getText().toString();
				// codeEdit2 is set to null in loadViews, so the second value stays an empty
				// string.
				String givenCode2 = "";
				if(codeEdit2 != null)
					givenCode2 =  codeEdit2.getText().toString();
				
				if(validCode.equals("1a"))
				{
					// In server mode the typed text is sent as the user and the second value as
					// the password, with failure toasts shown.
					doLogin(givenCode, givenCode2, true);
				}
				else
				{
					if(givenCode.equals(validCode)) {
						setLoggedIn();
						startLoadActivity();
					} else {
						Toast.makeText(LoginActivity.this, R.string.login_invalid_code, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	/**
	 * Posts the user as "u" and the password as "p" through AsyncHttpPost. A result of exactly "1"
	 * stores both values in preferences and starts loading. Any other result shows a toast only
	 * when toasty is true.
	 */
	protected void doLogin(final String user, final String password, final boolean toasty) 
	{
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);	
		final String usr = user;
		final String pw = password;
		final boolean tst = toasty;
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("u",user);
		data.put("p",password);
		AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data); 
		asyncHttpPost.setListener(new AsyncHttpPost.Listener() {
			@Override
			public void onResult(String result) {
				if(result.equals("1")) {//successful login
					p.edit().putString("angu", usr).commit();
					p.edit().putString("angp", pw).commit();
						
							noLoad = false;
						
							if(noLoad) {
								Log.e("E", "FINISH");
								startLoadActivity();
							}
							else
							{
								startLoadActivity();
							}
				} else {
					if(tst)
					Toast.makeText(LoginActivity.this, R.string.login_invalid_pw, Toast.LENGTH_SHORT).show();
				}
			}
		});
		asyncHttpPost.execute("https://app-service.example/angAuth/authMe.php");
	}
	
	protected void checkLogin() 
	{
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// Resends the stored values, which are empty strings if nothing was saved, with toasts
		// turned off, so a failed check leaves the user on the form without a message.
		doLogin(p.getString("angu",""), p.getString("angp",""), false);
	}

	protected boolean isLoggedIn() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag defaults to false, so a first launch counts as logged out.
		return p.getBoolean(KEY_ALREADY_LOGGED_KEY, false);
	}
	
	protected void setLoggedOut() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		p.edit().putBoolean(KEY_ALREADY_LOGGED_KEY, false).commit();
	}
	
	protected void setLoggedIn() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		p.edit().putBoolean(KEY_ALREADY_LOGGED_KEY, true).commit();
	}

	protected void startLoadActivity() {
		Intent i = new Intent(this, InitialLoadActivity.class);
		// No enter animation is used, and this screen fades out as it is replaced.
		this.replaceActivityWithAnimation(i, R.anim.none, R.anim.fade_out);
	}
}
