/*
 * Decodes one drug entry of the interactions data file from its bytes with DataInputStream. open
 * and readInts are package-visible because InxSearch reads its group entries, which share the
 * string-then-int-list layout, with them.
 */
package com.ralnotor.troposphere.utils.proto;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A drug entry of the interactions data file: its name (modified UTF-8, as DataInput reads it)
 * and the positions of its interaction groups in the group vector (an int count, then the ints).
 * The id is the entry's position in the drug vector, set by whoever decoded it.
 */
public class Drug {
    private final String name;
    private final int[] groups;
    /**
     * Stays 0 until setId is called, since parseFrom does not set it.
     */
    private int id;

    private Drug(String name, int[] groups) {
        this.name = name;
        this.groups = groups;
    }

    /** Decodes one entry; throws IOException (EOFException) when it is cut short. */
    public static Drug parseFrom(byte[] entry) throws IOException {
        DataInputStream in = open(entry);
        // readUTF reads a two-byte length and then that many bytes; any bytes after the int list
        // are ignored.
        return new Drug(in.readUTF(), readInts(in));
    }

    static DataInputStream open(byte[] entry) {
        return new DataInputStream(new ByteArrayInputStream(entry));
    }

    /** An int count followed by that many ints. */
    static int[] readInts(DataInputStream in) throws IOException {
        // The count and each int are four-byte big-endian; a negative count makes the array
        // creation throw NegativeArraySizeException.
        int[] ints = new int[in.readInt()];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = in.readInt();
        }
        return ints;
    }

    public String getName() {
        return name;
    }

    public int[] getGroups() {
        // Returns the array itself, so changes a caller makes show up in this drug.
        return groups;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
