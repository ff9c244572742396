/*
 * Wraps one platform's capability map without copying it, so changes made through either reference
 * are shared.
 */
package com.browserstack.config;

import java.util.Map;

/** One entry of the config's "platforms" list. */
public class Platform {
    private final Map<String, Object> capabilities;

    public Platform(Map<String, Object> capabilities) {
        this.capabilities = capabilities;
    }

    public Map<String, Object> getCapabilities() {
        return capabilities;
    }
}
