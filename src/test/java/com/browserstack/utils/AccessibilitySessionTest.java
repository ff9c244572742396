/*
 * Runs the accessibility session calls of AccessibilityUtilityMethods against a local
 * AccessibilityService, which the JVM reaches through its HTTPS proxy properties. The service
 * starts once per suite. The three auth system properties are cleared before each test so no test
 * sees another's session. Failure messages are checked by capturing System.err through logged.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.BeforeSuite;
import org.testng.annotations.Test;
import org.yaml.snakeyaml.Yaml;
import standin.AccessibilityService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.testng.Assert.*;

public class AccessibilitySessionTest {
    /**
     * The service accepts only the user name and key given here; config supplies the user name,
     * and each test picks the key.
     */
    static final AccessibilityService service = new AccessibilityService("alice", "secret");

    /** Before any test loads the library, whose HTTP client then reaches the stand-in through the JVM's proxy. */
    @BeforeSuite
    public void startTheService() throws Exception {
        // Port 0 lets the service bind any free port, which then becomes the HTTPS proxy port for
        // the whole JVM.
        System.setProperty("https.proxyPort", String.valueOf(service.start(0)));
        System.setProperty("https.proxyHost", "127.0.0.1");
    }

    @BeforeMethod
    public void forgetTheAuthData() {
        Arrays.asList("ACCESSIBILITY_SCANNER_VERSION", "ACCESSIBILITY_JWT_TOKEN", "ACCESSIBILITY_TEST_RUN_ID").forEach(System::clearProperty);
    }

    static BrowserStackConfig config(String yaml) {
        // Keys in yaml that repeat ones already here, like projectName, override them, because
        // SnakeYAML keeps the last of duplicate keys by default.
        return new BrowserStackConfig(new Yaml().load("{userName: alice, projectName: shop, accessibility: true, " + yaml + "}"));
    }

    @Test
    public void createsAndStopsARun() {
        BrowserStackConfig config = config("accessKey: secret");
        AccessibilityUtilityMethods.createAccessibilitySession(config);
        // The token is random per run, so it is read back and used to look up the run the service
        // recorded.
        String token = AccessibilityUtilityMethods.getAccessibilityAuthData().get(1);
        assertEquals(AccessibilityUtilityMethods.getAccessibilityAuthData(),
                Arrays.asList(AccessibilityService.SCANNER_VERSION, token, service.runs.get(token).get("id").toString()));
        assertEquals(config.accessibilityOptions.get("authToken"), token);
        assertEquals(config.accessibilityOptions.get("scannerVersion"), AccessibilityService.SCANNER_VERSION);
        assertTrue(AccessibilityUtilityMethods.isAccessibilityAutomationSession(config));
        AccessibilityUtilityMethods.stopAccessibilitySession();
        assertEquals(service.runs.get(token).get("status"), "stopped");
        assertNotNull(service.runs.get(token).get("endTime"));
    }

    @Test
    public void missingCredentialsOrAWrongKeyStoreNothing() {
        int runs = service.runs.size();
        assertTrue(logged(() -> AccessibilityUtilityMethods.createAccessibilitySession(config("projectName: shop"))).contains("Missing BrowserStack credentials"));
        // The first config lacks an accessKey and the second has a wrong one; both are expected to
        // be refused with a logged message and no new run.
        assertTrue(logged(() -> AccessibilityUtilityMethods.createAccessibilitySession(config("accessKey: wrong"))).contains("Invalid user name or access key."));
        assertEquals(service.runs.size(), runs);
        assertEquals(AccessibilityUtilityMethods.getAccessibilityAuthData(), Arrays.asList(null, null, null));
    }

    @Test
    public void anInvalidConfigurationLogsItsErrors() {
        String log = logged(() -> AccessibilityUtilityMethods.createAccessibilitySession(
                config("accessKey: secret, projectName: null, accessibilityOptions: {includeTagsInTestingScope: smoke}")));
        assertTrue(log.contains("Invalid configuration passed."), log);
        assertTrue(log.contains("[\"projectName is missing\",\"includeTagsInTestingScope must be a list\"]"), log);
        assertNull(AccessibilityUtilityMethods.getAccessibilityAuthData().get(1));
    }

    @Test
    public void theSessionCheckReadsTheStoredTokenAndThePlatformProperty() {
        BrowserStackConfig config = new BrowserStackConfig(new Yaml().load("platforms: [{accessibility: true}]"));
        AccessibilityUtilityMethods.setAccessibilityAuthData(new ArrayList<>(List.of("0.1.0", "token", "7")));
        assertEquals(AccessibilityUtilityMethods.getAccessibilityAuthData(), List.of("0.1.0", "token", "7"));
        // Stored auth data alone is expected not to make a session here, as this config lacks
        // accessibility: true; checkAccessibilityPlatform is then expected to turn it on from the
        // platform entry.
        assertFalse(AccessibilityUtilityMethods.isAccessibilityAutomationSession(config));
        AccessibilityUtilityMethods.checkAccessibilityPlatform(config);
        try {
            assertTrue(AccessibilityUtilityMethods.isAccessibilityAutomationSession(config));
        } finally {
            System.clearProperty("BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM");
        }
    }

    @Test
    public void anEmptyAuthHeaderIsRefused() {
        Exception e = expectThrows(Exception.class, () -> AccessibilityUtilityMethods.requestToAccessibility("PUT", "", "test_runs/stop", "{}"));
        assertEquals(e.getMessage(), "Missing authentication token");
    }

    static String logged(Runnable job) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush puts each print into the buffer at once, and the finally block restores
        // System.err even if the job throws.
        System.setErr(new PrintStream(out, true));
        try {
            job.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }
}
