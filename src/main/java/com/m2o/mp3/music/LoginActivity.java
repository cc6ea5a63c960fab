/*
 * Shows the login screen and gets a VK token for audio and offline access: the SDK is initialized
 * with the listener below, a session that wakes up closes the screen at once, and otherwise the
 * button starts authorization. The listener closes the screen when a token is received or
 * accepted, asks again when it expires, shows a captcha dialog, or shows a toast on denial.
 */
package com.m2o.mp3.music;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Toast;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKCaptchaDialog;

public class LoginActivity extends ActionBarActivity {

	private static final String[] VK_SCOPE = new String[] { "audio", "offline" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		VKUIHelper.onCreate(this);
		VKSdk.initialize(sdkListener, "YOUR_VK_APP_ID");
		if (VKSdk.wakeUpSession()) {
			// The return skips wiring the button, because the finishing activity takes no more
			// clicks.
			finish();
			return;
		}

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VKSdk.authorize(VK_SCOPE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		VKUIHelper.onResume(this);
	}

	private final VKSdkListener sdkListener = new VKSdkListener() {
		@Override
		public void onCaptchaError(VKError captchaError) {
			new VKCaptchaDialog(captchaError).show();
		}

		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
			VKSdk.authorize(VK_SCOPE);
		}

		@Override
		public void onAccessDenied(VKError authorizationError) {
			Toast.makeText(LoginActivity.this, getString(R.string.msg_login_denied), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			finish();
		}

		@Override
		public void onAcceptUserToken(VKAccessToken token) {
			finish();
		}
	};
}
