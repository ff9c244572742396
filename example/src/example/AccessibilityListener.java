/*
 * Ties a TestNG suite to one accessibility session. At suite start it checks the platform and
 * creates the session from the shared config. Before each test method it marks the result as
 * scanned, and after the method it reports the scan end with that test's driver. At suite end it
 * stops the session.
 */
package example;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.AccessibilityUtilityMethods;
import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.ISuite;
import org.testng.ISuiteListener;
import org.testng.ITestResult;

/** Opens the accessibility test run for the suite, and hands each test to it. */
public class AccessibilityListener implements ISuiteListener, IInvokedMethodListener {
    static final BrowserStackConfig config = BrowserStackConfig.getInstance();

    @Override
    public void onStart(ISuite suite) {
        AccessibilityUtilityMethods.checkAccessibilityPlatform(config);
        AccessibilityUtilityMethods.createAccessibilitySession(config);
    }

    @Override
    public void beforeInvocation(IInvokedMethod method, ITestResult result) {
        if (method.isTestMethod()) { result.setAttribute("accessibilityScanStarted", true); }
    }

    @Override
    public void afterInvocation(IInvokedMethod method, ITestResult result) {
        if (method.isTestMethod()) {
            // The driver comes from the ShopChecks field, so the test instances must be
            // ShopChecks.
            AccessibilityUtilityMethods.onAccessibilityScanEnd(config, result, ((ShopChecks) result.getInstance()).driver);
        }
    }

    @Override
    public void onFinish(ISuite suite) {
        AccessibilityUtilityMethods.stopAccessibilitySession();
    }
}
