package com.sysavio.workflow.message.util;

import java.util.ArrayList;
import java.util.List;

/**
 * List helpers.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * Splits the list into consecutive sublists of at most the given size; for
     * example 45 items in lists of 20 give lists of 20, 20 and 5. Each sublist
     * is a copy.
     */
    public static <T> List<List<T>> split(List<T> list, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("The size must be positive: " + size);
        }
        List<List<T>> result = new ArrayList<List<T>>();
        for (int i = 0; i < list.size(); i += size) {
            result.add(new ArrayList<T>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return result;
    }
}
