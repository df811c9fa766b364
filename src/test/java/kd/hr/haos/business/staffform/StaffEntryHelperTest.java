/*
 * Drives the staff entry helper on an in-memory form. It turns use-org and duty-org detail objects
 * into entry parameters and fills the use-org grid from them. It then checks tab selection, the
 * maximum over dimension sub-entries, and removal of entries by key prefix. The save helper
 * defined here is also imported by the other form tests to seed their data.
 */
package kd.hr.haos.business.staffform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.entity.datamodel.MemoryFormDataModel;
import kd.bos.form.MemoryFormView;
import kd.bos.form.container.Tab;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.haos.business.service.staff.bean.UseOrgEntryParamBO;
import kd.hr.haos.business.service.staff.service.StaffEntryHelper;

class StaffEntryHelperTest {

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        RequestContext.set(new RequestContext(1L, 1L));
        // HQ is stored as the parent of Sales, which is why the row's parent long name is expected
        // to be HQ_Sales.
        save("haos_adminorgdetail", "id", 99L, "boid", 99L, "name", "HQ", "enable", "1", "iscurrentversion", "1");
        save("haos_adminorgdetail", "id", 100L, "boid", 100L, "name", "Sales", "parentorg", 99L, "enable", "1",
                "iscurrentversion", "1");
        // The stored direct headcount of 4 for org 100 is expected to appear in bdirectnum.
        save("haos_stafforgempcount", "id", 31L, "useorgbo", 100L, "count", 4);
    }

    /**
     * Creates a new entity object, sets each key/value pair of kv in order, saves it and returns
     * it. kv must alternate String keys and values; an odd length throws on the last index.
     */
    static DynamicObject save(String entity, Object... kv) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            dy.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{dy});
        return dy;
    }

    @Test
    void useOrgRowsFillTheGridAndDimensionsPickTabAndMaximum() {
        DynamicObject staff = BusinessDataServiceHelper.newDynamicObject("haos_staff");
        staff.set("org", 99L);
        staff.set("staffcycle", 1020L);
        staff.set("modifytime", new Date());
        MemoryFormDataModel model = new MemoryFormDataModel(staff);
        MemoryFormView view = new MemoryFormView("haos_staff");
        DynamicObject useOrgDetail = BusinessDataServiceHelper.newDynamicObject("haos_useorgdetail");
        useOrgDetail.set("id", 11L);
        // The use org is set as the loaded org object, whereas the duty org below is set as the
        // bare id 100.
        useOrgDetail.set("useorg", BusinessDataServiceHelper.loadSingle(100L, "haos_adminorgdetail"));
        useOrgDetail.set("yearstaff", 5);
        useOrgDetail.set("controlstrategy", "1");
        DynamicObject dutyOrgDetail = BusinessDataServiceHelper.newDynamicObject("haos_dutyorgdetail");
        dutyOrgDetail.set("dutyorg", 100L);
        dutyOrgDetail.set("staffcount", 8);

        // Parameters are built first and rows are created from them. The grid stays empty until
        // batchCreateNewEntryRow runs.
        List<UseOrgEntryParamBO> params = StaffEntryHelper.buildUseOrgEntryParamBO(model,
                new DynamicObject[]{useOrgDetail}, new DynamicObject[]{dutyOrgDetail});
        StaffEntryHelper.batchCreateNewEntryRow(model, view, params);

        DynamicObject row = model.getEntryEntity("bentryentity").get(0);
        assertEquals(100L, row.getLong("buseorg"));
        assertEquals(5, row.getInt("byearstaff"));
        // The duty count of 8 for the same org fills the column that includes subordinates.
        assertEquals(8, row.getInt("byearstaffnumwithsub"));
        assertEquals(4, row.getInt("bdirectnum"));
        assertEquals("HQ_Sales", row.getString("bparentlongname"));
        // The view is expected to be told that only the bentryentity entry was updated.
        assertEquals(Collections.singletonList("bentryentity"), view.getUpdatedKeys());

        Tab tab = new Tab();
        // With staff cycle 1020 in the set, the job tab is expected to become the active tab.
        StaffEntryHelper.setActiveTab(tab, Collections.singleton(1020L));
        assertEquals("tabpage_job", tab.getCurrentTab());

        row.getDynamicObjectCollection("centryentity").addNew().set("cyearstaff", 2);
        row.getDynamicObjectCollection("centryentity").addNew().set("cyearstaff", 3);
        row.getDynamicObjectCollection("dentryentity").addNew().set("dyearstaff", 4);
        // The c entries hold 2 and 3 and the d entry holds 4, and the expected result for
        // dimension 1020 is 5.
        assertEquals(5, StaffEntryHelper.getDimMaxValue(row, 1020L, ""));

        model.getEntryEntity("centryentity").addNew();
        // Deleting by the prefix c clears the centryentity row added just above.
        StaffEntryHelper.deleteEntryDataByPrefix(model, Collections.singletonList("c"));
        assertEquals(0, model.getEntryEntity("centryentity").size());
    }
}
