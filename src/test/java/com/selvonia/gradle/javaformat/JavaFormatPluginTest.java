/*
 * Functional tests for a Gradle formatting plugin. Each test writes settings.gradle,
 * gradle.properties and a build.gradle whose buildscript classpath comes from the
 * plugin-under-test metadata resource. It then launches gradle as a child process and asserts on
 * its exit status and combined output. The tests cover the formatter version the base plugin
 * resolves, task creation in either plugin order, rewriting and checking sources, parse failures,
 * and source sets declared later. writeProject must run before gradle, which executes in the
 * rule's folder.
 */
package com.selvonia.gradle.javaformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test runs the installed gradle command on a small project in a temporary folder, with the
 * plugin on its buildscript classpath.
 */
public class JavaFormatPluginTest {
    /**
     * Joins six flags such as "--add-exports=jdk.compiler/com.sun.tools.javac.api=ALL-UNNAMED"
     * with spaces; they become the Gradle JVM args so google-java-format can reach javac
     * internals.
     */
    private static final String JDK_EXPORTS = Joiner.on(' ').join(Lists.transform(
            Lists.newArrayList("api", "code", "file", "parser", "tree", "util"),
            pkg -> "--add-exports=jdk.compiler/com.sun.tools.javac." + pkg + "=ALL-UNNAMED"));
    /**
     * Pins one formatter version so FORMATTED stays the expected output; builds without it fall
     * back to the plugin's default.
     */
    private static final String PINNED_FORMATTER = "repositories { mavenCentral() }\n"
            + "dependencies { googlejavaformat 'com.google.googlejavaformat:google-java-format:1.28.0' }\n";
    private static final String JAVA_PROJECT =
            "apply plugin: 'java'\napply plugin: 'com.selvonia.javaformat'\n" + PINNED_FORMATTER;
    /**
     * Lacks the blank line after the package clause and puts the field on the class line;
     * FORMATTED is the same code as the formatter prints it.
     */
    private static final String UNFORMATTED = "package demo;\nclass A {  int x;\n}\n";
    private static final String FORMATTED = "package demo;\n\nclass A {\n  int x;\n}\n";

    @Rule
    public final TemporaryFolder projectDir = new TemporaryFolder();

    private void writeProject(String buildScript) throws IOException {
        Properties metadata = new Properties();
        // The implementation-classpath property lists the plugin's jars and class folders joined
        // by the platform path separator.
        try (InputStream in = Resources.getResource("plugin-under-test-metadata.properties").openStream()) {
            metadata.load(in);
        }
        // Each entry becomes a single-quoted Groovy string for the files(...) call below.
        List<String> classpath = Lists.transform(
                Splitter.on(File.pathSeparatorChar).splitToList(metadata.getProperty("implementation-classpath")),
                path -> "'" + path + "'");
        write("settings.gradle", "");
        write("gradle.properties", "org.gradle.jvmargs=" + JDK_EXPORTS + "\n");
        // Overwrites build.gradle on every call, so a test can rewrite its project and run again.
        write("build.gradle", "buildscript { dependencies { classpath files(" + Joiner.on(", ").join(classpath)
                + ") } }\n" + buildScript);
    }

    private File write(String path, String text) throws IOException {
        // Paths are relative to the rule's folder, and missing parents such as src/main/java/demo
        // are created first.
        File file = new File(projectDir.getRoot(), path);
        Files.createParentDirs(file);
        Files.asCharSink(file, Charsets.UTF_8).write(text);
        return file;
    }

    /** Runs gradle without a lasting daemon and returns its output, asserting that it passed or failed. */
    private String gradle(boolean passes, String... args) throws IOException, InterruptedException {
        List<String> command = Lists.newArrayList("gradle", "--no-daemon");
        command.addAll(Lists.newArrayList(args));
        // Merging stderr into stdout lets one read collect the whole log, and reading to the end
        // before waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).directory(projectDir.getRoot()).redirectErrorStream(true).start();
        String output = new String(ByteStreams.toByteArray(process.getInputStream()), Charsets.UTF_8);
        // The log is the assertion message, so an unexpected result shows the build output.
        assertEquals(output, passes, process.waitFor() == 0);
        return output;
    }

    @Test
    public void basePluginDefaultsToNewestFormatterUnlessBuildDeclaresOne() throws Exception {
        String printFormatter = "apply plugin: 'com.selvonia.javaformat-base'\n"
                + "repositories { mavenCentral() }\n"
                + "task printFormatter { doLast { configurations.googlejavaformat.each { println 'jar ' + it.name } } }\n";
        writeProject(printFormatter);
        // With no version declared, any google-java-format jar is accepted.
        assertTrue(gradle(true, "printFormatter").contains("jar google-java-format-"));

        writeProject(printFormatter + PINNED_FORMATTER);
        String output = gradle(true, "printFormatter");
        assertTrue(output.contains("jar google-java-format-1.28.0.jar"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts matches;
        // e.g. "jar google-java-format-1.28.0.jar" gives 2 pieces, count 1, meaning the pinned jar
        // replaced the default rather than joining it.
        assertEquals(output, 1, output.split("jar google-java-format-", -1).length - 1);
    }

    @Test
    public void pluginAddsTasksWhetherJavaIsAppliedBeforeOrAfter() throws Exception {
        for (String plugins : new String[] {"apply plugin: 'java'\napply plugin: 'com.selvonia.javaformat'\n",
                "apply plugin: 'com.selvonia.javaformat'\napply plugin: 'java'\n"}) {
            writeProject(plugins + PINNED_FORMATTER);
            // --dry-run prints the tasks that would run as SKIPPED, proving they exist and hang
            // off check or formatJava without running them.
            String output = gradle(true, "check", "formatJava", "--dry-run");
            assertTrue(output, output.contains(":checkJavaFormatMain SKIPPED"));
            assertTrue(output, output.contains(":checkJavaFormatTest SKIPPED"));
            assertTrue(output, output.contains(":formatJavaMain SKIPPED"));
        }
    }

    @Test
    public void formatJavaRewritesUnformattedFilesAndLeavesFormattedOnesUntouched() throws Exception {
        writeProject(JAVA_PROJECT);
        File unformatted = write("src/main/java/demo/A.java", UNFORMATTED);
        File formatted = write("src/main/java/demo/B.java", FORMATTED.replace("A", "B"));
        // An old timestamp exposes any rewrite of B.java, even one with identical content.
        assertTrue(formatted.setLastModified(1_000_000_000_000L));

        gradle(true, "formatJava");
        assertEquals(FORMATTED, Files.asCharSource(unformatted, Charsets.UTF_8).read());
        assertEquals(1_000_000_000_000L, formatted.lastModified());
    }

    @Test
    public void checkFailsNamingUnformattedFilesAndPassesOnceFormatted() throws Exception {
        writeProject(JAVA_PROJECT);
        File file = write("src/main/java/demo/A.java", UNFORMATTED);

        // Both the standalone task and check must fail and name the file by its canonical path.
        assertTrue(gradle(false, "checkJavaFormat").contains(file.getCanonicalPath()));
        assertTrue(gradle(false, "check").contains(file.getCanonicalPath()));

        write("src/main/java/demo/A.java", FORMATTED);
        gradle(true, "checkJavaFormat");
        gradle(true, "check");
    }

    @Test
    public void unparsableFileFailsWithFormatterMessage() throws Exception {
        writeProject(JAVA_PROJECT);
        write("src/main/java/bad/Broken.java", "package bad;\nclass Broken {\n");

        // Gradle prints the cause, the formatter's message, only with --stacktrace.
        String output = gradle(false, "checkJavaFormat", "--stacktrace");
        assertTrue(output, output.contains("Error formatting code"));
        assertTrue(output, output.contains("reached end of file while parsing"));
    }

    @Test
    public void sourceSetDeclaredAfterPluginsIsChecked() throws Exception {
        // integ is declared after the plugins are applied, so its check task must still be created
        // and reached through checkJavaFormat.
        writeProject(JAVA_PROJECT + "sourceSets { integ }\n");
        File file = write("src/integ/java/demo/A.java", UNFORMATTED);

        assertTrue(gradle(false, "checkJavaFormat").contains(file.getCanonicalPath()));
    }
}
