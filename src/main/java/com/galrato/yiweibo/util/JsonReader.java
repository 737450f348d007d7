/*
 * Pull parser. Each peek reads just enough characters to identify the next token, storing it in
 * mToken and its text in mValue, and the begin, end and next calls check that token and clear it.
 * mStack records the reader's position in each open array or object, so peek knows whether a
 * comma, colon, name or value must come next. Callers must pair beginArray with endArray and
 * beginObject with endObject, and read a name before each object value. peek returns the same
 * token until it is consumed.
 */
package com.galrato.yiweibo.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Strict streaming reader of one JSON document, whose top-level value must be an object or an
 * array. Syntax errors raise {@link MalformedJsonException}; asking for a token of another type
 * raises IllegalStateException. Numbers may be read as strings, and quoted numbers as numbers.
 */
public final class JsonReader implements Closeable {

    /**
     * The JSON number grammar: for example, -0.5e3 matches, while 01, 1. and +1 do not.
     */
    private static final Pattern NUMBER =
            Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    private final PushbackReader mIn;
    /** Scopes of the open document, arrays and objects; the innermost is last. */
    private final List<JsonScope> mStack = new ArrayList<JsonScope>();
    /** The peeked token not yet consumed, or null. */
    private JsonToken mToken;
    /** Text of the peeked name, string, number or literal. */
    private String mValue;

    public JsonReader(Reader in) {
        // A one-character pushback lets readValue return the character that ended a literal, such
        // as the comma after 42.
        mIn = new PushbackReader(in);
        mStack.add(JsonScope.EMPTY_DOCUMENT);
    }

    public void beginArray() throws IOException {
        consume(JsonToken.BEGIN_ARRAY);
        mStack.add(JsonScope.EMPTY_ARRAY);
    }

    public void endArray() throws IOException {
        consume(JsonToken.END_ARRAY);
        // Pops the scope that beginArray pushed; consume has already checked the token, so pushes
        // and pops stay balanced.
        mStack.remove(mStack.size() - 1);
    }

    public void beginObject() throws IOException {
        consume(JsonToken.BEGIN_OBJECT);
        mStack.add(JsonScope.EMPTY_OBJECT);
    }

    public void endObject() throws IOException {
        consume(JsonToken.END_OBJECT);
        mStack.remove(mStack.size() - 1);
    }

    public boolean hasNext() throws IOException {
        JsonToken token = peek();
        // False at the end of the enclosing array or object and at the end of the document.
        return token != JsonToken.END_OBJECT && token != JsonToken.END_ARRAY
                && token != JsonToken.END_DOCUMENT;
    }

    public String nextName() throws IOException {
        return consume(JsonToken.NAME);
    }

    /** Returns a string value, or the literal text of a number. */
    public String nextString() throws IOException {
        // Peeking first lets a number through as its literal text; for example, 1.50 comes back as
        // "1.50" unchanged.
        return consume(peek() == JsonToken.NUMBER ? JsonToken.NUMBER : JsonToken.STRING);
    }

    /** Reads a number, or a string holding one; integers are parsed exactly. */
    public long nextLong() throws IOException {
        // Long.parseLong accepts only integer text, so 1.0 or 1e3 throws NumberFormatException; a
        // quoted value goes through the same parse.
        return Long.parseLong(nextNumber());
    }

    public int nextInt() throws IOException {
        return Integer.parseInt(nextNumber());
    }

    public boolean nextBoolean() throws IOException {
        // The literal can only be true or false here, so comparing it with true gives the value.
        return "true".equals(consume(JsonToken.BOOLEAN));
    }

    /** Skips the next value, with everything nested in it. */
    public void skipValue() throws IOException {
        // depth counts the containers opened inside the value, and the loop stops when depth is
        // back at zero. A scalar takes one pass, and [1,[2]] takes six: two begins, two numbers
        // and two ends.
        int depth = 0;
        do {
            switch (peek()) {
            case BEGIN_ARRAY:
                beginArray();
                depth++;
                break;
            case BEGIN_OBJECT:
                beginObject();
                depth++;
                break;
            case END_ARRAY:
                endArray();
                depth--;
                break;
            case END_OBJECT:
                endObject();
                depth--;
                break;
            default:
                // Strings, numbers, booleans and nulls are consumed with the peeked token itself,
                // so the type check always passes; this is also the only way here to get past a
                // null.
                consume(mToken);
            }
        } while (depth > 0);
    }

    public void close() throws IOException {
        mToken = null;
        mStack.clear();
        // After close, any peek reaches the default case and throws IllegalStateException.
        mStack.add(JsonScope.CLOSED);
        mIn.close();
    }

    public JsonToken peek() throws IOException {
        if (mToken != null) {
            return mToken;
        }
        int top = mStack.size() - 1;
        JsonScope scope = mStack.get(top);
        int c;
        switch (scope) {
        case EMPTY_DOCUMENT:
            // Marked non-empty before reading, so the next peek at this level expects the end of
            // the document.
            mStack.set(top, JsonScope.NONEMPTY_DOCUMENT);
            c = nextNonWhitespace();
            if (c != '{' && c != '[') {
                throw new MalformedJsonException("Document must start with { or [");
            }
            return readValue(c);
        case NONEMPTY_DOCUMENT:
            // Only whitespace may follow the top-level value.
            if (nextNonWhitespace() != -1) {
                throw new MalformedJsonException("Expected end of document");
            }
            return mToken = JsonToken.END_DOCUMENT;
        case EMPTY_ARRAY:
        case NONEMPTY_ARRAY:
            c = nextNonWhitespace();
            // A ] ends the array in either state, whether it is empty or already holds elements.
            if (c == ']') {
                return mToken = JsonToken.END_ARRAY;
            }
            // From the second element on, a comma must come first; expectSeparator returns the
            // character after it.
            if (scope == JsonScope.NONEMPTY_ARRAY) {
                c = expectSeparator(c, ',');
            }
            mStack.set(top, JsonScope.NONEMPTY_ARRAY);
            return readValue(c);
        case EMPTY_OBJECT:
        case NONEMPTY_OBJECT:
            c = nextNonWhitespace();
            if (c == '}') {
                return mToken = JsonToken.END_OBJECT;
            }
            if (scope == JsonScope.NONEMPTY_OBJECT) {
                c = expectSeparator(c, ',');
            }
            if (c != '"') {
                throw new MalformedJsonException("Expected a name");
            }
            // The name is read at once, and the object is left in DANGLING_NAME so that the next
            // peek expects a colon and a value.
            mValue = readString();
            mStack.set(top, JsonScope.DANGLING_NAME);
            return mToken = JsonToken.NAME;
        case DANGLING_NAME:
            c = expectSeparator(nextNonWhitespace(), ':');
            // Set before the value is read, so that once the value is consumed the next peek at
            // this level expects a comma or }.
            mStack.set(top, JsonScope.NONEMPTY_OBJECT);
            return readValue(c);
        default:
            throw new IllegalStateException("JsonReader is closed");
        }
    }

    private String consume(JsonToken expected) throws IOException {
        if (peek() != expected) {
            // mToken is the token just peeked, so the message names what was actually found.
            throw new IllegalStateException("Expected " + expected + " but was " + mToken);
        }
        mToken = null;
        return mValue;
    }

    private String nextNumber() throws IOException {
        return consume(peek() == JsonToken.STRING ? JsonToken.STRING : JsonToken.NUMBER);
    }

    /** Checks that c is the separator, and returns the first character after it. */
    private int expectSeparator(int c, char separator) throws IOException {
        if (c != separator) {
            throw new MalformedJsonException("Expected '" + separator + "'");
        }
        return nextNonWhitespace();
    }

    /** Reads the value that starts with c and returns its token. */
    private JsonToken readValue(int c) throws IOException {
        if (c == '{') {
            return mToken = JsonToken.BEGIN_OBJECT;
        } else if (c == '[') {
            return mToken = JsonToken.BEGIN_ARRAY;
        } else if (c == '"') {
            mValue = readString();
            return mToken = JsonToken.STRING;
        }
        StringBuilder literal = new StringBuilder();
        // Collects a run of letters, digits, signs and dots; for example, in 12.5e-3} the run is
        // 12.5e-3 and the } is pushed back.
        while (c != -1 && (Character.isLetterOrDigit(c) || c == '-' || c == '+' || c == '.')) {
            literal.append((char) c);
            c = mIn.read();
        }
        if (c != -1) {
            mIn.unread(c);
        }
        mValue = literal.toString();
        if (mValue.equals("true") || mValue.equals("false")) {
            return mToken = JsonToken.BOOLEAN;
        } else if (mValue.equals("null")) {
            return mToken = JsonToken.NULL;
        } else if (NUMBER.matcher(mValue).matches()) {
            return mToken = JsonToken.NUMBER;
        }
        // Any other run, such as True or 1..2, is rejected.
        throw new MalformedJsonException("Unexpected value '" + mValue + "'");
    }

    /** Reads the rest of a string whose opening quote has been read. */
    private String readString() throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int c = mIn.read();
            if (c == -1) {
                throw new MalformedJsonException("Unterminated string");
            } else if (c == '"') {
                return sb.toString();
            } else if (c != '\\') {
                sb.append((char) c);
                continue;
            }
            // The character after a backslash chooses the escape.
            c = mIn.read();
            switch (c) {
            case 'b': sb.append('\b'); break;
            case 'f': sb.append('\f'); break;
            case 'n': sb.append('\n'); break;
            case 'r': sb.append('\r'); break;
            case 't': sb.append('\t'); break;
            case '"':
            case '\\':
            case '/':
                sb.append((char) c);
                break;
            case 'u':
                char[] hex = new char[4];
                for (int i = 0; i < 4; i++) {
                    c = mIn.read();
                    // Character.digit gives -1 for end of stream as well, so a cut-off escape
                    // fails here.
                    if (Character.digit(c, 16) < 0) {
                        throw new MalformedJsonException("Bad \\u escape");
                    }
                    hex[i] = (char) c;
                }
                sb.append((char) Integer.parseInt(new String(hex), 16));
                break;
            default:
                // This also covers end of stream right after a backslash, since -1 matches no
                // case.
                throw new MalformedJsonException("Bad escape");
            }
        }
    }

    private int nextNonWhitespace() throws IOException {
        int c;
        do {
            c = mIn.read();
        } while (c == ' ' || c == '\t' || c == '\n' || c == '\r');
        return c;
    }
}
