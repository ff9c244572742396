/*
 * Tests the driver-side helpers of AccessibilityUtilityMethods against a RemoteBrowser started
 * once per class. These cover compatibility checks, platform details, the scan-end payload,
 * tag-based scan choice and URL checks. Each driver opens a real WebDriver session there. The
 * scripts the library runs are read back from the browser's record by session id.
 */
package com.browserstack.utils;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.ITestResult;
import org.testng.Reporter;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;
import standin.RemoteBrowser;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.browserstack.utils.AccessibilityUtilityMethods.*;
import static org.testng.Assert.*;

public class DriverJobsTest {
    static RemoteBrowser browser;

    @BeforeClass
    public void startTheBrowser() throws Exception {
        browser = new RemoteBrowser(0);
    }

    static RemoteWebDriver driver(Object... capabilities) {
        MutableCapabilities asked = new MutableCapabilities();
        // Arguments come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < capabilities.length; i += 2) { asked.setCapability((String) capabilities[i], capabilities[i + 1]); }
        return new RemoteWebDriver(browser.url, asked);
    }

    @Test
    public void onlyDesktopChromeAbove94IsCompatible() throws Exception {
        assertTrue(isDriverCompatibleForAccessibility(driver("platformName", "Windows", "browserName", "chrome", "browserVersion", "95.0.4638.54")));
        String log = AccessibilitySessionTest.logged(() -> {
            // appium:deviceName marks a device, so this is expected to be refused even though
            // Chrome 120 is new enough.
            assertFalse(isDriverCompatibleForAccessibility(driver("platformName", "mac", "browserName", "chrome", "browserVersion", "120", "appium:deviceName", "iPad")));
            assertFalse(isDriverCompatibleForAccessibility(driver("platformName", "Windows", "browserName", "firefox", "browserVersion", "120")));
            assertFalse(isDriverCompatibleForAccessibility(driver("platformName", "Windows", "browserName", "chrome", "browserVersion", "94.0.1")));
            // A version like latest is expected to be refused when the second argument is false.
            assertFalse(isDriverCompatibleForAccessibility(driver("platformName", "Windows", "browserName", "chrome", "browserVersion", "latest"), false));
        });
        assertTrue(log.contains("only on Desktop browsers"), log);
        assertTrue(log.contains("only on Chrome browsers"), log);
        assertTrue(log.contains("version greater than 94"), log);
    }

    @Test
    public void platformDetailsMapMacAndIPhone() {
        Map<String, Object> details = fetchPlatformDetails(driver("platformName", "mac", "browserName", "chrome", "browserVersion", "120.0"));
        assertEquals(List.of(details.get("os_name"), details.get("browser_name"), details.get("browser_version")), List.of("OS X", "chrome", "120.0"));
        // The remote end strips the appium: prefix, and a mac platform with an iPhone device name
        // is expected to give iOS rather than OS X.
        assertEquals(fetchPlatformDetails(driver("platformName", "mac", "appium:deviceName", "iPhone 15")).get("os_name"), "iOS");
    }

    @Test(groups = "a11y")
    @SuppressWarnings("unchecked")
    public void sendsTheTestDetailsAtScanEnd() {
        RemoteWebDriver driver = driver("platformName", "Windows", "browserName", "chrome", "browserVersion", "120.0");
        // The result of this very test supplies the name, groups and class asserted below, so
        // renaming the method or its groups changes what is expected.
        ITestResult result = Reporter.getCurrentTestResult();
        result.setAttribute("accessibilityScanStarted", true);
        setAccessibilityAuthData(new ArrayList<>(List.of("0.1.0", "token", "7")));
        onAccessibilityScanEnd(AccessibilitySessionTest.config("accessibilityOptions: {includeTagsInTestingScope: [a11y]}"), result, driver);
        // The first script run in the session carries one argument, the payload map read here.
        Map<String, Object> sent = (Map<String, Object>) ((List<Object>) browser.scripts.get(driver.getSessionId().toString()).get(0)).get(0);
        assertEquals(sent.get("saveResults"), true);
        assertEquals(sent.get("testDetails"), Map.of("name", "sendsTheTestDetailsAtScanEnd", "testRunId", "7",
                "filePath", Paths.get("").toAbsolutePath().getFileName() + "/src/test/java/com/browserstack/utils/DriverJobsTest.java",
                "scopeList", List.of(DriverJobsTest.class.getName())));
        assertEquals(((Map<String, Object>) sent.get("platform")).get("os_name"), "windows");
    }

    @Test(groups = {"a11y", "slow"})
    public void scansByTheTagsOfTheTestGroups() {
        // This test is in groups a11y and slow. An include naming a11y scans and one without it
        // doesn't. Excluding slow wins over including a11y. A string instead of a list is expected
        // not to scan.
        assertTrue(scans("includeTagsInTestingScope: [a11y, ui]"));
        assertFalse(scans("includeTagsInTestingScope: [ui]"));
        assertFalse(scans("excludeTagsInTestingScope: [slow]"));
        assertFalse(scans("includeTagsInTestingScope: [a11y], excludeTagsInTestingScope: [slow]"));
        assertFalse(scans("includeTagsInTestingScope: a11y"));
    }

    private static boolean scans(String tags) {
        return shouldScanTestForAccessibility(AccessibilitySessionTest.config("accessibilityOptions: {" + tags + "}"), Reporter.getCurrentTestResult());
    }

    @Test
    public void tellsAValidUrl() {
        assertTrue(isValidURL("https://shop.example/cart?id=1"));
        assertFalse(isValidURL("shop.example/cart"));
    }
}
