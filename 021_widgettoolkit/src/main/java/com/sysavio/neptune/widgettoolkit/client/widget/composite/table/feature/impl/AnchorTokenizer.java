package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * A helper used to pull apart the anchor into its individual tokens and to
 * assemble a set of tokens into an anchor string.
 */
public class AnchorTokenizer {
    /** The anchor separator. */
    public static final String ANCHOR_SEPARATOR = "&";

    /** The token separator. */
    public static final String TOKEN_SEPARATOR = "=";

    /** The escaped anchor separator. */
    public static final String ESCAPED_ANCHOR_SEPARATOR = "&amp;";

    /** The escaped token separator. */
    public static final String ESCAPED_TOKEN_SEPARATOR = "&eq;";

    /**
     * Builds an anchor based on the tokens.
     * @param anchorTokens The tokens.
     * @return The anchor string.
     */
    public String buildAnchor(final Map<String, String> anchorTokens) {
        // A null map gives an empty anchor rather than null.
        if(anchorTokens == null) { return ""; }
        
        boolean first = true;
        final StringBuilder anchor = new StringBuilder();
        
        // Token order follows the map's iteration order. Entries with a null key or value are
        // skipped, and "&" goes only between kept entries, so skipped entries leave no stray
        // separators.
        for(final String key : anchorTokens.keySet()) {
            final String value = anchorTokens.get(key);
            if(key != null && value != null) {
                if(first) {
                    first = false;
                } else {
                    anchor.append(ANCHOR_SEPARATOR);
                }
                
                // Keys are escaped as well as values, so an "&" or "=" inside either cannot split
                // the token. For example, {name: "a&b"} becomes "name=a&amp;b".
                anchor.append(this.escapeValue(key));
                anchor.append(TOKEN_SEPARATOR);
                anchor.append(this.escapeValue(value));
            }
        }
        
        return anchor.toString();
    }
    
    /**
     * Parses tokens from an anchor string.
     * @param anchor The anchor string.
     * @return A set of tokens.
     */
    public Map<String, String> parseAnchor(final String anchor) {
        final Map<String, String> tokens = new HashMap<String, String>();
        if(anchor == null) { return tokens; }
        
        int start = 0, i = 0;
        // A token ends at an "&" that does not begin an escape sequence, or at the last character.
        // A trailing "&" closes the last token and adds no empty one.
        while(i < anchor.length()) {
            String token = null;
            // Both escape sequences start with "&", so this check stops "&amp;" and "&eq;" from
            // being taken as separators.
            if(this.isMatch(anchor, i, ANCHOR_SEPARATOR) && !this.isEscapeSequence(anchor, i)) {
                token = anchor.substring(start, i);
                start = i + ANCHOR_SEPARATOR.length();
                i += ANCHOR_SEPARATOR.length();
            } else if(i == anchor.length() - 1) {
                token = anchor.substring(start);
                start = i + 1;
                i += 1;
            } else {
                i += 1;
            }
            
            if(token != null) {
                // The limit of 2 splits only at the first "=". A token with no "=" is dropped, and
                // a repeated key keeps its last value. For example, "page=2&name=a&amp;b" parses
                // to {page: "2", name: "a&b"}.
                final String[] tokenParts = token.split(TOKEN_SEPARATOR, 2);
                if(tokenParts.length == 2) {
                    final String key = this.unescapeValue(tokenParts[0]);
                    final String value = this.unescapeValue(tokenParts[1]);
                    
                    if(key != null && value != null) {
                        tokens.put(key, value);
                    }
                }
            }
        }
        
        return tokens;
    }
    
    /**
     * Escapes a single key or value so it can be inserted into the anchor.
     * @param value The key or value to escape.
     * @return The escaped value.
     */
    private String escapeValue(final String value) {
        // A value that already holds "&amp;" becomes "&amp;amp;". Unescaping turns that back into
        // "&amp;", so the round trip keeps the text.
        if(value == null) { return null; }
        
        final StringBuilder result = new StringBuilder();
        int i = 0;
        while(i < value.length()) {
            if(this.isMatch(value, i, ANCHOR_SEPARATOR)) {
                result.append(ESCAPED_ANCHOR_SEPARATOR);
                i += ANCHOR_SEPARATOR.length();
            } else if(this.isMatch(value, i, TOKEN_SEPARATOR)) {
                result.append(ESCAPED_TOKEN_SEPARATOR);
                i += TOKEN_SEPARATOR.length();
            } else {
                result.append(value.charAt(i));
                i += 1;
            }
        }
        
        return result.toString();
    }
    
    /**
     * Unescapes a single key or value stored into the anchor.
     * @param value The escaped key or value.
     * @return The unescaped value.
     */
    private String unescapeValue(final String value) {
        // The scan runs left to right, so "&amp;eq;" becomes "&eq;" and not "=". This is what lets
        // escaped text survive the round trip.
        if(value == null) { return null; }
        
        final StringBuilder result = new StringBuilder();
        int i = 0;
        while(i < value.length()) {
            if(this.isMatch(value, i, ESCAPED_ANCHOR_SEPARATOR)) {
                result.append(ANCHOR_SEPARATOR);
                i += ESCAPED_ANCHOR_SEPARATOR.length();
            } else if(this.isMatch(value, i, ESCAPED_TOKEN_SEPARATOR)) {
                result.append(TOKEN_SEPARATOR);
                i += ESCAPED_TOKEN_SEPARATOR.length();
            } else {
                result.append(value.charAt(i));
                i += 1;
            }
        }
        
        return result.toString();
    }
    
    /**
     * Checks whether the string is an escape sequence.
     * In essence, the string is a special character that may conflict with 
     * the anchor that should be changed back to its original value.
     * @param value The string to check.
     * @param startIndex The index of the special character.
     * @return True if an escape sequence.
     */
    private boolean isEscapeSequence(final String value, final int startIndex) {
        return this.isMatch(value, startIndex, ESCAPED_ANCHOR_SEPARATOR)
                || this.isMatch(value, startIndex, ESCAPED_TOKEN_SEPARATOR);
    }
    
    /**
     * Checks whether the specified string matches the requested value.
     * @param value The string to check.
     * @param startIndex The index into the string of where to start looking.
     * @param match The string to match.
     * @return True if the strings match.
     */
    private boolean isMatch(final String value, final int startIndex, final String match) {
        final int length = value.length();
        final int endIndex = startIndex + match.length();
        // The length check comes first so the substring call cannot run past the end of the string
        // near its tail.
        return length >= endIndex && value.substring(startIndex, endIndex).equals(match);
    }
}
