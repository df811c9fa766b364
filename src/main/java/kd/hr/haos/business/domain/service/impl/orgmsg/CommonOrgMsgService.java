package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Maps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * The parts of an org change message that are the same for every kind of change: the change
 * fields of the message and the common message parameters.
 */
public class CommonOrgMsgService {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private CommonOrgMsgService() {
    }

    /**
     * Sets the change fields of the message from the changed org.
     */
    public static void setMsgCommonProperty(DynamicObject msg, DynamicObject org, String operateKey) {
        msg.set("changescene", HistoryEntityUtils.getDynamicObjectFieldId(org, "changescene"));
        msg.set("changetype", HistoryEntityUtils.getDynamicObjectFieldId(org, "changetype"));
        msg.set("changeoperate", HistoryEntityUtils.getDynamicObjectFieldId(org, "changetype"));
        msg.set("changereason", HistoryEntityUtils.getDynamicObjectFieldId(org, "changereason"));
        msg.set("changedesc", org.getString("changedescription"));
        msg.set("effetdate", org.getDate("bsed"));
        msg.set("changeuser", HistoryEntityUtils.getDynamicObjectFieldId(org, "creator"));
        // Once effective, the message points at the version the change produced.
        if ("C".equals(operateKey) && org.getLong("afterbaseinfoid") != 0L) {
            msg.set("adminorg", org.getLong("afterbaseinfoid"));
        } else {
            msg.set("adminorg", org.getLong("adminorg.id"));
        }
        msg.set("adminorgbo", org.getLong("adminorg.boid"));
    }

    /**
     * The common message parameters of the changed org; the map may be extended by the caller.
     *
     * @param isEffect whether the change takes effect (operation "C")
     */
    public static Map<String, Object> setParams(DynamicObject msg, DynamicObject org, List<Long> sceneSub, boolean isEffect) {
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        params.put("aftervid", org.getString("afterbaseinfoid"));
        params.put("boid", org.getString("adminorg.boid"));
        params.put("number", org.getString("number"));
        params.put("name", org.getString("name"));
        // A Timestamp is passed as is. Any other date is sent as text in "yyyy-MM-dd HH:mm:ss".
        if (org.getDate("bsed") instanceof Timestamp) {
            params.put("bsed", org.getDate("bsed"));
        } else {
            params.put("bsed", HRDateTimeUtils.format(org.getDate("bsed"), "yyyy-MM-dd HH:mm:ss"));
        }
        // These four values are read back from msg, so setMsgCommonProperty must run on msg first,
        // or they carry whatever msg held before.
        params.put("changescene", msg.getLong("changescene"));
        params.put("changetype", msg.getLong("changetype"));
        params.put("changeoperate", msg.getLong("changeoperate"));
        params.put("changereason", msg.getLong("changereason"));
        params.put("entryid", org.getString("id"));
        params.put("billid", org.getString("billid"));
        params.put("scenesub", sceneSub);
        // For an effective change, eventid repeats the billid.
        if (isEffect) {
            params.put("eventid", org.getString("billid"));
        }
        return params;
    }
}
