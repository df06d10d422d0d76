/*
 * Builds index bytes with IndexData.build and reads them back with two FastVectors laid end to
 * end: one holds the entry strings, the other the word lookup. A query matches the entries that
 * have a word starting with each query word.
 */
package com.ralnotor.troposphere.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnotor.troposphere.cache.CacheResponse;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.telvono.JSONArray;
import org.telvono.JSONObject;

import server.IndexData;

/** The sample index as the stand-in server builds it, read back through FastVector. */
public class FastVectorIndexTest {

    /**
     * The words vector starts where the strings vector ends, and it needs the entry count to know
     * how many bytes each entry number takes.
     */
    private static FastVector[] read(JSONArray items) throws Exception {
        CacheResponse response = new CacheResponse("az.bin", IndexData.build(items), 200);
        FastVector strings = new FastVector(response, 0);
        FastVector words = new FastVector(response, strings.getLength());
        words.calculateIntSize(strings.getCount());
        return new FastVector[] {strings, words};
    }

    @Test
    public void findsEntriesHavingAWordStartingWithEachQueryWord() throws Exception {
        JSONArray items = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/content/index/az.json")), "UTF-8"));
        FastVector[] index = read(items);
        assertEquals(6, index[0].getCount());
        assertEquals("Aspirin <i>(acetylsalicylic acid)</i>", new JSONObject(index[0].getString(1)).getString("l"));
        // Together the two vectors cover every byte built, with nothing left after them.
        assertEquals(IndexData.build(items).length, index[0].getLength() + index[1].getLength());

        FastVector words = index[1];
        assertArrayEquals(new int[] {0, 1, 2}, words.find_in_index("a"));
        assertArrayEquals(new int[] {1}, words.find_in_index("ASP"));
        // Case and punctuation are ignored, and every query word must match; "acid" and "asp"
        // together match only entry 1.
        assertArrayEquals(new int[] {1}, words.find_in_index(" acid, asp "));
        assertArrayEquals(new int[] {3, 4}, words.find_in_index("b"));
        assertArrayEquals(new int[] {5}, words.find_in_index("i"));   // the <i> tag is no word
        // One query word without a match empties the result; a query made only of punctuation has
        // no words and finds nothing.
        assertArrayEquals(new int[0], words.find_in_index("asp zzz"));
        assertArrayEquals(new int[0], words.find_in_index("!?"));
    }

    @Test
    public void indexesPastOneByteTakeTwo() throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < 300; i++) {
            items.add(new JSONObject("l", "entry" + i + (i % 2 == 0 ? " even" : "")));
        }
        FastVector[] index = read(items);
        // 300 entry numbers do not fit into one byte's 256 values, so each takes two bytes.
        assertEquals(2, FastVector.intSize(300));
        assertArrayEquals(new int[] {299}, index[1].find_in_index("entry299"));
        // Half of the 300 entries, the even ones, carry the word "even".
        assertEquals(150, index[1].find_in_index("even").length);
        assertTrue(index[0].getString(299).contains("entry299"));
    }
}
