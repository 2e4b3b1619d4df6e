/*
 * Runs the formatter over one source set's Java files, incrementally where Gradle allows. The task
 * action collects out-of-date inputs, falls back to the full file set when a changed input is not
 * one of the Java files, and formats each file's UTF-8 text through JavaFormatter. In FORMAT mode
 * differing files are rewritten in place; in CHECK mode their canonical paths are gathered and a
 * single exception lists them after all files are examined. The formatter configuration is itself
 * an input, so changing its jars makes the task out of date.
 */
package com.selvonia.gradle.javaformat.tasks;

import com.selvonia.gradle.javaformat.JavaFormatBasePlugin;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.googlejavaformat.java.FormatterException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.file.FileCollection;
import org.gradle.api.tasks.Classpath;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.SkipWhenEmpty;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.incremental.IncrementalTaskInputs;
import org.gradle.api.tasks.incremental.InputFileDetails;

/**
 * Run google-java-format on a set of Java source files. Depending on the behavior, the files are either
 * rewritten in place with the formatted text, or the task fails listing the files that are not formatted.
 */
public class FormatTask extends DefaultTask {
    /** A Collection of incrementally updated Java files */
    private FileCollection javaFiles;
    private Behavior behavior;

    /**
     * Looked up while the task is constructed, so the base plugin's configuration must already
     * exist; getByName throws otherwise.
     */
    private final Configuration formatterConfiguration = getProject().getConfigurations()
            .getByName(JavaFormatBasePlugin.CONFIGURATION_NAME);

    @InputFiles
    @SkipWhenEmpty
    FileCollection getJavaFiles() {
        return javaFiles;
    }

    public void setJavaFiles(FileCollection javaFiles) {
        this.javaFiles = javaFiles;
    }

    @Input
    Behavior getBehavior() {
        return behavior;
    }

    public void setBehavior(Behavior behavior) {
        this.behavior = behavior;
    }

    @InputFiles
    @Classpath
    Configuration getFormatterConfiguration() {
        return formatterConfiguration;
    }

    /** Return a set of files that are new or modified since the last run */
    private ImmutableSet<File> getOutOfDateFiles(IncrementalTaskInputs inputs) {
        ImmutableSet.Builder<File> files = ImmutableSet.builder();
        // outOfDate reports added and modified inputs; when Gradle cannot run the task
        // incrementally it reports every input file.
        inputs.outOfDate((InputFileDetails change) -> files.add(change.getFile()));
        return files.build();
    }

    private ImmutableSet<File> calculateFilesToFormat(IncrementalTaskInputs inputs) {
        ImmutableSet<File> changed = getOutOfDateFiles(inputs);

        // Example: changed = {A.java} and inputs = {A.java, B.java} leaves an empty difference, so
        // only A.java is formatted. A changed formatter jar is also an input but not a Java file,
        // so it forces every file to be formatted.
        if (Sets.difference(changed, getJavaFiles().getFiles()).isEmpty()) {
            // We can incrementally format
            return changed;
        }

        // Some out-of-date files are not among the current inputs, so every file is formatted.
        return ImmutableSet.copyOf(getJavaFiles().getFiles());
    }

    private static String getText(File f) {
        try {
            return Files.asCharSource(f, Charsets.UTF_8).read();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void setText(String newText, File f) {
        try {
            Files.asCharSink(f, Charsets.UTF_8).write(newText);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @TaskAction
    public void format(IncrementalTaskInputs inputs) {
        getProject().mkdir(getProject().getBuildDir());

        final ImmutableSet<File> filesToFormat = calculateFilesToFormat(inputs);

        ImmutableSet.Builder<String> badFiles = ImmutableSet.builder();

        filesToFormat.forEach(file -> {
            final String sourceText = getText(file);

            final String formattedText;
            try {
                // Each call resolves the formatter configuration and builds a fresh class loader
                // for this one file.
                formattedText = JavaFormatter.formatSource(sourceText, getProject());
            } catch (FormatterException e) {
                // Source the formatter cannot parse stops the task at that file, before later
                // files are processed or any mismatch list is reported.
                throw new GradleException("Error formatting code", e);
            }

            if (!sourceText.equals(formattedText)) {
                switch (behavior) {
                    case FORMAT:
                        setText(formattedText, file);
                        break;
                    case CHECK:
                        try {
                            // Canonical paths give one spelling per file, so each file appears
                            // once in the failure message.
                            badFiles.add(file.getCanonicalPath());
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        final ImmutableSet<String> invalidFiles = badFiles.build();
        // Failing only after the loop lets CHECK report every misformatted file together. In
        // FORMAT mode nothing is added to the set, so rewriting files never fails the task.
        if (invalidFiles.size() > 0) {
            throw new GradleException(
                    "Some files are not formatted properly, run gradlew formatJava to format them:\n" +
                            Joiner.on('\n').join(invalidFiles)
            );
        }
    }

    public enum Behavior {
        FORMAT,
        CHECK
    }
}
