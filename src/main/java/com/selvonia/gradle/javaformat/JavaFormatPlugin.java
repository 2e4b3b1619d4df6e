/*
 * Adds per-source-set format and check tasks to a project once the java plugin is present. The
 * base plugin is applied first so the formatter configuration exists before any FormatTask is
 * built, because FormatTask looks that configuration up when it is constructed. For each source
 * set a FORMAT task and a CHECK task are created, and the aggregate formatJava and checkJavaFormat
 * tasks depend on them. The build's check task then depends on checkJavaFormat, so a normal check
 * also verifies formatting.
 */
package com.selvonia.gradle.javaformat;

import com.selvonia.gradle.javaformat.tasks.FormatTask;

import java.util.Collections;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.AppliedPlugin;
import org.gradle.api.plugins.JavaBasePlugin;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;

public class JavaFormatPlugin implements Plugin<Project> {
    private static FormatTask createFormatTask(
            Project project,
            SourceSet sourceSet,
            FormatTask.Behavior behavior
    ) {
        // Only the first letter is upper-cased, so source set test yields formatJavaTest and
        // checkJavaFormatTest.
        String capitalizedName = sourceSet.getName().substring(0, 1).toUpperCase() +
                sourceSet.getName().substring(1);
        final String taskName = (behavior == FormatTask.Behavior.FORMAT ? "formatJava" : "checkJavaFormat") + capitalizedName;
        return project.getTasks().create(taskName, FormatTask.class, task -> {
            task.setJavaFiles(sourceSet.getJava());
            task.setBehavior(behavior);
        });
    }

    @Override
    public void apply(Project project) {
        project.apply(Collections.singletonMap("plugin", JavaFormatBasePlugin.class));

        project.getPluginManager().withPlugin("java", (AppliedPlugin javaPlugin) -> {
            Task formatTask = project.task("formatJava");
            Task checkTask = project.task("checkJavaFormat");
            // The container is read from the project's properties map, which the java plugin
            // populates; the cast requires that property to be a SourceSetContainer.
            SourceSetContainer sourceSets = (SourceSetContainer) project.getProperties().get("sourceSets");
            // Source sets present now, and each one the build adds later, get format and check tasks.
            sourceSets.all(sourceSet -> {
                FormatTask sourceSetFormatTask = createFormatTask(project, sourceSet, FormatTask.Behavior.FORMAT);
                formatTask.dependsOn(sourceSetFormatTask);
                FormatTask sourceSetCheckTask = createFormatTask(project, sourceSet, FormatTask.Behavior.CHECK);
                checkTask.dependsOn(sourceSetCheckTask);
            });
            project.getTasks().getByName(JavaBasePlugin.CHECK_TASK_NAME).dependsOn(checkTask);
        });
    }
}
