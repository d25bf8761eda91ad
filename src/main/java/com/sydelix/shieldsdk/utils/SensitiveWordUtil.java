/*
 * Builds a character tree from a word list and masks matching words in text. init reads the words
 * into a fresh tree of nested HashMaps and swaps it into sensitiveWordMap only after the whole
 * stream is read, so a failed read leaves the previous tree in place. replaceSensitiveWords walks
 * the text from left to right and asks matchLength for the longest word starting at each position.
 * It then either masks that many characters or copies one character.
 */
package com.sydelix.shieldsdk.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * DFA word filter: sensitiveWordMap is a tree of character maps, and "isEnd" = "1" marks the end
 * of a word.
 */
public class SensitiveWordUtil {

    private static final String IS_END = "isEnd";

    /**
     * Each node maps a Character to its child node and also holds the isEnd flag under a String
     * key, so both kinds of entry share one map.
     */
    public static Map<Object, Object> sensitiveWordMap = new HashMap<Object, Object>();

    /**
     * Reads one word per line and replaces the tree with one built from them.
     */
    public static void init(InputStream wordsInput) throws IOException {
        Map<Object, Object> wordMap = new HashMap<Object, Object>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(wordsInput, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String word = line.trim();
                if (word.length() == 0) {
                    continue;
                }
                Map<Object, Object> node = wordMap;
                for (int i = 0; i < word.length(); i++) {
                    Character key = word.charAt(i);
                    @SuppressWarnings("unchecked")
                    Map<Object, Object> next = (Map<Object, Object>) node.get(key);
                    if (next == null) {
                        next = new HashMap<Object, Object>();
                        // A new node starts as a non-end. Because existing nodes are reused,
                        // adding "abc" after "ab" keeps the "1" on the node for b.
                        next.put(IS_END, "0");
                        node.put(key, next);
                    }
                    node = next;
                }
                node.put(IS_END, "1");
            }
        } finally {
            reader.close();
        }
        // Until init runs the map is empty, so every match length is 0 and the text comes back
        // unchanged.
        sensitiveWordMap = wordMap;
    }

    /**
     * Replaces every listed word in text, longest match first, with replaceChar once per character.
     */
    public static String replaceSensitiveWords(String text, String replaceChar) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            // Example with the words "ab" and "abc": on "xabcd", position 0 gives 0 and copies x.
            // Position 1 gives 3 and appends replaceChar three times, and then d is copied.
            int length = matchLength(text, i);
            if (length > 0) {
                for (int j = 0; j < length; j++) {
                    result.append(replaceChar);
                }
                i += length;
            } else {
                result.append(text.charAt(i));
                i++;
            }
        }
        return result.toString();
    }

    @SuppressWarnings("unchecked")
    private static int matchLength(String text, int begin) {
        Map<Object, Object> node = sensitiveWordMap;
        int matched = 0;
        for (int i = begin; i < text.length(); i++) {
            // The char is autoboxed to a Character, which matches the keys init stored. The isEnd
            // key is a String, so it never collides with a text character.
            node = (Map<Object, Object>) node.get(text.charAt(i));
            if (node == null) {
                break;
            }
            // The loop continues past a word end so the longest word wins. matched stays 0 when
            // the text holds only a prefix of a word.
            if ("1".equals(node.get(IS_END))) {
                matched = i - begin + 1;
            }
        }
        return matched;
    }
}
