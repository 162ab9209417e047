/*
 * Formatting helpers for the commands' chat output. Colors are hex strings applied through
 * Message.color. Rows are built by inserting child messages into a parent, and multi-line output
 * is one message whose children include newline separators. field() composes an indent, a bold
 * translated label and a value into one row, and lines() stacks such rows beneath a heading.
 * Non-breaking spaces form both the indent and the label gap.
 */
package com.zensavia.stargate.commands;

import com.hypixel.hytale.server.core.Message;

/**
 * Builder helpers for colored, formatted chat output.
 * Color goes through {@link Message#color(String)}; multi-line messages are
 * emitted via {@code "\n"} insertions.
 */
final class ChatFmt {

    /** Gold heading color. */
    static final String HEADER = "#f5b94a";
    /** Muted gray for field labels. */
    static final String LABEL  = "#9ca3af";
    /** Soft-white for field values. */
    static final String VALUE  = "#e5e7eb";
    /** Per-state accents. */
    static final String FREE   = "#4ade80";
    /**
     * Used for any active connection state, whether dialing or open.
     */
    static final String BUSY   = "#f06a6a";

    /** U+00A0 non-breaking space. */
    private static final String NBSP = "\u00A0";
    /** Bullet character. */
    static final String DOT = "•";
    /** Arrow character. */
    static final String ARROW = "›";

    private ChatFmt() {}

    /** Three non-breaking spaces per {@code count}. Use to indent a body row. */
    static String indent(int count) {
        // For example, indent(1) yields three NBSP characters and indent(2) yields six. A count of
        // zero gives an empty string, and a negative count makes repeat throw.
        return NBSP.repeat(count * 3);
    }

    /** Mark a message bold + heading color — for titles and problem headings. */
    static com.hypixel.hytale.server.core.Message heading(com.hypixel.hytale.server.core.Message m) {
        return m.color(HEADER).bold(true);
    }

    /** Plain text with one color, no formatting markers. */
    static com.hypixel.hytale.server.core.Message raw(String text, String color) {
        return com.hypixel.hytale.server.core.Message.raw(text).color(color);
    }

    /** Insert each message into the first via {@link Message#insert(Message)}. */
    static com.hypixel.hytale.server.core.Message join(
        com.hypixel.hytale.server.core.Message first,
        com.hypixel.hytale.server.core.Message... rest
    ) {
        com.hypixel.hytale.server.core.Message result = first;
        for (com.hypixel.hytale.server.core.Message part : rest) {
            // Each part is appended as a child of the accumulated message, in argument order. With
            // no rest arguments, the first message is returned unchanged.
            result = result.insert(part);
        }
        return result;
    }

    /**
     * Concatenate the given lines with {@code "\n"} insertions between them.
     * The base string is empty so it doesn't add a leading LF.
     */
    static com.hypixel.hytale.server.core.Message lines(
        java.util.List<com.hypixel.hytale.server.core.Message> lines
    ) {
        com.hypixel.hytale.server.core.Message result = com.hypixel.hytale.server.core.Message.raw("");
        // The flag puts a newline before every line except the first, so n lines get n−1
        // separators. An empty list returns only the empty base.
        boolean first = true;
        for (com.hypixel.hytale.server.core.Message line : lines) {
            if (!first) result = result.insert(com.hypixel.hytale.server.core.Message.raw("\n"));
            result = result.insert(line);
            first = false;
        }
        return result;
    }

    /** Build an indented body row: bold translated label, a non-breaking space, then the value. */
    static com.hypixel.hytale.server.core.Message field(
        String labelKey,
        com.hypixel.hytale.server.core.Message value
    ) {
        // The value is inserted last, after the NBSP gap, and keeps whatever color the caller gave
        // it.
        return join(
            com.hypixel.hytale.server.core.Message.raw(indent(1)),
            com.hypixel.hytale.server.core.Message.translation(labelKey).color(LABEL).bold(true),
            com.hypixel.hytale.server.core.Message.raw(NBSP),
            value
        );
    }
}
