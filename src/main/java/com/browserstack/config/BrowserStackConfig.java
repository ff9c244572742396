/*
 * Keeps the run's settings as the raw YAML map and answers typed questions about them. getInstance
 * builds one shared object lazily from the working directory's file, while the public constructor
 * lets tests build others from any map. Reads go through text and flag, which use each value's
 * string form, so YAML numbers and booleans serve as text.
 */
package com.browserstack.config;

import org.testng.ITestResult;
import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The settings of a run, read from browserstack.yml in the working directory. */
public class BrowserStackConfig {
    private static BrowserStackConfig instance;

    private final Map<String, Object> capabilities;
    public final Map<String, Object> accessibilityOptions;

    @SuppressWarnings("unchecked")
    public BrowserStackConfig(Map<String, Object> capabilities) {
        // A null map, as when no file was read, becomes an empty one so every getter still works.
        this.capabilities = capabilities == null ? new HashMap<>() : capabilities;
        Object options = this.capabilities.get("accessibilityOptions");
        // This is a copy, so writes to accessibilityOptions leave the raw map unchanged; a value
        // that is not a map counts as no options.
        accessibilityOptions = options instanceof Map ? new LinkedHashMap<>((Map<String, Object>) options) : new LinkedHashMap<>();
    }

    /** The config read from browserstack.yml on first use; an empty config when there is no such file. */
    public static synchronized BrowserStackConfig getInstance() {
        // Synchronized so that two threads can't both read the file; the result is cached, so
        // later edits to the file go unseen.
        if (instance == null) {
            Path file = Paths.get("browserstack.yml");
            Map<String, Object> loaded = null;
            if (Files.isRegularFile(file)) {
                try {
                    loaded = new Yaml().load(Files.readString(file));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            instance = new BrowserStackConfig(loaded);
        }
        return instance;
    }

    public Map<String, Object> getCapabilities() { return capabilities; }

    public String getUserName() { return text("userName"); }

    public String getAccessKey() { return text("accessKey"); }

    public String getFramework() { return text("framework"); }

    /**
     * True when the key is absent; any text other than true, in any case, turns it off.
     */
    public boolean shouldPatch() { return flag("browserstackAutomation", true); }

    /** On when the config says so, or when checkAccessibilityPlatform found a platform that asks for it. */
    public boolean isAccessibilitySession() {
        return flag("accessibility", false) || "true".equals(System.getProperty("BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM"));
    }

    public Map<String, Object> getAccessibilityConfiguration() { return accessibilityOptions; }

    /**
     * Holds only the include and exclude keys that are present, with their values as given, so a
     * string tag is not made into a list.
     */
    public Map<String, Object> getAccessibilityTags() {
        Map<String, Object> tags = new HashMap<>();
        for (String key : new String[]{"includeTagsInTestingScope", "excludeTagsInTestingScope"}) {
            if (accessibilityOptions.containsKey(key)) { tags.put(key, accessibilityOptions.get(key)); }
        }
        return tags;
    }

    @SuppressWarnings("unchecked")
    public List<Platform> getPlatforms() {
        List<Platform> platforms = new ArrayList<>();
        Object list = capabilities.get("platforms");
        if (list instanceof List) {
            // Entries that are not maps throw ClassCastException; an absent or non-list platforms
            // value gives an empty list.
            for (Object entry : (List<Object>) list) { platforms.add(new Platform((Map<String, Object>) entry)); }
        }
        return platforms;
    }

    /** The proxy named by proxyHost and proxyPort, or null when they are unset. */
    public Proxy getProxySettings() {
        String host = text("proxyHost");
        String port = text("proxyPort");
        if (host == null || port == null) { return null; }
        // proxyPort must be an integer string, or parseInt throws NumberFormatException.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(port)));
    }

    public String getTestNGVersion() {
        // Read from the TestNG jar's manifest, so it is null when the jar has no
        // Implementation-Version.
        return ITestResult.class.getPackage().getImplementationVersion();
    }

    private String text(String key) {
        Object value = capabilities.get(key);
        return value == null ? null : value.toString();
    }

    private boolean flag(String key, boolean byDefault) {
        Object value = capabilities.get(key);
        return value == null ? byDefault : Boolean.parseBoolean(value.toString());
    }
}
