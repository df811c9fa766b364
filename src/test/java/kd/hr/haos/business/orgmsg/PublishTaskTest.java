/*
 * Tests the scheduled task that syncs stored change messages with the message center. Three
 * messages are saved with send states "1", "2" and "0". A fake getMsgCenterListInfo answers with
 * subscriber receive statuses for the message numbers it is asked about, except N3. The task
 * copies the receive status into the matching entry and marks a failed message as sent once the
 * center knows it. A message the center does not return keeps its state. The fake also records
 * which numbers were asked, and in what order.
 */
package kd.hr.haos.business.orgmsg;

import kd.bos.servicehelper.DispatchServiceHelper;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.hr.haos.business.task.PublishTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class PublishTaskTest {

    /**
     * Bound to the message entity and shared by the test and the msg builder.
     */
    private final HRBaseServiceHelper msgHelper = new HRBaseServiceHelper("haos_changemsg");

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        DispatchServiceHelper.clear();
        RequestContext.set(new RequestContext(7L, 1L));
    }

    /** The schedule task takes receive states and send states from the message center. */
    @Test
    void syncsReceiveAndSendStates() {
        DynamicObject sent = msg(11L, "N1", "1");
        // The sent message has one subscriber entry (501) with receive status "C", which the
        // center's answer should turn into "B".
        sent.getDynamicObjectCollection("entryentity").addNew().set("subscribebd", 501L);
        sent.getDynamicObjectCollection("entryentity").get(0).set("recstatus", "C");
        msgHelper.saveOne(sent);
        msgHelper.saveOne(msg(12L, "N2", "2"));
        msgHelper.saveOne(msg(13L, "N3", "0"));

        List<Object> asked = new ArrayList<>();
        // The fake receives a list of maps keyed by msgNumber and answers with one subscriber
        // status per known number. Every number is recorded in asked, including N3, which gets no
        // answer.
        DispatchServiceHelper.register("hrcs", "IHRCSMsgService", "getMsgCenterListInfo", args -> {
            List<Map<String, Object>> answer = new ArrayList<>();
            for (Object p : (List<?>) args[0]) {
                String no = (String) ((Map<?, ?>) p).get("msgNumber");
                asked.add(no);
                if ("N3".equals(no)) {
                    continue; // unknown to the center
                }
                Map<String, Object> sub = new HashMap<>();
                sub.put("subscribeBD", 501L);
                sub.put("recStatus", "B");
                Map<String, Object> data = new HashMap<>();
                data.put("msgNumber", no);
                data.put("dataList", Collections.singletonList(sub));
                answer.add(data);
            }
            return answer;
        });

        // Runs the task with an empty parameter map, in the current request context.
        new PublishTask().execute(RequestContext.get(), new HashMap<>());

        // The entry is matched by its subscriber 501, and its status moves from "C" to "B".
        assertEquals("B", EntityStore.loadOne("haos_changemsg", 11L)
            .getDynamicObjectCollection("entryentity").get(0).getString("recstatus"));
        // The center returned N2, so its failed state "2" becomes "1".
        assertEquals("1", EntityStore.loadOne("haos_changemsg", 12L).getString("sendstate"));
        assertEquals("0", EntityStore.loadOne("haos_changemsg", 13L).getString("sendstate"));
        // All three messages are queried, whatever their send state, in the order N1, N2, N3.
        assertEquals(Arrays.asList("N1", "N2", "N3"), asked);
    }

    /**
     * Builds a change message with action 103113 and the given id, number and send state. Callers
     * save it themselves.
     */
    private DynamicObject msg(long id, String number, String sendState) {
        DynamicObject msg = msgHelper.generateEmptyDynamicObject();
        msg.set("id", id);
        msg.set("number", number);
        msg.set("action", 103113L);
        msg.set("sendstate", sendState);
        return msg;
    }
}
