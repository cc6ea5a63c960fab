// Stand-in for the VK Android SDK, written for this project.
package com.vk.sdk.api;

import java.util.HashMap;
import java.util.Map;

public class VKParameters extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public VKParameters(Map<String, Object> from) {
        super(from);
    }
}
