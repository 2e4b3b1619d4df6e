/*
 * Creates a hidden configuration from which the format tasks resolve the formatter jars. If the
 * build declares no dependency in it, Gradle fills it with google-java-format at the dynamic
 * version +, so the newest published release is used.
 */
package com.selvonia.gradle.javaformat;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.DependencySet;

/**
 * Add a default version of google-java-format to Project.
 */
public class JavaFormatBasePlugin implements Plugin<Project> {
    public static final String CONFIGURATION_NAME = "googlejavaformat";

    private static final String DEFAULT_DEPENDENCY =
            "com.google.googlejavaformat:google-java-format:+";

    private static Configuration createGoogleJavaFormatConfiguration(Project project) {
        // create throws if a configuration with this name already exists in the project.
        return project.getConfigurations().create(CONFIGURATION_NAME, config -> {
            config.setVisible(false);
            config.defaultDependencies((DependencySet deps) ->
                    deps.add(project.getDependencies().create(DEFAULT_DEPENDENCY))
            );
        });
    }

    @Override
    public void apply(Project project) {
        createGoogleJavaFormatConfiguration(project);
    }
}
