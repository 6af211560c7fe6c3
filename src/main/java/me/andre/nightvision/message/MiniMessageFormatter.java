/*
 * Converts a small tag markup into text that uses legacy SECTION formatting codes. format walks
 * the input once and collects plain text in a buffer. Before each recognised tag takes effect, the
 * buffer is flushed with the style that was in effect when the text was written, and then the
 * current StyleState changes. Open tags push a StyleFrame holding the style from before them, and
 * close tags go back to the nearest frame with the same key. Codes are written only when the style
 * differs from the last one emitted, and unrecognised tags stay in the text as typed.
 */
package me.andre.nightvision.message;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MiniMessageFormatter {

    private static final char SECTION = (char) 167;

    /**
     * Tag names map to color codes and decoration letters; aliases such as grey and b give the
     * same code as gray and bold.
     */
    private static final Map<String, String> COLOR_CODES = createColorCodes();
    private static final Map<String, Character> DECORATION_CODES = createDecorationCodes();

    public String format(String input) {
        StringBuilder output = new StringBuilder();
        Deque<StyleFrame> frames = new ArrayDeque<>();
        StyleState current = new StyleState();
        // Stays null until the first flush, so the first run of text always gets codes.
        StyleState emitted = null;
        StringBuilder textBuffer = new StringBuilder();

        for (int index = 0; index < input.length(); index++) {
            char character = input.charAt(index);
            // A backslash makes the next character literal, so \< prints < without starting a tag.
            // A backslash at the very end of the input is kept as text.
            if (character == '\\' && index + 1 < input.length()) {
                textBuffer.append(input.charAt(index + 1));
                index++;
                continue;
            }

            if (character != '<') {
                textBuffer.append(character);
                continue;
            }

            // A < with no later > is treated as plain text.
            int closingIndex = input.indexOf('>', index);
            if (closingIndex == -1) {
                textBuffer.append(character);
                continue;
            }

            // Blank tags such as <> or < > are copied through unchanged.
            String rawTag = input.substring(index + 1, closingIndex).trim();
            if (rawTag.isEmpty()) {
                textBuffer.append(input, index, closingIndex + 1);
                index = closingIndex;
                continue;
            }

            TagAction action = parseTag(rawTag);
            // Unknown tags, and color: tags that name no known color, are kept as literal text.
            if (action == null) {
                textBuffer.append(input, index, closingIndex + 1);
                index = closingIndex;
                continue;
            }

            // Text before the tag is flushed now so that it keeps the style from before the tag.
            // emitted is stored as a copy because current is changed below.
            if (!textBuffer.isEmpty()) {
                flushText(output, textBuffer, current, emitted);
                emitted = current.copy();
            }

            switch (action.type()) {
                case OPEN -> {
                    // The snapshot is taken before apply, so closing this tag returns to the
                    // earlier style.
                    frames.push(new StyleFrame(action.key(), current.copy()));
                    action.apply(current);
                }
                case CLOSE -> restoreFrame(frames, current, action.key());
                case RESET -> {
                    // Reset drops every open frame, so close tags that follow it match nothing and
                    // change nothing.
                    frames.clear();
                    current.reset();
                }
                // The newline goes straight to output. Any pending text was already flushed above,
                // so the order is kept.
                case NEWLINE -> output.append('\n');
            }

            index = closingIndex;
        }

        // Flushes any text left after the last tag.
        flushText(output, textBuffer, current, emitted);
        return output.toString();
    }

    /**
     * Each code run starts with the reset code and restates the whole style. Example:
     * <red>a<bold>b gives reset+red before a and reset+red+bold before b. Text whose style matches
     * the last emitted run gets no codes.
     */
    private void flushText(StringBuilder output, StringBuilder textBuffer, StyleState current, StyleState emitted) {
        if (textBuffer.isEmpty()) {
            return;
        }

        if (emitted == null || !current.sameAs(emitted)) {
            output.append(current.toLegacyCodes());
        }

        output.append(textBuffer);
        textBuffer.setLength(0);
    }

    /**
     * Finds the nearest frame with the given key and removes only that frame. The frames above it
     * go back in their old order, and the style from before the tag was opened is restored.
     * Example: in <red><bold>x</red>y the red frame is removed, the bold frame stays, and y is
     * written with no color or bold. With no matching frame the style is unchanged.
     */
    private void restoreFrame(Deque<StyleFrame> frames, StyleState current, String key) {
        Deque<StyleFrame> buffer = new ArrayDeque<>();
        StyleFrame matching = null;

        while (!frames.isEmpty()) {
            StyleFrame frame = frames.pop();
            if (frame.key().equals(key)) {
                matching = frame;
                break;
            }
            buffer.push(frame);
        }

        while (!buffer.isEmpty()) {
            frames.push(buffer.pop());
        }

        if (matching != null) {
            current.copyFrom(matching.previous());
        }
    }

    /**
     * Matching is case-insensitive because the whole tag is lowercased first. A tag starting with
     * / or ! is always consumed as a close, even for a name that was never opened.
     */
    private TagAction parseTag(String rawTag) {
        String normalized = rawTag.toLowerCase(Locale.ROOT);
        if (normalized.equals("reset")) {
            return TagAction.reset();
        }
        if (normalized.equals("newline") || normalized.equals("br")) {
            return TagAction.newline();
        }
        if (normalized.startsWith("/")) {
            return TagAction.close(normalized.substring(1));
        }
        if (normalized.startsWith("!")) {
            return TagAction.close(normalized.substring(1));
        }
        // A #rrggbb tag opens a hex color. StyleFrame turns its key into color, so </color> or any
        // </#...> closes it.
        if (normalized.startsWith("#") && normalized.length() == 7 && isHex(normalized.substring(1))) {
            return TagAction.open(normalized, state -> state.color = legacyHex(normalized));
        }
        if (normalized.startsWith("color:") || normalized.startsWith("colour:")) {
            // Everything after the first colon is the color, either a name or a #rrggbb value.
            int separator = normalized.indexOf(':');
            String colorName = normalized.substring(separator + 1);
            String colorCode = resolveColor(colorName);
            if (colorCode == null) {
                return null;
            }
            return TagAction.open("color", state -> state.color = colorCode);
        }

        // A bare color name opens under its own name, so </red> closes it but </color> does not.
        String colorCode = resolveColor(normalized);
        if (colorCode != null) {
            return TagAction.open(normalized, state -> state.color = colorCode);
        }

        Character decorationCode = resolveDecoration(normalized);
        if (decorationCode != null) {
            return TagAction.open(normalized, state -> state.decorations.put(decorationCode, true));
        }

        return null;
    }

    private String resolveColor(String input) {
        if (input.startsWith("#") && input.length() == 7 && isHex(input.substring(1))) {
            return legacyHex(input);
        }
        return COLOR_CODES.get(input);
    }

    private Character resolveDecoration(String input) {
        return DECORATION_CODES.get(input);
    }

    private boolean isHex(String value) {
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            boolean hexDigit = (character >= '0' && character <= '9')
                    || (character >= 'a' && character <= 'f')
                    || (character >= 'A' && character <= 'F');
            if (!hexDigit) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes x and then each of the six digits, each one after a SECTION, for 14 characters in
     * all; #1a2b3c gives SECTION x SECTION 1 SECTION a and so on.
     */
    private String legacyHex(String hex) {
        StringBuilder builder = new StringBuilder(14);
        builder.append(SECTION).append('x');
        for (int index = 1; index < hex.length(); index++) {
            builder.append(SECTION).append(hex.charAt(index));
        }
        return builder.toString();
    }

    private static Map<String, String> createColorCodes() {
        Map<String, String> codes = new HashMap<>();
        codes.put("black", SECTION + "0");
        codes.put("dark_blue", SECTION + "1");
        codes.put("dark_green", SECTION + "2");
        codes.put("dark_aqua", SECTION + "3");
        codes.put("dark_red", SECTION + "4");
        codes.put("dark_purple", SECTION + "5");
        codes.put("gold", SECTION + "6");
        codes.put("gray", SECTION + "7");
        codes.put("grey", SECTION + "7");
        codes.put("dark_gray", SECTION + "8");
        codes.put("dark_grey", SECTION + "8");
        codes.put("blue", SECTION + "9");
        codes.put("green", SECTION + "a");
        codes.put("aqua", SECTION + "b");
        codes.put("red", SECTION + "c");
        codes.put("light_purple", SECTION + "d");
        codes.put("yellow", SECTION + "e");
        codes.put("white", SECTION + "f");
        return codes;
    }

    private static Map<String, Character> createDecorationCodes() {
        Map<String, Character> codes = new HashMap<>();
        codes.put("obfuscated", 'k');
        codes.put("obf", 'k');
        codes.put("bold", 'l');
        codes.put("b", 'l');
        codes.put("strikethrough", 'm');
        codes.put("st", 'm');
        codes.put("underlined", 'n');
        codes.put("underline", 'n');
        codes.put("u", 'n');
        codes.put("italic", 'o');
        codes.put("em", 'o');
        codes.put("i", 'o');
        return codes;
    }

    /**
     * Holds the change an open tag makes to the style; the lambdas in parseTag capture the code
     * that was resolved there.
     */
    private interface StyleMutation {
        void apply(StyleState state);
    }

    private enum TagActionType {
        OPEN,
        CLOSE,
        RESET,
        NEWLINE
    }

    private static final class TagAction {

        private final TagActionType type;
        private final String key;
        private final StyleMutation mutation;

        private TagAction(TagActionType type, String key, StyleMutation mutation) {
            this.type = type;
            this.key = key;
            this.mutation = mutation;
        }

        public static TagAction open(String key, StyleMutation mutation) {
            return new TagAction(TagActionType.OPEN, key, mutation);
        }

        /**
         * Close keys pass through normalizeKey so that they line up with StyleFrame keys.
         */
        public static TagAction close(String key) {
            return new TagAction(TagActionType.CLOSE, normalizeKey(key), null);
        }

        public static TagAction reset() {
            return new TagAction(TagActionType.RESET, "reset", null);
        }

        public static TagAction newline() {
            return new TagAction(TagActionType.NEWLINE, "newline", null);
        }

        public TagActionType type() {
            return type;
        }

        public String key() {
            return key;
        }

        /**
         * Only open tags carry a mutation, so for the other actions this does nothing.
         */
        public void apply(StyleState state) {
            if (mutation != null) {
                mutation.apply(state);
            }
        }

        // Must match StyleFrame.normalizeKey so closing tags find their opening frame
        private static String normalizeKey(String value) {
            if (value.startsWith("color:") || value.startsWith("colour:") || value.startsWith("#")) {
                return "color";
            }
            return value;
        }
    }

    private static final class StyleFrame {

        private final String key;
        private final StyleState previous;

        private StyleFrame(String key, StyleState previous) {
            this.key = normalizeKey(key);
            this.previous = previous;
        }

        public String key() {
            return key;
        }

        public StyleState previous() {
            return previous;
        }

        private String normalizeKey(String value) {
            if (value.startsWith("color:") || value.startsWith("colour:") || value.startsWith("#")) {
                return "color";
            }
            return value;
        }
    }

    /**
     * color holds a full code string, or null for no color. decorations maps a code letter to
     * true, and entries are removed only by copyFrom or reset.
     */
    private static final class StyleState {

        private String color;
        private final Map<Character, Boolean> decorations = new HashMap<>();

        private StyleState copy() {
            StyleState copy = new StyleState();
            copy.color = this.color;
            copy.decorations.putAll(this.decorations);
            return copy;
        }

        private void copyFrom(StyleState other) {
            this.color = other.color;
            this.decorations.clear();
            this.decorations.putAll(other.decorations);
        }

        private void reset() {
            this.color = null;
            this.decorations.clear();
        }

        private boolean sameAs(StyleState other) {
            return safeEquals(color, other.color) && decorations.equals(other.decorations);
        }

        /**
         * Decorations are written in the fixed order k, l, m, n, o, so equal states always give
         * the same codes whatever the map's iteration order.
         */
        private String toLegacyCodes() {
            StringBuilder builder = new StringBuilder();
            builder.append(SECTION).append('r');
            if (color != null) {
                builder.append(color);
            }
            for (char code : new char[]{'k', 'l', 'm', 'n', 'o'}) {
                if (Boolean.TRUE.equals(decorations.get(code))) {
                    builder.append(SECTION).append(code);
                }
            }
            return builder.toString();
        }

        private boolean safeEquals(String left, String right) {
            if (left == null) {
                return right == null;
            }
            return left.equals(right);
        }
    }
}
