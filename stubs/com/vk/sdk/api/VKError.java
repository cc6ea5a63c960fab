// Stand-in for the VK Android SDK, written for this project.
package com.vk.sdk.api;

public class VKError {
    public String errorMessage;
    public String errorReason;

    VKError(String reason, String message) {
        errorReason = reason;
        errorMessage = message;
    }

    @Override
    public String toString() {
        return "VKError: " + errorMessage + " (" + errorReason + ")";
    }
}
