/*
 * Checks that the app's JsonReader reads numbers, quoted numbers, escapes, nesting and literals,
 * and that it rejects malformed or lenient input with MalformedJsonException.
 */
package com.galrato.yiweibo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

public class JsonReaderTest {

    @Test
    public void readsValuesAcrossTypes() throws Exception {
        JsonReader r = new JsonReader(new StringReader("[12.5, \"42\",\"3600000000000123\","
                + "\"a\\\"\\\\\\u4e2d\\n\",null,{\"a\":[1,{\"b\":null}],\"c\":{}},[],null,true]"));
        r.beginArray();
        // A number asked for as a string keeps its text; quoted numbers can be read with nextInt
        // and nextLong.
        assertEquals("12.5", r.nextString());
        assertEquals(42, r.nextInt());
        assertEquals(3600000000000123L, r.nextLong());
        assertEquals("a\"\\\u4e2d\n", r.nextString());
        assertEquals(JsonToken.NULL, r.peek());
        // The four skips pass over a null, the nested object, the empty array and the second null.
        r.skipValue();
        r.skipValue();
        r.skipValue();
        r.skipValue();
        assertTrue(r.nextBoolean());
        assertFalse(r.hasNext());
        r.endArray();
        assertEquals(JsonToken.END_DOCUMENT, r.peek());
    }

    @Test
    public void rejectsMalformedInput() throws Exception {
        // Each case must fail. The list covers missing separators, a trailing comma, a bad
        // literal, a leading zero, an unclosed string, single quotes, an unknown escape, trailing
        // text, a bare top-level string or number, and empty input.
        String[] bad = { "{\"a\" 1}", "{\"a\":1 \"b\":2}", "[1,]", "[tru]", "[01]", "[\"x",
                "{'a':1}", "[\"\\x\"]", "[1] x", "\"s\"", "42", "" };
        for (String s : bad) {
            JsonReader r = new JsonReader(new StringReader(s));
            try {
                r.skipValue();
                // The peek after the skip catches faults that come after the first value, such as
                // "[1] x".
                r.peek();
                fail(s);
            } catch (MalformedJsonException expected) {
            }
        }
    }
}
