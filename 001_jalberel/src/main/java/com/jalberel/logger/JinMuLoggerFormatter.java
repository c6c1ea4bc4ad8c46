package com.jalberel.logger;

/**
 * Formats a message of {@code JinMuLogger} with its level.
 */
class JinMuLoggerFormatter {

    String formatContent(String level, String content) {
        return "[" + level + "] " + content;
    }
}
