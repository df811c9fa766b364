// Stand-in of the platform's code-rule service: rules registered per entity give prefix + sequence numbers; recycled numbers are handed out again first.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final class Rule {
        final String prefix;
        final boolean modifiable;
        int seq;
        final TreeSet<String> recycled = new TreeSet<>();

        Rule(String prefix, boolean modifiable) {
            this.prefix = prefix;
            this.modifiable = modifiable;
        }
    }

    private static final Map<String, Rule> RULES = new ConcurrentHashMap<>();

    /** Stubs only: registers a code rule of the entity (numbers are prefix + 4-digit sequence). */
    public static void register(String entityNumber, String prefix, boolean modifiable) {
        RULES.put(entityNumber, new Rule(prefix, modifiable));
    }

    /** Stubs only: removes every rule. */
    public static void clear() {
        RULES.clear();
    }

    /** Stubs only: the recycled numbers of the entity's rule, sorted. */
    public static List<String> getRecycledNumbers(String entityNumber) {
        Rule rule = RULES.get(entityNumber);
        return rule == null ? new ArrayList<>() : new ArrayList<>(rule.recycled);
    }

    public static boolean isExist(String entityNumber, DynamicObject dataObject, String orgId) {
        return RULES.containsKey(entityNumber);
    }

    public static boolean isModifiable(String entityNumber, DynamicObject dataObject, String orgId) {
        Rule rule = RULES.get(entityNumber);
        return rule != null && rule.modifiable;
    }

    /** Null when the entity has no rule. */
    public static synchronized String[] getBatchNumber(String entityNumber, DynamicObject dataObject, String orgId,
                                                       int size) {
        Rule rule = RULES.get(entityNumber);
        if (rule == null) {
            return null;
        }
        String[] numbers = new String[size];
        for (int i = 0; i < size; i++) {
            String recycled = rule.recycled.pollFirst();
            numbers[i] = recycled != null ? recycled : rule.prefix + String.format("%04d", ++rule.seq);
        }
        return numbers;
    }

    public static synchronized boolean recycleBatchNumber(String entityNumber, DynamicObject[] dataObjects, String orgId,
                                                          String[] numbers) {
        Rule rule = RULES.get(entityNumber);
        if (rule == null || numbers == null) {
            return false;
        }
        for (String number : numbers) {
            rule.recycled.add(number);
        }
        return true;
    }
}
