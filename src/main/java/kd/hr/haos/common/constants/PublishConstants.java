package kd.hr.haos.common.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Message center settings of the org change messages, keyed by message action id.
 * <p>
 * Action ids are 1031SO: S the stage (1 effective, 2 submitted, 3 withdrawn, 4 rejected, 5 audited),
 * O the operation (1 add, 2 parent change, 3 info change, 4 disable, 5 merge, 6 split).
 */
public class PublishConstants {

    /**
     * Action id to the business operation type of the message: the action id of the operation taking effect.
     */
    public static final Map<Long, Long> businessType;

    /**
     * Action id to the publish number the message is published under in the message center.
     */
    public static final Map<Long, String> msgPubNoMap;

    static {
        // 5 stages times 6 operations give 30 action ids.
        Map<Long, Long> types = new HashMap<>(32);
        Map<Long, String> pubNos = new HashMap<>(32);
        for (long stage = 1; stage <= 5; stage++) {
            for (long operation = 1; operation <= 6; operation++) {
                // Stage 2 and operation 3 give action id 103123.
                long actionId = 103100L + stage * 10 + operation;
                // Every stage maps to the stage-1 id of its operation: 103123 maps to 103113.
                types.put(actionId, 103110L + operation);
                // The publish number is MP followed by the action id, e.g. MP103123.
                pubNos.put(actionId, "MP" + actionId);
            }
        }
        // Unmodifiable views; ids outside the 30 computed ones return null.
        businessType = Collections.unmodifiableMap(types);
        msgPubNoMap = Collections.unmodifiableMap(pubNos);
    }

    private PublishConstants() {
    }
}
