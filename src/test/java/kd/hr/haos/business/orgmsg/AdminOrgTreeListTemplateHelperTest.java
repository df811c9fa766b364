/*
 * Tests the admin-org tree list helper on two paths: turning filters on type fields into one id
 * filter, and filling a grid cell from side-table rows. For the filters, rows in the group and
 * company tables are saved first. Each type filter is matched against its table, and only orgs
 * found by all of them stay in the id filter. The input list is also changed in place. For the
 * cell, a history tree looks the value up by the row's boid rather than its id, using maps passed
 * in by the caller.
 */
package kd.hr.haos.business.orgmsg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityRegistry;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.template.AdminOrgTreeListTemplateHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

class AdminOrgTreeListTemplateHelperTest {

    @BeforeEach
    void setUp() {
        // Clears the in-memory store so that rows saved by one test never reach another test's
        // lookups.
        EntityStore.clear();
    }

    /** Filters on group and company fields become one id filter of the orgs matching both; others stay. */
    @Test
    void typeFieldFiltersBecomeIntersectedIdFilter() {
        // Orgs 1 and 2 match "grow" with datastatus "1". Org 3 also has "grow" but status "0",
        // which keeps it out. Company type 8 matches orgs 2 and 3. The result {1,2} ∩ {2,3} = {2}
        // shows that rows with status "0" are left out.
        save("haos_adminorggroup", 1L, "groupvision", "grow", "1");
        save("haos_adminorggroup", 2L, "groupvision", "grow", "1");
        save("haos_adminorggroup", 3L, "groupvision", "grow", "0");
        save("haos_adminorgcompany", 2L, "companytype", 8L, "1");
        save("haos_adminorgcompany", 3L, "companytype", 8L, "1");
        QFilter other = new QFilter("number", "=", "A1");
        List<QFilter> filters = new ArrayList<>(Arrays.asList(
            new QFilter("groupvision", "=", "grow"), other, new QFilter("companytype.id", "=", 8L)));

        // The helper returns a new list that holds only the combined id filter and removes the
        // type filters from the list passed in. The caller's list must therefore be modifiable,
        // which is why it is wrapped in an ArrayList.
        List<QFilter> result = AdminOrgTreeListTemplateHelper.programmeSearchChangeFilter(filters);

        assertEquals(1, result.size());
        assertEquals(new HashSet<>(Arrays.asList(2L)), new HashSet<>((Collection<?>) result.get(0).getValue()));
        // The filter on an ordinary field stays behind in the caller's list, untouched.
        assertEquals(Arrays.asList(other), filters);

        // No department row exists, so nothing matches. Instead of an empty id list, the helper
        // returns a filter whose value is -1L.
        List<QFilter> none = AdminOrgTreeListTemplateHelper.programmeSearchChangeFilter(
            new ArrayList<>(Arrays.asList(new QFilter("departmenttype.id", "=", 8L))));
        assertEquals(-1L, none.get(0).getValue());
    }

    /** In a history tree the cell value is looked up by the row's boid. */
    @Test
    void historyTreeCellTakesValueByBoId() {
        // The group row's value is what the cell should show. It is keyed below by boid 5, not by
        // the row id 900, so finding it proves the lookup went by boid.
        DynamicObject group = new DynamicObject(EntityRegistry.get("haos_adminorggroup"));
        group.set("groupvision", "grow");
        DynamicObject rowData = new DynamicObject(EntityRegistry.get("haos_adminorgdetail"));
        rowData.set("id", 900L);
        rowData.set("boid", 5L);
        // An empty anonymous subclass is enough here, since the helper only needs the column's
        // field key.
        AbstractColumnDesc column = new AbstractColumnDesc() { };
        column.setFieldKey("groupvision");
        PackageDataEvent event = new PackageDataEvent(column, rowData);
        OrgTreeModel hisTree = new OrgTreeModel();
        hisTree.setHisTree(true);
        // The other five type maps are left empty, so the group map is the only place the value
        // can come from.
        Map<Long, DynamicObject> empty = Collections.emptyMap();

        AdminOrgTreeListTemplateHelper.packageData(event, Collections.singletonMap(5L, group), empty, empty, empty,
            empty, empty, hisTree);

        assertEquals("grow", event.getFormatValue());
    }

    /**
     * Saves one side-table row that links an org id to a field value and a data status, through
     * the same service helper the production code queries.
     */
    private static void save(String entity, long orgId, String field, Object value, String dataStatus) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("adminorg", orgId);
        row.set(field, value);
        row.set("datastatus", dataStatus);
        helper.saveOne(row);
    }
}
