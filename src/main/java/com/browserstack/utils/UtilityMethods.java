/*
 * Static helpers that gather run metadata: host name, build name, git commit and branch, CI build
 * details, and a test class's source file. Each lookup swallows its failure and returns null, an
 * empty JSON object or an empty string instead, so callers must handle those results.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import org.json.simple.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class UtilityMethods {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean castNullToBoolean(Boolean value) {
        return value != null && value;
    }

    /** This machine's host name, or null when it can't be found. */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** The config's buildName, else the name of the working directory. */
    public static String getStaticBuildName(BrowserStackConfig config) {
        Object buildName = config.getCapabilities().get("buildName");
        if (buildName != null) { return buildName.toString(); }
        // With no buildName, a working directory /work/shop gives shop.
        return Paths.get("").toAbsolutePath().getFileName().toString();
    }

    public static JSONObject getGitInfo() {
        return getGitInfo(new File("."));
    }

    /** The commit sha and branch of the checkout at the folder; empty outside a checkout or without git. */
    @SuppressWarnings("unchecked")
    static JSONObject getGitInfo(File folder) {
        JSONObject info = new JSONObject();
        String sha = git(folder, "rev-parse HEAD");
        if (sha != null) {
            info.put("sha", sha);
            // Asked only once HEAD resolves; on a detached HEAD git prints HEAD here, not a branch
            // name.
            info.put("branch", git(folder, "rev-parse --abbrev-ref HEAD"));
        }
        return info;
    }

    private static String git(File folder, String arguments) {
        try {
            // The command is split on single spaces, so no argument may contain one; stderr is
            // discarded, and a missing git binary throws IOException, which yields null.
            Process process = new ProcessBuilder(("git " + arguments).split(" ")).directory(folder).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Output is read fully before waitFor, so git can't stall on a full pipe.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            return process.waitFor() == 0 ? output : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    /** The CI and its build, from the environment of Jenkins or GitHub Actions; empty elsewhere. */
    @SuppressWarnings("unchecked")
    public static JSONObject getCiInfo() {
        JSONObject info = new JSONObject();
        // Jenkins is detected by JENKINS_URL being set at all and takes precedence over GitHub
        // Actions, which needs GITHUB_ACTIONS to be exactly true; unset variables go in as null
        // values.
        if (System.getenv("JENKINS_URL") != null) {
            info.put("name", "Jenkins");
            info.put("build_url", System.getenv("BUILD_URL"));
            info.put("job_name", System.getenv("JOB_NAME"));
            info.put("build_number", System.getenv("BUILD_NUMBER"));
        } else if ("true".equals(System.getenv("GITHUB_ACTIONS"))) {
            info.put("name", "GitHub Actions");
            // Unset parts of the URL appear as the text null inside the string.
            info.put("build_url", System.getenv("GITHUB_SERVER_URL") + "/" + System.getenv("GITHUB_REPOSITORY") + "/actions/runs/" + System.getenv("GITHUB_RUN_ID"));
            info.put("job_name", System.getenv("GITHUB_WORKFLOW"));
            info.put("build_number", System.getenv("GITHUB_RUN_NUMBER"));
        }
        return info;
    }

    /** The absolute path of the first .java file under topFolder whose path ends with classPath + ".java", or "". */
    public static String findFileMatcher(String topFolder, String classPath) {
        Path wanted = Paths.get(classPath + ".java");
        try (Stream<Path> files = Files.walk(Paths.get(topFolder))) {
            // endsWith compares whole name elements, so shop/CartTest.java matches
            // src/shop/CartTest.java but not src/shop/MyCartTest.java; when several files match,
            // the walk order decides which one is returned.
            return files.filter(file -> file.endsWith(wanted) && Files.isRegularFile(file))
                    .map(file -> file.toAbsolutePath().toString()).findFirst().orElse("");
        } catch (IOException | UncheckedIOException e) {
            return "";
        }
    }
}
