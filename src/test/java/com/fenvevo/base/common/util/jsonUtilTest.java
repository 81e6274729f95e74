/*
 * Checks jsonUtil's dotted-path access on a sample driver object, where each part of a path such
 * as "driver.car.seats" names the key one level deeper. Reads return the value, converted when
 * asked. They return a default when a step is absent, holds JSON null or is not an object, or when
 * the path has no keys. Writes change the last key only when every earlier step already exists.
 * The tests also cover string parsing, list and array conversion, array index lookup and the
 * sha256 helper.
 */
package com.fenvevo.base.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class jsonUtilTest {
    /**
     * A fresh object per call keeps one test's writes from reaching another. The car holds an int,
     * a long, a double, a boolean, an explicit JSON null under plate and a two-item array under
     * tags.
     */
    private static JSONObject driver() throws Exception {
        return new JSONObject("{\"driver\":{\"name\":\"Ann\",\"car\":{\"seats\":4,\"km\":120500,\"rate\":1.75,"
                + "\"electric\":true,\"plate\":null,\"tags\":[\"eco\",\"xl\"]}}}");
    }

    @Test
    public void readsValuesByPath() throws Exception {
        JSONObject data = driver();
        assertEquals("Ann", jsonUtil.getString(data, "driver.name"));
        // A number read as text comes back in string form, "4", not as the default.
        assertEquals("4", jsonUtil.getString(data, "driver.car.seats", "none"));
        assertEquals(Integer.valueOf(4), jsonUtil.getInt(data, "driver.car.seats"));
        assertEquals(Long.valueOf(120500L), jsonUtil.getLong(data, "driver.car.km"));
        assertEquals(1.75, jsonUtil.getDouble(data, "driver.car.rate", 0.0), 0.0);
        assertEquals(Boolean.TRUE, jsonUtil.getBool(data, "driver.car.electric"));
        // getObject returns the stored value as it is, here the Integer 4.
        assertEquals(4, jsonUtil.getObject(data, "driver.car.seats"));
        assertEquals("Ann", jsonUtil.getRawObject(data, "driver.name"));
        assertEquals(4, jsonUtil.getJSONObject(data, "driver.car").getInt("seats"));
        assertEquals("xl", jsonUtil.getArrayObject(data, "driver.car.tags").getString(1));
        assertEquals(2, jsonUtil.getArrayObjectOrNull(data, "driver.car.tags").length());
    }

    @Test
    public void missingNullOrBrokenPathsGiveTheDefault() throws Exception {
        JSONObject data = driver();
        JSONObject fallback = new JSONObject();
        // These are four ways a path can fail: a key absent, a key holding JSON null, a middle
        // step absent, and a middle step that is a string rather than an object.
        for (String path : new String[] {"driver.car.doors", "driver.car.plate", "driver.van.seats", "driver.name.first"}) {
            assertEquals(path, "none", jsonUtil.getString(data, path, "none"));
            // Without an explicit default, a failed read gives 0 for getInt, FALSE for getBool,
            // null for getObject and getArrayObjectOrNull, and an empty array for getArrayObject.
            assertEquals(path, Integer.valueOf(0), jsonUtil.getInt(data, path));
            assertEquals(path, Long.valueOf(7L), jsonUtil.getLong(data, path, 7L));
            assertEquals(path, -1.0, jsonUtil.getDouble(data, path, -1.0), 0.0);
            assertEquals(path, Boolean.FALSE, jsonUtil.getBool(data, path));
            assertNull(path, jsonUtil.getObject(data, path));
            assertSame(path, fallback, jsonUtil.getJSONObject(data, path, fallback));
            assertEquals(path, 0, jsonUtil.getArrayObject(data, path).length());
            assertNull(path, jsonUtil.getArrayObjectOrNull(data, path));
        }
        assertEquals("a path of dots only", "none", jsonUtil.getString(data, ".", "none"));
        assertNull(jsonUtil.getArrayObjectOrNull(data, "."));
        // A null root object gives null rather than throwing.
        assertNull(jsonUtil.getString(null, "driver.name"));
    }

    @Test
    public void writesOnlyWhereEveryStepExists() throws Exception {
        JSONObject data = driver();
        jsonUtil.setString(data, "driver.name", "Bob");
        jsonUtil.setInt(data, "driver.car.seats", 7);
        // 9_000_000_000 lies beyond int range, so this checks that the long is stored whole.
        jsonUtil.setLong(data, "driver.car.km", 9_000_000_000L);
        jsonUtil.setDouble(data, "driver.car.rate", 2.5);
        jsonUtil.setBool(data, "driver.car.electric", false);
        jsonUtil.setObject(data, "driver.car.owner", new JSONObject().put("id", 3));
        jsonUtil.setArrayObject(data, "driver.car.tags", new JSONArray().put("van"));
        JSONObject car = data.getJSONObject("driver").getJSONObject("car");
        assertEquals("Bob", data.getJSONObject("driver").getString("name"));
        assertEquals(7, car.getInt("seats"));
        assertEquals(9_000_000_000L, car.getLong("km"));
        assertEquals(2.5, car.getDouble("rate"), 0.0);
        assertFalse(car.getBoolean("electric"));
        assertEquals(3, car.getJSONObject("owner").getInt("id"));
        assertEquals("van", car.getJSONArray("tags").getString(0));

        // This snapshot proves that a missing middle step ("van") or a missing first step
        // ("fleet") makes the write add nothing, not even empty objects.
        String before = data.toString();
        jsonUtil.setString(data, "driver.van.name", "X");
        jsonUtil.setInt(data, "fleet.size", 3);
        assertEquals(before, data.toString());
    }

    @Test
    public void parsesObjectsOnly() {
        assertEquals("b", jsonUtil.getObjectFrom("{\"a\":\"b\"}").optString("a"));
        // Array text and text that is not JSON both give null instead of throwing.
        assertNull(jsonUtil.getObjectFrom("[1,2]"));
        assertNull(jsonUtil.getObjectFrom("not json"));
    }

    @Test
    public void convertsArraysBothWays() throws Exception {
        // A string, an int and a boolean keep their types through both conversions, since
        // ArrayList equality compares element by element.
        ArrayList<Object> list = new ArrayList<>(List.of("a", 2, true));
        JSONArray array = jsonUtil.arrayList2jsonArray(list);
        assertEquals("[\"a\",2,true]", array.toString());
        assertEquals(list, jsonUtil.jsonArray2arrayList(array, new ArrayList<>()));
        assertEquals(list, jsonUtil.jsonAnyArray2arrayList(array, new ArrayList<>()));
        assertEquals(2, jsonUtil.getObjectFrom(array, 1));
        // Index 3 is past the end and -1 is before the start, and both give null.
        assertNull(jsonUtil.getObjectFrom(array, 3));
        assertNull(jsonUtil.getObjectFrom(array, -1));
    }

    @Test
    public void sha256GivesLowercaseHexOfTheUtf8Digest() {
        // Expected digests are lowercase hex of SHA-256 over the UTF-8 bytes. The second input
        // holds a non-ASCII character, so encoding it with another charset would change the
        // digest. A null input gives the empty string.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", jsonUtil.sha256("abc"));
        assertEquals("78acf45716af3b05df0e6c2b60f7a0c8cf1304e12efc3785ba27e462558ee946", jsonUtil.sha256("\u00a31,234.50"));
        assertEquals("", jsonUtil.sha256(null));
    }
}
