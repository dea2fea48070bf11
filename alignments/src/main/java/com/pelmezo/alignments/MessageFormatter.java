/*
 * Builds chat components from ampersand-coded text, adding the configured prefix and filling
 * {name} placeholders.
 */
package com.pelmezo.alignments;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class MessageFormatter {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private MessageFormatter() {
    }

    public static Component message(
        final AlignmentConfig config,
        final String template,
        final Map<String, String> placeholders
    ) {
        // The prefix is joined before substitution, so placeholders inside it are filled too;
        // values are inserted as-is, so any & codes they contain also become formatting.
        String text = config.messages().prefix() + template;
        for (final Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            text = text.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return LEGACY.deserialize(text);
    }

    public static Component raw(final String legacyText) {
        return LEGACY.deserialize(legacyText);
    }
}
