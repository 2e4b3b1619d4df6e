package com.selvonia.gradle.javaformat.tasks;

import com.selvonia.gradle.javaformat.JavaFormatBasePlugin;
import com.google.common.collect.ImmutableList;
import com.google.googlejavaformat.java.FormatterException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.gradle.api.Project;

final class JavaFormatter {
    static String formatSource(
            String sourceText,
            Project project
    ) throws FormatterException {
        // The configuration is resolved and a new class loader is built on every call, which means
        // once per file.
        ImmutableList<URL> urls = project.getConfigurations()
                .getByName(JavaFormatBasePlugin.CONFIGURATION_NAME)
                .getFiles()
                .stream()
                .map(file -> {
                    try {
                        return file.toURI().toURL();
                    } catch (MalformedURLException e) {
                        throw new RuntimeException(e);
                    }
                })
                .collect(ImmutableList.toImmutableList());

        ClassLoader originalClassloader = Thread.currentThread().getContextClassLoader();
        // The formatter is loaded from the configuration's jars and invoked reflectively, with its
        // loader set as the context class loader for the duration of the call.
        try (URLClassLoader cl = new URLClassLoader(urls.toArray(new URL[urls.size()]))) {
            Thread.currentThread().setContextClassLoader(cl);
            // The class is loaded by name through cl, so the configuration's jars supply the
            // formatter.
            Class<?> formatterClass = cl.loadClass("com.google.googlejavaformat.java.Formatter");
            Method formatterMethod = formatterClass.getMethod("formatSource", String.class);
            Object formatter = formatterClass.getConstructor().newInstance();
            // Formatter errors arrive wrapped in InvocationTargetException. The formatter's own
            // FormatterException comes from cl, so it is matched by name and thrown again as this
            // plugin's FormatterException; anything else leaves this method as RuntimeException.
            return (String) formatterMethod.invoke(formatter, sourceText);
        } catch (InvocationTargetException e) {
            if (e.getCause().getClass().getName().equals(FormatterException.class.getName())) {
                throw new FormatterException(e.getCause().getMessage());
            }
            throw new RuntimeException(e);
        } catch (IOException | InstantiationException | IllegalAccessException | ClassNotFoundException
                | NoSuchMethodException e) {
            throw new RuntimeException(e);
        } finally {
            // This also runs on failure, so the thread never keeps the loader that the
            // try-with-resources block has closed.
            Thread.currentThread().setContextClassLoader(originalClassloader);
        }
    }
}
