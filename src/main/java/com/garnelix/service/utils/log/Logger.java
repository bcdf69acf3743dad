/*
 * Builds trace lines that name the calling method and list its key-value arguments, then hands
 * them to an appender. How much detail goes in depends on the level from a provider, read on every
 * call. Below 1 nothing is logged; at 1 only the method name is logged; at 2 or more the arguments
 * are added too.
 */
package com.garnelix.service.utils.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.log.appender.ILogAppender;
import com.garnelix.service.utils.log.provider.ILogLevelProvider;

import java.util.Arrays;

public class Logger {

    private static final String VALUE_BEGIN = "[";
    private static final String VALUE_END = "]";
    private static final String MESSAGE_START = "Called: ";
    private static final String ARGUMENTS_SECTION_START = " args:";
    private static final String VALUE_SECTION_START = "=";


    private ILogAppender mLogAppender;
    private ILogLevelProvider mLogLevelProvider;


    public Logger(@NonNull ILogAppender logAppender, @NonNull ILogLevelProvider logLevelProvider) {
        mLogAppender = logAppender;
        mLogLevelProvider = logLevelProvider;
    }


    public void traceMethodCall(@Nullable Object... arguments) {
        int logLevel = mLogLevelProvider.getLogLevel();
        // Returning here at level 0 skips all string building.
        if (logLevel < LoggerProperties.LOG_LEVEL_METHOD_CALL) {
            return;
        }

        StringBuilder messageBuilder = new StringBuilder();

        messageBuilder.append(MESSAGE_START)
                .append(ServiceUtils.getCallersCallMethodName());
        if (logLevel >= LoggerProperties.LOG_LEVEL_ALL) {
            // For example, arguments ("a", 1, "b", 2) at level 2 give "Called: <method> args:
            // a=[1], b=[2]".
            printArguments(messageBuilder, arguments);
        }

        mLogAppender.append(messageBuilder.toString());
    }

    private void printArguments(StringBuilder messageBuilder, Object... arguments) {
        if (arguments == null || arguments.length == 0) {
            return;
        }
        messageBuilder.append(ARGUMENTS_SECTION_START);
        // With an odd count, the warning appears once right after " args:", and the last key gets
        // no value: ("a", 1, "b") gives " args:[Invalid arguments sequence, ...] a=[1], b".
        if (arguments.length % 2 != 0) {
            appendValue(messageBuilder, "Invalid arguments sequence, use traceMethodCall(key, value ...)");
        }
        for (int i = 0; i < arguments.length; i++) {
            // Even positions are keys, which are printed without brackets; odd positions are
            // values.
            boolean isArgumentName = i % 2 == 0;
            if (isArgumentName) {
                messageBuilder.append(" ").append(arguments[i]);
            } else {
                messageBuilder.append(VALUE_SECTION_START);
                appendValue(messageBuilder, arguments[i]);
                // The comma separates pairs and is skipped after the final value.
                if (i < arguments.length - 1) {
                    messageBuilder.append(",");
                }
            }
        }
    }

    private void appendValue(StringBuilder messageBuilder, Object val) {
        // If argument is object array
        if (val instanceof Object[]) {
            Object[] objectArray = (Object[]) val;
            messageBuilder.append(Arrays.toString(objectArray));
        } else {
            messageBuilder.append(VALUE_BEGIN);
            messageBuilder.append(val);
            messageBuilder.append(VALUE_END);
        }
    }
}
