/*
 * Checks that SafeJsonObject reads a fixed Gson object without throwing. Absent keys, a JSON null,
 * values of the wrong kind and a null object all yield an empty string, zero or null. Present
 * values are converted wherever their text allows.
 */
package com.melvato.movecoachlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class SafeJsonObjectTest {

    /**
     * Each key serves one case: a number held as text, a real number, a JSON null, an array, a
     * nested object, and text that is not a number.
     */
    private final JsonObject json = JsonParser.parseString(
            "{\"name\":\"Ann\",\"miles\":\"12.5\",\"count\":3,\"nothing\":null,\"list\":[1],\"profile\":{\"First\":\"A\"},\"bad\":\"x\"}")
            .getAsJsonObject();
    private final SafeJsonObject safe = new SafeJsonObject(json);

    @Test
    public void missingKeysGiveDefaults() {
        assertEquals("", safe.getString("missing"));
        assertEquals("dflt", safe.getString("missing", "dflt"));
        assertEquals("", safe.getString("nothing"));
        assertEquals(0, safe.getInt("missing"));
        assertEquals(0, safe.getDouble("missing"), 0);
        assertNull(safe.getSafeJsonObject("missing"));
        assertNull(safe.getJsonArray("missing"));
        assertEquals("", SafeJsonObject.getString((JsonObject) null, "name"));
        assertNull(SafeJsonObject.getJsonObject(null, "profile"));
    }

    @Test
    public void wronglyTypedKeysGiveDefaults() {
        assertEquals("", safe.getString("profile"));
        assertEquals(0, safe.getInt("bad"));
        assertEquals(0, safe.getDouble("list"), 0);
        assertNull(safe.getSafeJsonObject("name"));
        assertNull(safe.getJsonArray("profile"));
        assertNull(SafeJsonObject.getJsonObject(json, "list"));
    }

    @Test
    public void presentKeysAreRead() {
        assertEquals("Ann", safe.getString("name"));
        // A JSON number is expected back as its text, and the string under miles as a parsed
        // double.
        assertEquals("3", safe.getString("count"));
        assertEquals(12.5, safe.getDouble("miles"), 0);
        assertEquals(3, safe.getInt("count"));
        assertEquals("A", safe.getSafeJsonObject("profile").getString("First"));
        assertEquals(json.toString(), safe.toString());
    }
}
