package com.jetbrains.toolbox.common;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tinylog.Level;
import org.tinylog.configuration.Configuration;
import org.tinylog.core.ConfigurationParser;
import org.tinylog.core.TinylogLoggingProvider;
import org.tinylog.format.MessageFormatter;
import org.tinylog.provider.ContextProvider;
import org.tinylog.provider.LoggingProvider;
import org.tinylog.runtime.RuntimeProvider;
import org.tinylog.writers.Writer;

/**
 * Wraps TinylogLoggingProvider. Level filtering happens here, and writing, context and shutdown
 * are delegated to the wrapped provider.
 */
public class ToolboxLoggingProvider implements LoggingProvider {
    private final TinylogLoggingProvider original = new TinylogLoggingProvider();

    private final Map<String, Level> customLevels = ConfigurationParser.getCustomLevels();

    @NotNull
    private Level myLevel = ConfigurationParser.parse(Configuration.get("toolboxLevel"), Level.INFO);

    @NotNull
    public Level getLevel() {
        return myLevel;
    }

    public void setLevel(Level myLevel) {
        this.myLevel = myLevel;
    }

    /**
     * Always {@link Level#TRACE}; the actual filtering is done in {@link #isEnabled(int, String, Level)}.
     *
     * @return Minimum logging level
     */
    public Level getMinimumLevel() {
        return Level.TRACE;
    }

    /**
     * Always {@link Level#TRACE}, regardless of the tag.
     *
     * @param tag Tag name, {@code null} for no tag or {@code ""} for any tag
     * @return Minimum logging level
     */
    @Override
    public Level getMinimumLevel(String tag) {
        return Level.TRACE;
    }

    public ContextProvider getContextProvider() {
        return original.getContextProvider();
    }

    /**
     * Check if a specific logging level is enabled.
     *
     * @param depth
     *            Amount of stack traversal to skip before requesting any caller information from {@link RuntimeProvider}.
     * @param tag
     *            Optional tag
     * @param level
     *            Logging level to check
     * @return {@code true} if logging for passed logging level is enabled, {@code false} else
     */
    public boolean isEnabled(int depth, String tag, Level level) {

        Level activeLevel;
        // With no custom levels configured, the stack lookup for the caller class is skipped
        // entirely.
        if (customLevels.isEmpty()) {
            activeLevel = myLevel;
        } else {
            // The depth + 1 accounts for this method's own frame, so the class found is the caller
            // of the frame that called isEnabled.
            activeLevel = getLevel(RuntimeProvider.getCallerClassName(depth + 1));
        }
        // Relies on Level ordinals rising with severity. For example, with INFO active, DEBUG is
        // rejected and WARN passes.
        return activeLevel.ordinal() <= level.ordinal();
    }

    /**
     * Get access to the current writers for given tag index
     *
     * @return Configured writers for the given level
     */
    public Writer[] getConfiguredWritersForDefaultTagAndErrorLevel(int tagIndex, @NotNull final Level logLevel) throws NoSuchFieldException, IllegalAccessException {
        // Reads the wrapped provider's private "writers" field by reflection. If that field is
        // renamed or removed, this throws NoSuchFieldException.
        Field writersField = TinylogLoggingProvider.class.getDeclaredField("writers");
        writersField.setAccessible(true);
        Collection<Writer>[][] writers = (Collection<Writer>[][]) writersField.get(original);

        if (writers == null) {
            throw new IllegalStateException("No tags are configured");
        }

        if (tagIndex >= writers.length) {
            throw new IllegalStateException("Tag index " + tagIndex + "is out of bounds for " + writers.length + " tags");
        }

        Collection<Writer>[] writerByTag = writers[tagIndex];

        if (writerByTag == null || writerByTag.length == 0) {
            throw new IllegalStateException("Tag " + tagIndex + " is not configured");
        }

        // The inner array is indexed by level ordinal. It throws if logLevel falls outside the
        // configured range.
        Collection<Writer> errorWriterCollection = writerByTag[logLevel.ordinal()];

        return errorWriterCollection.toArray(new Writer[0]);
    }

    /**
     * Walks up the dotted name until a custom level matches. For example, "a.b.C" tries "a.b.C",
     * then "a.b", then "a", and finally returns myLevel.
     */
    private Level getLevel(String className) {
        String key = className;

        while (true) {
            Level customLevel = customLevels.get(key);

            if (customLevel != null) {
                return customLevel;
            }

            int index = key.lastIndexOf('.');

            if (index == -1) {
                return myLevel;
            }

            key = key.substring(0, index);
        }
    }

    /**
     * Log a message
     *
     * @param depth
     *            Amount of stack traversal to skip before requesting any caller information from
     *            {@link RuntimeProvider}.
     * @param tag
     *            Optional tag
     * @param level
     *            Logging level
     * @param exception
     *            Optional exception
     * @param formatter
     *            Message formatter
     * @param obj
     *            Message object
     * @param arguments
     *            Message arguments
     */
    @Override
    public void log(int depth, String tag, Level level, Throwable exception, MessageFormatter formatter, Object obj,
                    Object... arguments) {

        // Each delegated call adds a frame, so depth grows by one to keep the caller lookup
        // pointing at the same frame.
        if (isEnabled(depth + 1, tag, level)) {
            original.log(depth + 1, tag, level, exception, formatter, obj, arguments);
        }
    }

    /**
     * Log a message
     *
     * @param loggerClassName
     *            Fully-qualified class name of the logger instance
     * @param tag
     *            Optional tag
     * @param level
     *            Logging level
     * @param exception
     *            Optional exception
     * @param formatter
     *            Message formatter
     * @param obj
     *            Message object
     * @param arguments
     *            Message arguments
     */
    @Override
    public void log(String loggerClassName, String tag, Level level, Throwable exception, MessageFormatter formatter, Object obj,
                    Object... arguments) {
        // This overload has no depth from the caller, so the caller lookup uses the logger class
        // name instead.
        Level activeLevel = customLevels.isEmpty() ? myLevel : getLevel(RuntimeProvider.getCallerClassName(loggerClassName));
        if (activeLevel.ordinal() <= level.ordinal()) {
            original.log(loggerClassName, tag, level, exception, formatter, obj, arguments);
        }
    }

    public void shutdown() throws InterruptedException {
        original.shutdown();
    }
}
