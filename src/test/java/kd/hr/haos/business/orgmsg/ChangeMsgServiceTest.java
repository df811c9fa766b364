/*
 * Drives the org change message services from building a message to saving, publishing and
 * retrying it, against fake dispatch and producer services. A message row is saved in the store
 * first. Publishing runs asynchronously, so the tests poll the store until the send state or send
 * time shows up. Fakes registered in DispatchServiceHelper and HRProducerServiceHelper supply the
 * subscriptions and the duplicate check, and decide whether a publish fails. The tests then check
 * the action id, the target org, the Base64 JSON parameters and the retry state. The merge and add
 * tests wait for their publishes to finish, so that a later test's store clearing does not race
 * them.
 */
package kd.hr.haos.business.orgmsg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgAddMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgChangeMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgDisableMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgMergeOrSplitMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgParentChangeMsgService;
import kd.hr.haos.business.servicehelper.OrgChangeMsgServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class ChangeMsgServiceTest {

    @BeforeEach
    void setUp() {
        // Every static fake is reset before each test, and the request context is replaced,
        // because the services read the current context and the registered fakes.
        EntityStore.clear();
        H2Databases.reset();
        DispatchServiceHelper.clear();
        HRProducerServiceHelper.clear();
        DispatchServiceHelper.clear();
        RequestContext.set(new RequestContext(7L, 1L));
    }

    /** An org change whose company changed: message saved, publish fails then is retried; other domains told. */
    @Test
    void buildsSavesPublishesAndRetries() throws Exception {
        // Org 1001 (boid 100) and company 2001 (boid 200) must be in the store. The service looks
        // them up by id, and the company-change sync only accepts a company with a current
        // version.
        HRBaseServiceHelper detail = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject org = detail.generateEmptyDynamicObject();
        org.set("id", 1001L);
        org.set("boid", 100L);
        detail.saveOne(org);
        DynamicObject company = detail.generateEmptyDynamicObject();
        company.set("id", 2001L);
        company.set("boid", 200L);
        company.set("iscurrentversion", "1");
        detail.saveOne(company);

        DynamicObject row = detail.generateEmptyDynamicObject();
        row.set("id", 1001L);
        row.set("name", "Sales");
        row.set("number", "S01");
        row.set("bsed", HRDateTimeUtils.parseDate("2026-01-01"));
        // Company change type "2" marks this row as a company change. That makes the service also
        // notify the other domains, which the log count below checks.
        row.set("companychangetype", "2");
        row.set("adminorgboid", 100L);
        row.set("belongcompany", DynamicObject.reference("haos_adminorgdetail", 2001L));
        row.set("adminorg", DynamicObject.reference("haos_adminorgdetail", 1001L));

        // The subscription the center reports: its businessTypeId 501 later shows up as the
        // subscriber on the message entry.
        Map<String, Object> consumer = new HashMap<>();
        consumer.put("consumerCloudId", "hr");
        consumer.put("consumerAppId", "hspm");
        consumer.put("businessTypeId", "501");
        DispatchServiceHelper.register("hrcs", "IHRCSMsgService", "getSimplePubAndSubInfo",
            args -> Collections.singletonMap("subInfoList", Collections.singletonList(consumer)));
        DispatchServiceHelper.register("hrcs", "IHRCSMsgService", "validateMsgIsDuplicate", args -> Boolean.FALSE);
        // Every publish throws for now, so the first send fails and the message is stored with
        // send state "2".
        HRProducerServiceHelper.register(info -> {
            throw new KDBizException("center down");
        });
        // The lock and the group number "G1" go to the constructor. The group number comes back as
        // groupNumber in the published payload.
        new OrgChangeMsgService(new ReentrantLock(), "G1").handleChangeMsg(Collections.singletonList(row), null, "C");

        // The send happens asynchronously, so the test polls for the failed state instead of
        // reading the store straight away.
        DynamicObject msg = waitForSendState("2");
        assertEquals(103113L, msg.getLong("action"));
        assertEquals(1001L, msg.getLong("adminorg"));
        // Exactly one publish attempt was made and recorded, even though it threw.
        assertEquals(1, HRProducerServiceHelper.getPublished().size());
        Map<String, Object> sent = HRProducerServiceHelper.getPublished().get(0);
        // The publish number is "MP" followed by the action id: 103113 gives "MP103113".
        assertEquals("MP103113", sent.get("msgPubNo"));
        assertEquals("G1", sent.get("groupNumber"));

        // the other domains are told of the company change (one log row per service)
        assertEquals(3, EntityStore.find("haos_synorgchangelog").size());

        // With no handler registered, the next publish goes through, so the retry below should
        // succeed.
        HRProducerServiceHelper.register(null);
        new OrgChangeMsgService().retrySendMsgs(OrgChangeMsgServiceHelper.queryRetryMsgsById(
            Collections.singletonList(msg.getLong("id"))));
        DynamicObject retried = EntityStore.loadOne("haos_changemsg", msg.getLong("id"));
        assertEquals("1", retried.getString("sendstate"));
        // A successful retry still adds one to retrytimes, and the subscriber entry is filled from
        // the subscription info.
        assertEquals(1, retried.getInt("retrytimes"));
        assertEquals(501L, retried.getDynamicObjectCollection("entryentity").get(0).getLong("subscribebd.id"));

        // the center fails again and so does its duplicate check: the failure is still saved
        HRProducerServiceHelper.register(info -> {
            throw new KDBizException("center down");
        });
        DispatchServiceHelper.register("hrcs", "IHRCSMsgService", "validateMsgIsDuplicate", args -> {
            throw new KDBizException("center down");
        });
        new OrgChangeMsgService().retrySendMsgs(OrgChangeMsgServiceHelper.queryRetryMsgsById(
            Collections.singletonList(msg.getLong("id"))));
        assertEquals("2", EntityStore.loadOne("haos_changemsg", msg.getLong("id")).getString("sendstate"));
    }

    /** A merge: one message per org of the group, sharing one batch, titled with both sides. */
    @Test
    void mergeSendsOneMessagePerOrgOfTheGroup() throws InterruptedException {
        // Org A (1001, boid 100) and org C (3001, boid 300) exist. The target map below, keyed by
        // boid 300, renames the merge target to "Center".
        HRBaseServiceHelper detail = new HRBaseServiceHelper("haos_adminorgdetail");
        for (Object[] o : new Object[][]{{1001L, 100L, "A"}, {3001L, 300L, "C"}}) {
            DynamicObject org = detail.generateEmptyDynamicObject();
            org.set("id", o[0]);
            org.set("boid", o[1]);
            org.set("name", o[2]);
            detail.saveOne(org);
        }
        DynamicObject target = detail.generateEmptyDynamicObject();
        target.set("id", 3001L);
        target.set("name", "Center");
        List<DynamicObject> rows = new ArrayList<>();
        // Two rows share the merge result boid 300. The first row names org 100 as a merged-away
        // org, and the second row has beforemergeorgid 0.
        for (long[] r : new long[][]{{1001L, 100L}, {3001L, 0L}}) {
            DynamicObject row = detail.generateEmptyDynamicObject();
            row.set("adminorg", DynamicObject.reference("haos_adminorgdetail", r[0]));
            row.set("changetype", DynamicObject.reference("haos_changetype", 5L));
            row.set("aftermergeorgid", 300L);
            row.set("beforemergeorgid", r[1]);
            row.set("bsed", new Date());
            rows.add(row);
        }

        // A message title holding 【Center】 and not 【C】 shows that the target name comes from the
        // map passed here, not from the stored org.
        new OrgMergeOrSplitMsgService(Collections.singletonMap(300L, target), new HashMap<>(), true)
            .handleChangeMsg(rows, null, "submit");

        List<DynamicObject> msgs = EntityStore.find("haos_changemsg");
        assertEquals(2, msgs.size());
        Set<Object> batches = new HashSet<>();
        for (DynamicObject msg : msgs) {
            assertEquals(103125L, msg.getLong("action"));
            assertTrue(msg.getString("msgtitle").contains("【A】") && msg.getString("msgtitle").contains("【Center】"));
            // msgparams is saved as Base64 of UTF-8 JSON, so it is decoded before its fields are
            // read.
            JSONObject params = JSON.parseObject(new String(Base64.getDecoder().decode(msg.getString("msgparams")),
                StandardCharsets.UTF_8));
            batches.add(params.get("batchno"));
            // Each message lists one merged-away org, even though two rows were handled.
            assertEquals(1, params.getJSONArray("beforemergeorg").size());
        }
        // All messages from one merge share a single batchno, so the set of batch numbers holds
        // one value.
        assertEquals(1, batches.size());
        // let the asynchronous publish finish before the store is cleared for the next test
        for (int i = 0; i < 200 && EntityStore.find("haos_changemsg", new QFilter("lastsendtime", "is not null", null)).size() < 2; i++) {
            Thread.sleep(20);
        }
    }

    /** Add (submit), disable (auditing) and parent change (effective): each service's action, target and params. */
    @Test
    void addDisableAndParentChangeBuildTheirMessages() throws InterruptedException {
        HRBaseServiceHelper detail = new HRBaseServiceHelper("haos_adminorgdetail");
        // the added org's parent (boid 500) is added in the same batch under the existing org 400
        DynamicObject newParent = detail.generateEmptyDynamicObject();
        // The added org's parent is in the same batch, not in the store. This unsaved row, keyed
        // by its boid 500, says that its own parent is org 4001.
        newParent.set("parentorg", DynamicObject.reference("haos_adminorgdetail", 4001L));
        DynamicObject existing = detail.generateEmptyDynamicObject();
        existing.set("id", 4001L);
        existing.set("boid", 400L);
        // Org 4001 has boid 400. The add message's adminorgbo resolves to it through the in-batch
        // parent.
        detail.saveOne(existing);
        DynamicObject parent = detail.generateEmptyDynamicObject();
        parent.set("id", 5001L);
        parent.set("boid", 500L);
        detail.saveOne(parent);
        DynamicObject org = detail.generateEmptyDynamicObject();
        org.set("id", 1001L);
        org.set("boid", 100L);
        detail.saveOne(org);

        DynamicObject row = detail.generateEmptyDynamicObject();
        row.set("id", 1001L);
        row.set("name", "A");
        row.set("bsed", new Date());
        // The parent change message targets afterbaseinfoid 1002 rather than the row id 1001.
        row.set("afterbaseinfoid", 1002L);
        row.set("adminorg", DynamicObject.reference("haos_adminorgdetail", 1001L));
        row.set("parentorg", DynamicObject.reference("haos_adminorgdetail", 5001L));
        List<DynamicObject> rows = Collections.singletonList(row);

        // All three services handle the same row, each at its own stage: submit, auditing and "C".
        new OrgAddMsgService(Collections.singletonMap(500L, newParent), new ReentrantLock(), "G")
            .handleChangeMsg(rows, null, "submit");
        new OrgDisableMsgService().handleChangeMsg(rows, null, "auditing");
        new OrgParentChangeMsgService().handleChangeMsg(rows, null, "C");

        // Each service uses a different action, so keying by action tells the three messages
        // apart. A clash would shrink the map below three.
        Map<Long, DynamicObject> byAction = new HashMap<>();
        for (DynamicObject msg : EntityStore.find("haos_changemsg")) {
            byAction.put(msg.getLong("action"), msg);
        }
        assertEquals(3, byAction.size());
        // Add (103121): adminorgbo 400 comes from parent boid 500 → in-batch row → parent 4001 →
        // boid 400, while adminorg stays the row's id 1001.
        assertEquals(400L, byAction.get(103121L).getLong("adminorgbo"));
        assertEquals(1001L, byAction.get(103121L).getLong("adminorg"));
        JSONObject disable = JSON.parseObject(new String(Base64.getDecoder().decode(
            byAction.get(103154L).getString("msgparams")), StandardCharsets.UTF_8));
        // Disable (103154): aftervid holds the row id as a string, and adminorgbo 100 is the
        // stored boid of org 1001.
        assertEquals("1001", disable.getString("aftervid"));
        assertEquals(100L, byAction.get(103154L).getLong("adminorgbo"));
        assertEquals(1002L, byAction.get(103112L).getLong("adminorg"));
        assertTrue(byAction.get(103112L).getString("msgtitle").contains("A"));
        // Waits at most 4 s for all three messages to get a send time before the next test clears
        // the store.
        for (int i = 0; i < 200 && EntityStore.find("haos_changemsg", new QFilter("lastsendtime", "is not null", null)).size() < 3; i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Polls the store up to 200 times with 20 ms pauses (about 4 s) and returns the first message
     * in the given state. If none appears, it fails with an AssertionError.
     */
    private static DynamicObject waitForSendState(String state) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            List<DynamicObject> msgs = EntityStore.find("haos_changemsg", new QFilter("sendstate", "=", state));
            if (!msgs.isEmpty()) {
                return msgs.get(0);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no message in send state " + state);
    }
}
