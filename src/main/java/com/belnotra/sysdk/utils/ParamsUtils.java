/*
 * Builds a request signature from a parameter map. getSign passes the map to spliceParams, which
 * first deletes entries whose values are null or empty. It then joins the remaining entries as
 * key=value pairs with & in the map's iteration order and appends SdkConstants.CLIENT_KEY with no
 * separator, and getSign hashes that text with MD5Util.md5. Because removal goes through the entry
 * iterator, the caller's map loses those entries too.
 */
package com.belnotra.sysdk.utils;

import com.belnotra.sysdk.common.java.SdkConstants;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ParamsUtils {
    private static final String KEY = "ParamsUtils";

    /**
     * 拼接参数
     */
    public static String spliceParams(Map<String, String> map) {
        removeNullValue(map);
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        StringBuilder stringBuilder = new StringBuilder();
        while (iterator.hasNext()) {
            // Appending a Map.Entry uses its toString, which for the standard map types gives
            // key=value, for example a=1.
            stringBuilder.append(iterator.next());
            stringBuilder.append("&");
        }
        String s = stringBuilder.toString();
        // Drops the trailing &. At least one entry must remain after removal, because an empty
        // string gives substring(0, -1), which throws.
        String params = s.substring(0, s.length() - 1);
        String original = params + SdkConstants.CLIENT_KEY;
        Logger.i(KEY, "original:" + params);
        return original;
    }

    /**
     * 获取sign
     */
    public static String getSign(LinkedHashMap<String, String> map) {
        String original = spliceParams(map);
        String md5 = MD5Util.md5(original);
        Logger.i(KEY, "md5:" + md5);
        return md5;
    }

    /**
     * 移除值为null或为空的项
     */
    private static void removeNullValue(Map map) {
        Iterator<Map.Entry<Object, Object>> iterator = map.entrySet().iterator();
        /** 这里只对字符串、集合、Map、数组以及null值做了处理。*/
        while (iterator.hasNext()) {
            Object value = iterator.next().getValue();
            remove(value, iterator);
        }
    }

    public static boolean isEmpty(Object cs) {
        return cs == null || cs.toString().length() == 0;
    }

    /**
     * Deletes the current entry through the iterator, which avoids a
     * ConcurrentModificationException. Empty strings, collections, maps and arrays count as empty,
     * and so does null.
     */
    private static void remove(Object value, Iterator<Map.Entry<Object, Object>> iterator) {
        if (value instanceof String) {
            if (isEmpty(value)) {
                iterator.remove();
            }
        } else if (value instanceof Collection) {
            Collection temp = (Collection) value;
            //集合
            if (temp.isEmpty()) {
                iterator.remove();
            }
        } else if (value instanceof Map) {
            //map
            Map temp = (Map) value;
            if (temp.isEmpty()) {
                iterator.remove();
            }
        } else if (value instanceof Object[]) {
            //数组
            Object[] temp = (Object[]) value;
            if (temp.length <= 0) {
                iterator.remove();
            }
        } else {
            //其他对象 对象为null 应该是移除。
            if (value == null) {
                iterator.remove();
            }
        }
    }
}
