/*
 * Reads JSON by recursive descent over one text, with pos as the cursor that value, string, next
 * and skipSpaces all advance; parse rejects anything but whitespace after the first value. A
 * number is the longest run of sign, digit, dot and e characters, so "-12" gives a Long and
 * "1.5e3" a Double. Writing recurses through maps and lists, escapes quotes, backslashes and
 * control characters in strings, and appends any other value by its string form.
 */
package com.pelrilin.kabibi.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands for the JSON library of the publisher's backend: a small reader and writer of JSON text,
 * so the backend stand-in needs nothing beyond the JDK. Objects read as LinkedHashMap (keys keep
 * their order), arrays as ArrayList, numbers as Long or Double, and true, false and null as
 * themselves.
 */
final class Json {

    private final String text;
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    /** Reads one JSON value; throws IllegalArgumentException when the text is not JSON. */
    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        json.skipSpaces();
        if (json.pos != text.length())
            throw json.error();
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Object> array(Object value) {
        return value == null ? new ArrayList<>() : (List<Object>) value;
    }

    private Object value() {
        skipSpaces();
        if (pos >= text.length())
            throw error();
        char c = text.charAt(pos);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            if (next('}'))
                return map;
            do {
                String key = string();
                if (!next(':'))
                    throw error();
                map.put(key, value());
            } while (next(','));
            if (!next('}'))
                throw error();
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos++;
            if (next(']'))
                return list;
            do {
                list.add(value());
            } while (next(','));
            if (!next(']'))
                throw error();
            return list;
        }
        if (c == '"')
            return string();
        for (String word : new String[] {"true", "false", "null"}) {
            if (text.startsWith(word, pos)) {
                pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
            pos++;
        String number = text.substring(start, pos);
        if (number.isEmpty())
            throw error();
        return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    private String string() {
        if (!next('"'))
            throw error();
        StringBuilder sb = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"')
                return sb.toString();
            if (c == '\\') {
                char e = text.charAt(pos++);
                switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        throw error();
    }

    private boolean next(char c) {
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Not JSON at " + pos + ": " + text);
    }

    /** Writes a value made of maps, lists, strings, numbers, booleans and null as JSON text. */
    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sb.append(separator);
                write(sb, String.valueOf(entry.getKey()));
                sb.append(':');
                write(sb, entry.getValue());
                separator = ",";
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            String separator = "";
            for (Object item : (List<?>) value) {
                sb.append(separator);
                write(sb, item);
                separator = ",";
            }
            sb.append(']');
        } else if (value instanceof String) {
            sb.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\')
                    sb.append('\\').append(c);
                else if (c < 0x20)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            sb.append('"');
        } else {
            sb.append(value);
        }
    }
}
