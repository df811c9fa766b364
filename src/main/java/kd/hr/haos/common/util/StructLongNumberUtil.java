/*
 * Reduces a list of '!'-separated structure long numbers to the topmost ones, dropping duplicates
 * and any number that lies under another number in the list.
 */
package kd.hr.haos.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 结构长编码工具
 */
public class StructLongNumberUtil {

    private StructLongNumberUtil() {
    }

    /**
     * 去掉是其他长编码下级的长编码，只保留最上层的(去重)
     */
    public static List<String> getPrefixStructLongNumber(List<String> structLongNumbers) {
        // Sorting puts each prefix before the numbers that extend it, because a string sorts
        // before any longer string that starts with it, so one pass suffices.
        List<String> sorted = structLongNumbers.stream().distinct().sorted().collect(Collectors.toList());
        List<String> result = new ArrayList<>(sorted.size());
        for (String structLongNumber : sorted) {
            // The '!' keeps siblings apart: with S1 kept, S1!S2 is dropped but S10 stays.
            boolean isSub = result.stream().anyMatch(prefix -> structLongNumber.startsWith(prefix + "!"));
            if (!isSub) {
                result.add(structLongNumber);
            }
        }
        return result;
    }
}
