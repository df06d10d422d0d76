/*
 * Reads length-prefixed tables in place from a byte array and answers word-prefix searches against
 * a sorted words table. Only the count is read up front; start and readInt decode offsets on
 * demand, and only getEntry copies bytes. find_in_index finds the first candidate with lowerBound
 * and gathers the packed indexes of every word that has the query word as a prefix into a BitSet.
 * It then intersects those sets across the query words. calculateIntSize must run first with the
 * strings table's count, or indexes are read four bytes wide.
 */
package com.ralnotor.troposphere.models;

import com.ralnotor.troposphere.cache.CacheResponse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Locale;

/**
 * A table of byte entries read in place from a response body, starting at an offset, so several
 * tables can sit back to back. Layout (big-endian): int count, then count + 1 ints giving where
 * each entry starts and where the last one ends (relative to the end of that list), then the
 * entries. A words table, searched with find_in_index, holds one entry per distinct word, sorted:
 * the word in UTF-8, a 0 byte, then the indexes of the entries of the strings table whose text
 * holds that word, each in the number of bytes calculateIntSize gives. Only read after building,
 * so any thread may use it.
 */
public class FastVector {
    private final byte[] data;
    private final int offset;
    private final int count;
    /**
     * Absolute position of the first entry byte, which start values count from: offset 10 and
     * count 3 give a 20-byte header, so entries is 10 + 4 * 5 = 30.
     */
    private final int entries;
    private int indexCount;
    private int intSize = 4;

    public FastVector(CacheResponse response, int offset) {
        this.data = response.getData();
        this.offset = offset;
        count = readInt(offset, 4);
        entries = offset + 4 * (count + 2);
    }

    /** The table's size in bytes: where the next table starts, relative to this one. */
    public int getLength() {
        // For offset 10, count 3 and start(3) = 50 this gives 20 + 50 = 70.
        return entries - offset + start(count);
    }

    public int getCount() {
        return count;
    }

    public byte[] getEntry(int i) {
        return Arrays.copyOfRange(data, entries + start(i), entries + start(i + 1));
    }

    public String getString(int i) {
        return new String(data, entries + start(i), start(i + 1) - start(i), StandardCharsets.UTF_8);
    }

    /** Sets the byte width of the indexes in a words table over a strings table of count entries. */
    public void calculateIntSize(int count) {
        indexCount = count;
        intSize = intSize(count);
    }

    /** The bytes an index into count entries takes: 1 up to 256 entries, 2 up to 65536, and so on. */
    public static int intSize(int count) {
        int size = 1;
        // Shift binds looser than subtraction, so this tests (count - 1) >> 8 * size: 256 entries
        // give 255 >> 8 = 0 and size 1, 257 give 1 and size 2, and 0 gives -1, which is not above
        // 0, so 1.
        while (size < 4 && count - 1 >> 8 * size > 0) {
            size++;
        }
        return size;
    }

    /**
     * The strings holding, for every word of the query, a word that starts with it ("asp acid"
     * finds "Aspirin (acetylsalicylic acid)"), in ascending order; empty for a query without words.
     */
    public int[] find_in_index(String query) {
        BitSet found = null;
        for (String word : words(query)) {
            BitSet hits = new BitSet(indexCount);
            // Sorted order keeps prefix matches together, so the scan stops at the first word
            // without the prefix; after each word and its 0 byte come intSize-byte indexes up to
            // the entry's end.
            for (int i = lowerBound(word); i < count; i++) {
                String entry = word(i);
                if (!entry.startsWith(word)) {
                    break;
                }
                int end = entries + start(i + 1);
                for (int p = entries + start(i) + entry.getBytes(StandardCharsets.UTF_8).length + 1; p < end; p += intSize) {
                    hits.set(readInt(p, intSize));
                }
            }
            if (found == null) {
                found = hits;
            } else {
                found.and(hits);
            }
        }
        return found == null ? new int[0] : found.stream().toArray();
    }

    /** The lower-cased words of a text, split at anything that is not a letter or digit. */
    public static String[] words(String text) {
        String[] words = text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        // A leading separator leaves an empty first element, which is dropped, so " asp, acid"
        // gives [asp, acid] and an empty text gives no words.
        return words.length > 0 && words[0].isEmpty() ? Arrays.copyOfRange(words, 1, words.length) : words;
    }

    /** The first word entry not below word. */
    private int lowerBound(String word) {
        int low = 0;
        int high = count;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (word(mid).compareTo(word) < 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    private String word(int i) {
        int from = entries + start(i);
        int end = from;
        while (data[end] != 0) {
            end++;
        }
        return new String(data, from, end - from, StandardCharsets.UTF_8);
    }

    private int start(int i) {
        return readInt(offset + 4 * (i + 1), 4);
    }

    private int readInt(int at, int size) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            value = value << 8 | data[at + i] & 0xff;
        }
        return value;
    }
}
