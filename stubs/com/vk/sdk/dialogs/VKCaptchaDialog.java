// Stand-in for the VK Android SDK, written for this project: there is no captcha here, so show() only logs.
package com.vk.sdk.dialogs;

import android.util.Log;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
    private final VKError error;

    public VKCaptchaDialog(VKError captchaError) {
        error = captchaError;
    }

    public void show() {
        Log.w("VKCaptchaDialog", "captcha requested: " + error);
    }
}
