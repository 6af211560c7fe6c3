/*
 * Immutable key and value for one <key> placeholder in a message; the parsed flag tells
 * MessageService whether to insert the value as markup or to escape it so it prints literally.
 */
package me.andre.nightvision.message;

public final class MessagePlaceholder {

    private final String key;
    private final String value;
    private final boolean parsed;

    private MessagePlaceholder(String key, String value, boolean parsed) {
        this.key = key;
        this.value = value;
        this.parsed = parsed;
    }

    public static MessagePlaceholder parsed(String key, String value) {
        return new MessagePlaceholder(key, value, true);
    }

    public static MessagePlaceholder unparsed(String key, String value) {
        return new MessagePlaceholder(key, value, false);
    }

    public String key() {
        return key;
    }

    public String value() {
        return value;
    }

    public boolean parsed() {
        return parsed;
    }
}
