/*
 * Prints a JSON object with a nested object, before and after merging in a null under that key.
 */
package org.telvono;

public class Tester {

    public static void main(String[] args) {
        JSONObject dst = new JSONObject();
        dst.put("x", new JSONObject("y", 5));
        System.out.println(dst.toString());
        dst.mergeAll(new JSONObject("x", null));
        System.out.println(dst.toString());
    }
}
