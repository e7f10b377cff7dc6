package com.jalnoza.android.engage.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for null-tolerant list checks and for mapping lists, maps and arrays.
 */
public final class CollectionUtils {

    /**
     * A null list counts as empty, the same as a list with no elements.
     */
    public static boolean isEmpty(List<?> l) {
        return l == null || l.size() < 1;
    }

    public interface Function<L, R> {
        L operate(R r);
    }

    /**
     * Keys are kept as they are and only the values are transformed, into a new HashMap.
     */
    public static <K, L, R> HashMap<K, L> map(Map<K, R> m,
            Function<L, R> fun) {
        HashMap<K, L> retMap = new HashMap<K, L>();
        for (Map.Entry<K, R> e : m.entrySet()) {
            retMap.put(e.getKey(), fun.operate(e.getValue()));
        }
        return retMap;
    }

    public static <L, R> ArrayList<L> map(List<R> l, Function<L, R> fun) {
        ArrayList<L> retList = new ArrayList<L>();
        for (R e : l) {
            retList.add(fun.operate(e));
        }
        return retList;
    }

    public static int[] test() {
        return new int[]{1};
    }

    /**
     * The result array's runtime component type is the nearest class that all the mapped values
     * share, so fun may return another type than the source's; with no value to go by, it is the
     * source array's component type.
     */
    public static <L, R> L[] map(R[] arr, Function<L, R> fun) {
        Object[] values = new Object[arr.length];
        Class<?> type = null;
        int i = 0;
        for (R e : arr) {
            Object value = values[i++] = fun.operate(e);
            if (value != null) {
                type = type == null ? value.getClass() : type;
                while (!type.isInstance(value)) {
                    type = type.getSuperclass();
                }
            }
        }
        Object[] retArr = (Object[]) Array.newInstance(type == null ? arr.getClass().getComponentType() : type, arr.length);
        System.arraycopy(values, 0, retArr, 0, arr.length);
        //noinspection unchecked
        return (L[]) retArr;
    }

}
