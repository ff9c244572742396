/*
 * Starts both stand-ins for the example: the accessibility service for the account and on the
 * proxy port of browserstack.yml in the working directory, the remote browser on port 4444. Then
 * runs the TestNG classes named by the arguments in this JVM, which trusts the service.
 */
package standin;

import com.browserstack.config.BrowserStackConfig;
import org.testng.TestNG;

import java.net.InetSocketAddress;

public class StandIns {
    public static void main(String[] classNames) throws Exception {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        new AccessibilityService(config.getUserName(), config.getAccessKey())
                .start(((InetSocketAddress) config.getProxySettings().address()).getPort());
        new RemoteBrowser(4444);
        Class<?>[] classes = new Class<?>[classNames.length];
        for (int i = 0; i < classNames.length; i++) { classes[i] = Class.forName(classNames[i]); }
        TestNG testng = new TestNG(false);
        testng.setTestClasses(classes);
        testng.run();
        System.exit(testng.getStatus());
    }
}
