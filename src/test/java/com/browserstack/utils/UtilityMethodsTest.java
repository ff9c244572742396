/*
 * Checks findFileMatcher and getGitInfo on temporary folders, creating the source files and the
 * git checkout they look for.
 */
package com.browserstack.utils;

import org.json.simple.JSONObject;
import org.testng.annotations.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.testng.Assert.*;

public class UtilityMethodsTest {

    @Test
    public void findFileMatcherFindsTheClassSourceOrNothing() throws Exception {
        Path top = Files.createTempDirectory("sources");
        Path source = Files.createDirectories(top.resolve("src/shop")).resolve("CartTest.java");
        Files.createFile(source);
        // MyCartTest.java ends with the same characters but is a different name element, so it
        // must not match.
        Files.createFile(top.resolve("src/shop/MyCartTest.java"));
        String classPath = "shop" + File.separator + "CartTest";
        assertEquals(UtilityMethods.findFileMatcher(top.toString(), classPath), source.toAbsolutePath().toString());
        assertEquals(UtilityMethods.findFileMatcher(top.toString(), "shop" + File.separator + "Missing"), "");
    }

    @Test
    public void gitInfoOfACheckoutAndOfAPlainFolder() throws Exception {
        File folder = Files.createTempDirectory("checkout").toFile();
        // Assumes the temp folder sits inside no other checkout, so git fails and the info is
        // empty.
        assertEquals(UtilityMethods.getGitInfo(folder), new JSONObject());
        run(folder, "git", "init", "-q", "-b", "trunk");
        // The identity is given with -c so the empty commit works without global git config,
        // giving HEAD a 40-digit hex sha on branch trunk.
        run(folder, "git", "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "--allow-empty", "-m", "first");
        JSONObject info = UtilityMethods.getGitInfo(folder);
        assertEquals(info.get("branch"), "trunk");
        assertTrue(info.get("sha").toString().matches("[0-9a-f]{40}"), info.toString());
    }

    private static void run(File folder, String... command) throws Exception {
        assertEquals(new ProcessBuilder(command).directory(folder).inheritIO().start().waitFor(), 0);
    }
}
