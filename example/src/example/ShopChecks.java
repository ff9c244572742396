/*
 * Sample tests run under AccessibilityListener. Each test gets a new remote browser at a local
 * WebDriver endpoint, using the first configured platform's capabilities, and prints the library's
 * compatibility, platform and session answers for it; the browser is quit afterwards.
 */
package example;

import com.browserstack.utils.AccessibilityUtilityMethods;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Listeners;
import org.testng.annotations.Test;

import java.net.URL;

@Listeners(AccessibilityListener.class)
public class ShopChecks {
    RemoteWebDriver driver;

    @BeforeMethod
    public void openBrowser() throws Exception {
        // With no platforms in browserstack.yml, get(0) throws IndexOutOfBoundsException, so the
        // configuration method fails and TestNG skips the test.
        driver = new RemoteWebDriver(new URL("http://127.0.0.1:4444/"),
                new MutableCapabilities(AccessibilityListener.config.getPlatforms().get(0).getCapabilities()));
        System.out.println("compatible: " + AccessibilityUtilityMethods.isDriverCompatibleForAccessibility(driver)
                + ", platform: " + AccessibilityUtilityMethods.fetchPlatformDetails(driver)
                + ", accessibility session: " + AccessibilityUtilityMethods.isAccessibilityAutomationSession(AccessibilityListener.config));
    }

    @Test(groups = "a11y")
    public void checkout() {
    }

    @Test(groups = "search")
    public void search() {
    }

    @AfterMethod
    public void quitBrowser() {
        driver.quit();
    }
}
