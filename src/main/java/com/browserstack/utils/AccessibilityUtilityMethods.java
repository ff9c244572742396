/*
 * Creates an accessibility test run on a remote HTTP API, keeps its credentials in JVM system
 * properties, and drives a per-test scan inside the browser. createAccessibilitySession posts run
 * metadata with basic auth and stores the scanner version, token and run id (indexes 0, 1 and 2 of
 * getAccessibilityAuthData). Later calls read them back: isAccessibilityAutomationSession gates on
 * the token, onAccessibilityScanEnd filters by driver and TestNG groups before firing a browser
 * event, and stopAccessibilitySession sends the end time with a bearer token. Most public methods
 * catch Throwable and log, so failures do not reach the tests, while requestToAccessibility throws
 * to its callers.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ITestResult;

public class AccessibilityUtilityMethods {

    /**
     * Built once when the class loads, using the proxy settings of the config singleton, and
     * shared by every request below.
     */
    private static OkHttpClient httpClient = FunnelInstrumentation.getHttpClient(BrowserStackConfig.getInstance().getProxySettings());
    /**
     * Receives messages meant for the user, while the class logger below takes debug detail.
     */
    private static final Logger stdoutLogger = LoggerFactory.getLogger("stdoutPrinter");
    private static final Logger logger =  LoggerFactory.getLogger(AccessibilityUtilityMethods.class);
    /**
     * Used to turn a dotted class name into a path fragment when searching for the test source
     * file.
     */
    private static String fileSeparator = File.separator;

    /**
     * Needs at least three entries in the order scanner version, token, run id, or get throws
     * IndexOutOfBoundsException; system properties make the values visible to every later call in
     * the JVM.
     */
    static public void setAccessibilityAuthData(ArrayList<String> arrayOfAuthData) {
        System.setProperty("ACCESSIBILITY_SCANNER_VERSION",arrayOfAuthData.get(0));
        System.setProperty("ACCESSIBILITY_JWT_TOKEN",arrayOfAuthData.get(1));
        System.setProperty("ACCESSIBILITY_TEST_RUN_ID",arrayOfAuthData.get(2));
    }

    /**
     * Always returns exactly three entries, with null for any property not yet set, so callers may
     * index 0 to 2 without a size check.
     */
    static public ArrayList<String> getAccessibilityAuthData() {
        ArrayList<String> arrayOfAuthData = new ArrayList<String>();

        arrayOfAuthData.add(System.getProperty("ACCESSIBILITY_SCANNER_VERSION"));
        arrayOfAuthData.add(System.getProperty("ACCESSIBILITY_JWT_TOKEN"));
        arrayOfAuthData.add(System.getProperty("ACCESSIBILITY_TEST_RUN_ID"));

        return arrayOfAuthData;
    }

    /**
     * True only when patching is on, the config marks an accessibility session, and a non-empty
     * token was stored, which happens only after a successful createAccessibilitySession; any
     * exception gives false.
     */
    static public boolean isAccessibilityAutomationSession(BrowserStackConfig config) {
        try {
            if(!config.shouldPatch()) { return false; }

            if(!config.isAccessibilitySession()) { return false; }

            String bsA11YJWTToken = getAccessibilityAuthData().get(1);
            return !UtilityMethods.isNullOrEmpty(bsA11YJWTToken);
        } catch (Throwable e) {
            logger.debug(String.format("Exception finding out if the session is an Accessibility session. Error: %s", e));
        }
        return false;
    }


    /**
     * Sets the property to "true" when any platform's capabilities hold accessibility=true; it
     * never sets it back to false.
     */
    static public void checkAccessibilityPlatform(BrowserStackConfig config) {
        try {
            if(config.getPlatforms() != null && ! config.getPlatforms().isEmpty())
                config.getPlatforms().forEach(platform -> platform.getCapabilities().forEach((key, value) -> {
                    // A non-Boolean value under this key throws ClassCastException, which is
                    // caught and logged at debug and ends the loop over the remaining platforms.
                    if (key.equals("accessibility") && (Boolean)value) {
                        System.setProperty("BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM","true");

                    } }));
        }
        catch(Throwable e)
        {
            logger.debug(String.format("Exception in checking if accessibility capability is specified for the platform. Error: %s", e));
        }
    }



    static public void stopAccessibilitySession() {
        try {
            JSONObject jsonBody = new JSONObject();
            // Rounding through epoch milliseconds sends an ISO-8601 UTC instant with at most
            // millisecond precision.
            jsonBody.put("endTime", Instant.ofEpochMilli(Instant.now().toEpochMilli()).toString());

            String bsA11YJWTToken = getAccessibilityAuthData().get(1);
            requestToAccessibility("PUT", "Bearer " + bsA11YJWTToken, "test_runs/stop", jsonBody.toJSONString());
        } catch (Throwable e) {
            stdoutLogger.error("Exception while marking completion of BrowserStack Accessibility Automation Test Run", e);

        }
    }



    /**
     * Missing credentials stop the method before any request and before accessibilityOptions is
     * updated.
     */
    static public void createAccessibilitySession(BrowserStackConfig config) {
        String bsUserName = config.getUserName();
        String bsAccessKey = config.getAccessKey();
        if(bsUserName == null || bsAccessKey == null){
            stdoutLogger.error("Exception while creating test run for BrowserStack Accessibility Automation: Missing BrowserStack credentials.");
            return; }

        JSONObject jsonBody = new JSONObject();

        try{
            // projectName and description fall back to null when capabilities or the key are
            // absent, and JSON serialisation then writes them as null.
            jsonBody.put("projectName", config.getCapabilities() != null && config.getCapabilities().get("projectName") != null?config.getCapabilities().get("projectName").toString():null);
            jsonBody.put("buildName", UtilityMethods.getStaticBuildName(config));
            jsonBody.put("startTime", Instant.ofEpochMilli(Instant.now().toEpochMilli()).toString());
            jsonBody.put("description", config.getCapabilities() != null && config.getCapabilities().get("buildDescription") != null?config.getCapabilities().get("buildDescription").toString():null);

            JSONObject testFramework = new JSONObject();
            // A null framework is treated as an empty string, and the name is "TestNG" only when
            // the value matches case-insensitively; otherwise it is empty.
            testFramework.put("frameworkName", (config.getFramework() != null? config.getFramework(): "").toLowerCase().equals("testng")?"TestNG":"");
            testFramework.put("frameworkVersion", config.getTestNGVersion());
            testFramework.put("sdkVersion", Constants.JAVAAGENT_VERSION);

            jsonBody.put("source", testFramework);

            // Tags are added after the configuration, so a tag entry replaces a configuration
            // entry with the same key.
            Map data = new HashMap<String, Object>();
            data.putAll(config.getAccessibilityConfiguration());
            data.putAll(config.getAccessibilityTags());
            jsonBody.put("settings", data);
            // An empty git or CI object, which prints as "{}", is sent as null instead.
            jsonBody.put("versionControl", UtilityMethods.getGitInfo().toString().equals("{}")?null: UtilityMethods.getGitInfo());
            jsonBody.put("ciInfo", UtilityMethods.getCiInfo().toString().equals("{}")?null:UtilityMethods.getCiInfo());

            JSONObject hostInfo = new JSONObject();
            hostInfo.put("hostname", UtilityMethods.getHostName());
            hostInfo.put("platform", System.getProperty("os.name"));
            hostInfo.put("type", System.getProperty("os.type"));
            hostInfo.put("version", System.getProperty("os.version"));
            hostInfo.put("arch", System.getProperty("os.arch"));

            jsonBody.put("hostInfo", hostInfo);
            jsonBody.put("browserstackAutomation", config.shouldPatch());
        }
        catch(Throwable t) {
            // A failure while building the payload is only logged, and the request below still
            // sends whatever fields were set before it.
            stdoutLogger.error(String.format("Exception while creating test run for BrowserStack Accessibility Automation: %s", t.toString()));
        }
        try{
            // Basic auth is Base64 of "user:key", encoded with the platform default charset from
            // getBytes().
            String basicAuthToken = java.util.Base64.getEncoder().encodeToString((bsUserName + ':' + bsAccessKey).getBytes());
            String bsA11YResponse = requestToAccessibility("POST", "Basic " + basicAuthToken, "test_runs", jsonBody.toJSONString());

            JSONParser jSONParser = new JSONParser();
            JSONObject bsA11YResponseJson = (JSONObject) jSONParser.parse(bsA11YResponse);

            ArrayList<String> arrayOfAuthData = new ArrayList<String>();
            // success must be a Boolean in the response; if it is missing, unboxing throws
            // NullPointerException, which the catch below logs.
            if((Boolean)bsA11YResponseJson.get("success")){
                JSONObject data = (JSONObject)bsA11YResponseJson.get("data");
                if(data.get("scannerVersion") != null){ arrayOfAuthData.add(data.get("scannerVersion").toString()); }
                if(data.get("accessibilityToken") != null){arrayOfAuthData.add(data.get("accessibilityToken").toString()); }
                if(data.get("id") != null){ arrayOfAuthData.add(data.get("id").toString()); }
            }
            // Auth data is stored only when all three fields came back, so a partial response
            // leaves any earlier properties unchanged.
            if(arrayOfAuthData.size() == 3) setAccessibilityAuthData(arrayOfAuthData);
            else if(!(Boolean)bsA11YResponseJson.get("success"))
            {
                stdoutLogger.error(String.format("Exception while creating test run for BrowserStack Accessibility Automation: %s", bsA11YResponseJson.get("message")));
                // For this exact message the response's errors field is also printed, to show
                // which settings were rejected.
                if(bsA11YResponseJson.get("message").equals("Invalid configuration passed."))
                    stdoutLogger.error(String.valueOf(bsA11YResponseJson.get("errors")));
            }
        }
        catch(Throwable t) {
            stdoutLogger.error(String.format("Exception while creating test run for BrowserStack Accessibility Automation: Error: %s", t.toString()));
        }

        //send the details to the config instance
        config.accessibilityOptions.put("authToken", getAccessibilityAuthData().get(1));
        // This runs even when creation failed, so both options may be null; index 1 is the token
        // and index 0 the scanner version.
        config.accessibilityOptions.put("scannerVersion", getAccessibilityAuthData().get(0));
    }

    /**
     * Sends jsonBody to the fixed API base URL plus endPoint and returns the raw response body
     * whatever the HTTP status, leaving parsing to the caller. A method other than POST or PUT
     * leaves the builder at OkHttp's default GET, and the body is not sent.
     */
    static public String requestToAccessibility(String method, String authHeaders, String endPoint, String jsonBody) throws Exception {

        if(UtilityMethods.isNullOrEmpty(authHeaders)) { throw new Exception("Missing authentication token"); }
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, jsonBody);
        Request.Builder request = new Request.Builder()
                .url(String.format("https://accessibility.browserstack.com/api/%s", endPoint))
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", authHeaders)
                .addHeader("Accept", "application/json");

        if(method.equals("POST")) {
            request = request.post(body);
        }else if (method.equals("PUT")){
            request = request.put(body);
        }
        Response response = httpClient.newCall(request.build()).execute();
        return response.body().string();
    }


    /**
     * Same check with warnings printed.
     */
    public static Boolean isDriverCompatibleForAccessibility(RemoteWebDriver driver) {
        return isDriverCompatibleForAccessibility(driver, Boolean.TRUE);
    }

    /**
     * Checks in order: desktop OS, then browser, then version, and returns false at the first
     * failing step. A non-null deviceName capability counts as mobile even on a supported OS.
     */
    public static Boolean isDriverCompatibleForAccessibility(RemoteWebDriver driver, Boolean showWarnings) {

        try {
            List<String> supportedPlatforms = Arrays.asList("OS X", "WINDOWS");
            List<String> supportedBrowsers = Arrays.asList("chrome");
            JSONObject platform = fetchPlatformDetails(driver);
            // os_name is uppercased before matching, so "Windows" passes, while the browser name
            // below must be exactly lowercase "chrome".
            if (!supportedPlatforms.contains(String.valueOf(platform.get("os_name")).toUpperCase()) || !String.valueOf(driver.getCapabilities().getCapability("deviceName")).equals("null")) {
                if (showWarnings) {
                    stdoutLogger.warn("Accessibility Automation will run only on Desktop browsers.");
                }
                return Boolean.FALSE;
            } else if (!supportedBrowsers.contains(String.valueOf(platform.get("browser_name")))) {
                if (showWarnings) {
                    stdoutLogger.warn("Accessibility Automation will run only on Chrome browsers.");
                }
                return Boolean.FALSE;
            }

            else if (Integer.parseInt(String.valueOf(platform.get("browser_version")).split(Pattern.quote("."))[0]) <= 94) {
                if (showWarnings) {
                    stdoutLogger.warn("Accessibility Automation will run only on Chrome browser version greater than 94.");
                }
                return Boolean.FALSE;
            }
            return true;
        } catch (Throwable invalidSystemCapabilitiesException) {
            return Boolean.FALSE;
        }
    }

    /**
     * Include tags are checked first: if any are set, at least one TestNG group of the test must
     * match. Then any overlap with the exclude tags rejects the test. For example groups [smoke]
     * with include [a11y] give false, and with no include and exclude [slow] they give true. Any
     * error gives false.
     */
    static public Boolean shouldScanTestForAccessibility(BrowserStackConfig config, ITestResult iTestResult) {
        Boolean shouldScan = Boolean.FALSE;
        try {
            if(iTestResult == null){ return shouldScan; }
            List<String> testGroups = new ArrayList<>(Arrays.asList(iTestResult.getMethod().getGroups()));
            ArrayList<String> includeTags = Optional.ofNullable((ArrayList<String>)config.getAccessibilityTags().get("includeTagsInTestingScope")).orElse(new ArrayList<String>());
            ArrayList<String> excludeTags = (ArrayList<String>)config.getAccessibilityTags().get("excludeTagsInTestingScope");
            if(!includeTags.isEmpty() && Collections.disjoint(testGroups, includeTags)){
                return Boolean.FALSE; }
            else if(excludeTags!=null && !Collections.disjoint(testGroups, excludeTags)){
                return Boolean.FALSE;  }
            return Boolean.TRUE;
        } catch (Throwable e) {
            stdoutLogger.debug(String.format("Error while validating test case for accessibility before scanning. Error: %s", e.toString()));
        }
        return shouldScan;
    }


    /**
     * Runs only in an accessibility session and only for tests whose accessibilityScanStarted
     * attribute converts to true. Incompatible drivers are skipped silently.
     */
    static public void onAccessibilityScanEnd(BrowserStackConfig config, ITestResult iTestResult, RemoteWebDriver driver){
        if(config == null || !isAccessibilityAutomationSession(config) ) { return; }

        try {
            Boolean accessibilityScanStarted = UtilityMethods.castNullToBoolean((Boolean)iTestResult.getAttribute("accessibilityScanStarted"));
            if(!accessibilityScanStarted) { return; }

            // A driver without a session id counts as unavailable, the same as a null driver.
            Boolean isDriverAvailable = driver != null && driver.getSessionId() != null;
            if(isDriverAvailable && !isDriverCompatibleForAccessibility(driver)) { return; }

            Boolean shouldScanTestForAccessibility = shouldScanTestForAccessibility(config, iTestResult);

            // Without a driver, a test that should be scanned reaches the error log through the
            // thrown exception, and a test that should not is skipped silently.
            if(!isDriverAvailable) {
                if(shouldScanTestForAccessibility) {
                    throw new RuntimeException("Driver is not available.");
                } else { return; }
            }

            if(shouldScanTestForAccessibility){
                stdoutLogger.info("Automate test case execution has ended. Processing for accessibility testing is underway.");
            }

            JSONObject script_details = new JSONObject();
            // The end event is sent even for tests outside the tag scope, with saveResults false.
            script_details.put("saveResults", shouldScanTestForAccessibility);

            ArrayList<String> scope = new ArrayList<String>(Arrays.asList(iTestResult.getTestClass().getName()));

            String top_folder = java.nio.file.Paths.get(".").toAbsolutePath().normalize().toString();
            String package_name = iTestResult.getMethod().getTestClass().getName().replace(".",fileSeparator );
            // Makes the matched path relative to the parent of the working directory and drops the
            // leading separator. For example, with working directory /w/proj and a match of
            // /w/proj/src/T.java, removing /w leaves /proj/src/T.java, and substring(1) gives
            // proj/src/T.java.
            String file_path = UtilityMethods.findFileMatcher(top_folder,package_name);
            file_path = file_path.replace(java.nio.file.Paths.get("../").toAbsolutePath().normalize().toString(),"");
            file_path = file_path.substring(1);
            Map details = new HashMap<String, Object>();
            details.put("name", iTestResult.getMethod().getMethodName());
            details.put("testRunId", getAccessibilityAuthData().get(2));
            details.put("filePath", file_path);
            details.put("scopeList", scope);

            script_details.put("testDetails", details);
            script_details.put("platform", fetchPlatformDetails(driver));
            // Selenium passes the callback as the last argument. When saving results, the listener
            // for A11Y_TAP_TRANSPORTER is registered before A11Y_TEST_END is dispatched so the
            // reply cannot be missed, and the call blocks until it arrives or the driver's script
            // timeout expires. Otherwise the callback is called at once.
            driver.executeAsyncScript(""+
                    "const callback = arguments[arguments.length - 1];"+
                    "this.res = null;"+
                    "if (arguments[0].saveResults) {"+
                    "  window.addEventListener('A11Y_TAP_TRANSPORTER', (event) => {"+
                    "    window.tapTransporterData = event.detail;"+
                    "    this.res = window.tapTransporterData;"+
                    "    callback(this.res);"+
                    "  });"+
                    "}"+
                    "const e = new CustomEvent('A11Y_TEST_END', { detail: arguments[0] });" +
                    "window.dispatchEvent(e);"+
                    "if (arguments[0].saveResults !== true ) {"+
                    "  callback();" +
                    "}", script_details);

            if(shouldScanTestForAccessibility){
                stdoutLogger.info("Accessibility testing for this test case has ended.");
            }

        }catch(Throwable e) {
            stdoutLogger.error(String.format("Accessibility results could not be processed for the test case. Error: %s", e.toString()));
        }
    }

    /**
     * Normalises platformName: MAC or mac os x becomes OS X, LINUX is replaced by the platformName
     * inside the desired capability map when present, and OS X with a deviceName becomes that
     * device name, or iOS for an iPhone. A missing platformName stays as the string "null".
     */
    public static JSONObject fetchPlatformDetails(RemoteWebDriver driver) {
        JSONObject platform_details = new JSONObject();
        try {
            Capabilities capabilities = driver.getCapabilities();
            String platform = String.valueOf(capabilities.getCapability("platformName"));
            if (!platform.equals("null")) {
                if (platform.equalsIgnoreCase("MAC") || platform.equalsIgnoreCase("mac os x")) {
                    platform = "OS X";
                } else if (platform.equals("LINUX")) {
                    Object desired_capabilities = capabilities.getCapability("desired");
                    if (desired_capabilities != null) {
                        String desired_platform = String.valueOf(new ObjectMapper().convertValue(desired_capabilities, Map.class).get("platformName"));
                        if (!desired_platform.equals("null")) { platform = desired_platform; }
                    }
                }

                if (platform.equals("OS X") && !String.valueOf(capabilities.getCapability("deviceName")).equals("null")) {
                    platform = String.valueOf(capabilities.getCapability("deviceName"));

                    if (platform.contains("iPhone")) {
                        platform = "iOS";
                    }
                }
            }

            // All fields are put only after normalisation, so an exception above returns an empty
            // object, and isDriverCompatibleForAccessibility then rejects the driver because
            // "NULL" is not a supported OS.
            platform_details.put("os_name", platform);
            platform_details.put("os_version", capabilities.getCapability("platformVersion"));
            platform_details.put("browser_name", String.valueOf(capabilities.getBrowserName()));
            platform_details.put("browser_version", capabilities.getCapability("browserVersion"));
        }catch(Throwable e){
            logger.debug(String.format("Exception in fetching platform details for the Accessibility session with error: %s", e.toString()));
        }
        return platform_details;
    }

    public static boolean isValidURL(String urlString){
        try{
            URL url = new URL(urlString);
            url.toURI();
            return true;
        } catch (Exception exception){
            return false;
        }
    }

}
