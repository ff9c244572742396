/*
 * Checks that the config maps YAML keys to its typed getters. It also checks that the shared
 * instance built without a browserstack.yml is empty, yet still turns accessibility on from the
 * system property.
 */
package com.browserstack.config;

import org.testng.annotations.Test;
import org.yaml.snakeyaml.Yaml;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import static org.testng.Assert.*;

public class BrowserStackConfigTest {

    @Test
    public void readsTheKeysOfTheYml() {
        BrowserStackConfig config = new BrowserStackConfig(new Yaml().load(String.join("\n",
                "browserstackAutomation: false", "accessibility: true", "proxyHost: 127.0.0.1", "proxyPort: 8888",
                "accessibilityOptions: {wcagVersion: wcag21a, includeTagsInTestingScope: [smoke]}",
                "platforms: [{browserName: chrome, accessibility: true}]")));
        assertFalse(config.shouldPatch());
        assertTrue(config.isAccessibilitySession());
        assertEquals(config.getProxySettings().address(), new InetSocketAddress("127.0.0.1", 8888));
        assertEquals(config.getAccessibilityTags(), Map.of("includeTagsInTestingScope", List.of("smoke")));
        assertEquals(config.getPlatforms().get(0).getCapabilities().get("browserName"), "chrome");
        // Pins the TestNG version on the classpath, so changing TestNG fails this assertion.
        assertEquals(config.getTestNGVersion(), "7.10.2");
    }

    @Test
    public void noFileGivesAnEmptyConfigThatThePlatformPropertyTurnsOn() {
        // Relies on there being no browserstack.yml in the working directory, and on no earlier
        // call having cached a different instance.
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        assertTrue(config.shouldPatch());
        assertNull(config.getProxySettings());
        assertTrue(config.getPlatforms().isEmpty());
        assertTrue(config.accessibilityOptions.isEmpty());
        // Cleared first in case another test left it set; the finally block clears it again so
        // later tests start without it.
        System.clearProperty("BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM");
        assertFalse(config.isAccessibilitySession());
        System.setProperty("BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM", "true");
        try {
            assertTrue(config.isAccessibilitySession());
        } finally {
            System.clearProperty("BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM");
        }
    }
}
