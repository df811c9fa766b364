/*
 * Covers importing staff entry sheets. A strategy wrapped in an import context looks up imported
 * org and labor relation type references by number and replaces them with ids. Rows it cannot
 * resolve are logged and dropped. Each test first builds a form view holding one staff plan, one
 * use-org row and two combo properties. Import rows are ImportEntryData objects whose JSON carries
 * the row number and each *_import field. The lookup helper is also called directly to check how
 * duplicate labor relation type names are handled.
 */
package kd.hr.haos.business.staffform;

import kd.bos.servicehelper.DispatchServiceHelper;
import static kd.hr.haos.business.staffform.StaffEntryHelperTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.H2Databases;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.MemoryFormDataModel;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.MemoryFormView;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.service.staff.helper.StaffEntryImportContext;
import kd.hr.haos.business.service.staff.helper.MultiEntryImportStrategy;
import kd.hr.haos.business.service.staff.helper.StaffEntryImportHelper;
import kd.hr.haos.business.service.staff.helper.UseOrgEntryImportStrategy;

class StaffEntryImportTest {

    /**
     * Rebuilt in setUp for each test, with the staff model attached.
     */
    private MemoryFormView view;

    /**
     * Builds a combo property from valueAndText read in pairs, value then display text; an odd
     * count throws on the last index.
     */
    private static ComboProp combo(String name, String... valueAndText) {
        ComboProp prop = new ComboProp(name, "combo", null);
        for (int i = 0; i < valueAndText.length; i += 2) {
            prop.getComboItems().add(new ValueMapItem(null, valueAndText[i], new LocaleString(valueAndText[i + 1])));
        }
        return prop;
    }

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        RequestContext.set(new RequestContext(1L, 1L));
        // The org that the number ORG01 resolves to. Its id and boid are both 100, so the resolved
        // id checked below is 100.
        save("haos_adminorgdetail", "id", 100L, "boid", 100L, "number", "ORG01", "name", "Sales", "enable", "1");
        DynamicObject staff = BusinessDataServiceHelper.newDynamicObject("haos_staff");
        staff.set("id", 1L);
        staff.set("org", 10L);
        staff.set("staffcycle", 1020L);
        // The plan starts with one use-org row, for org 100.
        DynamicObject useOrgRow = staff.getDynamicObjectCollection("bentryentity").addNew();
        useOrgRow.set("buseorg", BusinessDataServiceHelper.loadSingle(100L, "haos_adminorgdetail"));
        MemoryFormDataModel model = new MemoryFormDataModel(staff);
        // Registers the items 1/Flag and 2/Block, and 1/Up, as the values the two control combos
        // accept.
        model.putProperty("staffcontrolstrategy", combo("staffcontrolstrategy", "1", "Flag", "2", "Block"));
        model.putProperty("staffelasticcontrol", combo("staffelasticcontrol", "1", "Up"));
        view = new MemoryFormView("haos_staff");
        view.setModel(model);
    }

    /**
     * Builds one import row. rowNum keys the logger's messages, the org reference asks to match by
     * number, and the column mapping ties the value 5 to the yearstaff field.
     */
    private static ImportEntryData row(int rowNum, String orgNumber) {
        JSONObject data = new JSONObject();
        data.put("rowNum", rowNum);
        JSONObject org = new JSONObject();
        org.put("importprop", "number");
        org.put("number", orgNumber);
        data.put("buseorg_import", org);
        data.put("byearstaff_import", 5);
        ImportEntryData entryData = new ImportEntryData(data);
        entryData.getEntryEntityMapping().getCols().put("byearstaff_import", "yearstaff");
        return entryData;
    }

    @Test
    void unknownOrgRowIsLoggedAndRemovedAndKnownOrgBecomesItsId() {
        // The list must be mutable because the strategy removes failed rows from it in place.
        List<ImportEntryData> rows = new ArrayList<>(Arrays.asList(row(1, "ORG01"), row(2, "BAD")));
        Map<String, List<ImportEntryData>> source = new HashMap<>();
        source.put("bentryentity", rows);
        BeforeImportEntryEventArgs event = new BeforeImportEntryEventArgs();
        ImportLogger logger = new ImportLogger();
        // The logger is registered under the same entry key as the source rows, so failures are
        // recorded against bentryentity.
        event.getEntryDataMap().put("bentryentity", Collections.singletonList(logger));

        new StaffEntryImportContext(new UseOrgEntryImportStrategy(source, view, event)).handler();

        // Row 2, with the unknown number BAD, is removed and counted once as failed under its
        // rowNum 2. Row 1's org reference gains id 100.
        assertEquals(1, rows.size());
        assertEquals(100L, rows.get(0).getData().getJSONObject("buseorg_import").getLongValue("id"));
        assertEquals(1, logger.getFailed());
        assertTrue(logger.getMessages().containsKey(2));
    }

    @Test
    void laborRelTypeLookupDropsAmbiguousNames() {
        // Two enabled types share the name Regular but have different numbers.
        save("hbss_laborreltype", "id", 31L, "number", "L1", "name", "Regular", "enable", "1");
        save("hbss_laborreltype", "id", 32L, "number", "L2", "name", "Regular", "enable", "1");
        Map<String, List<ImportEntryData>> source = Collections.singletonMap("eentryentity", new ArrayList<>());

        // maps[0] is looked up by e plus the number and maps[1] by e plus the name.
        Map<String, Map<String, Object>>[] maps = new StaffEntryImportHelper(source, view.getModel())
                .buildMultiVsPropValueMap(Collections.singletonList(10L), Collections.singletonList(100L));

        // Number L2 resolves to id 32. The name Regular matches two types, so no entry is kept for
        // it.
        assertEquals(32L, maps[0].get("eL2").get("id"));
        assertNull(maps[1].get("eRegular"));
    }

    @Test
    void laborRelTypeSheetChecksTheCodeAndTurnsItIntoTheId() {
        save("hbss_laborreltype", "id", 31L, "number", "L1", "name", "Regular", "enable", "1");
        // Dispatch stubs are cleared, and the position and job services are registered to return
        // empty results, so the multi-entry strategy runs without those services.
        DispatchServiceHelper.clear();
        DispatchServiceHelper.register("hbpm", "IPositionService", "queryPositionByOrgIds",
                args -> Collections.singletonMap("data", new ArrayList<>()));
        DispatchServiceHelper.register("hbjm", "IHBJMService", "getJobInfoByOrgIds", args -> new DynamicObject[0]);
        DispatchServiceHelper.register("hbjm", "IHBJMService", "getAllJobInfo", args -> new DynamicObject[0]);
        // L1 exists with id 31; L9 does not.
        List<ImportEntryData> rows = new ArrayList<>(Arrays.asList(laborRow(1, "L1"), laborRow(2, "L9")));
        BeforeImportEntryEventArgs event = new BeforeImportEntryEventArgs();
        ImportLogger logger = new ImportLogger();
        event.getEntryDataMap().put("eentryentity", Collections.singletonList(logger));

        new StaffEntryImportContext(new MultiEntryImportStrategy(Collections.singletonMap("eentryentity", rows), view, event)).handler();

        // Only the L1 row remains, and its reference now carries id 31; row 2 with L9 is logged.
        assertEquals(1, rows.size());
        assertEquals(31L, rows.get(0).getData().getJSONObject("elaborreltype_import").getLongValue("id"));
        assertTrue(logger.getMessages().containsKey(2));
    }

    /**
     * Builds a multi-dimension row for org ORG01 with a labor relation type matched by number and
     * a yearstaff of 1 mapped to its column.
     */
    private static ImportEntryData laborRow(int rowNum, String number) {
        JSONObject data = new JSONObject();
        data.put("rowNum", rowNum);
        JSONObject org = new JSONObject();
        org.put("importprop", "number");
        org.put("number", "ORG01");
        data.put("euseorg_import", org);
        JSONObject labor = new JSONObject();
        labor.put("importprop", "number");
        labor.put("number", number);
        data.put("elaborreltype_import", labor);
        data.put("eyearstaff_import", 1);
        ImportEntryData entryData = new ImportEntryData(data);
        entryData.getEntryEntityMapping().getCols().put("eyearstaff_import", "yearstaff");
        return entryData;
    }
}
