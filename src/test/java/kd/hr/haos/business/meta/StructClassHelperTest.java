/*
 * Tests the life cycle of a structure type through StructClassHelper. saveNew creates the prefix,
 * team type, classification, projects, root teams, forms, configs, menus and templates. saveUpdate
 * renumbers the type and adds, renames and removes projects. changeMetaName renames the generated
 * forms. A failed menu step removes what was generated. setUpPlatform resets every in-memory store
 * and seeds the org type, the parent forms and app homs. newStructType and addRow build a type the
 * way its form would.
 */
package kd.hr.haos.business.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.H2Databases;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.exception.KDBizException;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.api.HRImExptTemplateServiceHelper;

class StructClassHelperTest {

    /**
     * Clears every in-memory store and reseeds them, so each test starts from the same platform.
     */
    static void setUpPlatform() {
        EntityStore.clear();
        H2Databases.reset();
        MetadataDao.clear();
        AppMetaServiceHelper.clear();
        HRImExptTemplateServiceHelper.clear();
        // 100000L here is the same value addRow puts in struct_org.
        RequestContext.set(new RequestContext(1L, 100000L));
        // menus() finds the extension app through this ISV, and the menu-failure test clears it.
        ISVService.setCurrentIsv("isv1");
        DynamicObject orgType = new HRBaseServiceHelper("hbss_orgtype").generateEmptyDynamicObject();
        orgType.set("id", 1010L);
        orgType.set("number", "1010");
        EntityStore.save(orgType);
        // Registers every parent form listed in META_PARENT under its id, so the generated forms
        // have something to copy.
        StructTypeConstant.META_PARENT.forEach((page, id) -> MetadataDao.registerForm(id, page, "BaseFormModel", page));
        DynamicObject app = new HRBaseServiceHelper("bos_devportal_bizapp").generateEmptyDynamicObject();
        // The structure configs are expected to point at this app by its number homs.
        app.set("id", "217WYC/L9U7E");
        app.set("number", "homs");
        EntityStore.save(app);
    }

    @BeforeEach
    void setUp() {
        setUpPlatform();
    }

    /** A new structure type as its form gives it, one entry row per project (number, enabled). */
    static DynamicObject newStructType(String number, Object... rows) {
        // rows are read as (number, enabled) pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        DynamicObject type = StructClassHelper.getStructTypeServiceHelper().generateEmptyDynamicObject();
        type.set("number", number);
        type.set("name", "Type1");
        type.set("enable", true);
        DynamicObjectCollection entries = type.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < rows.length; i += 2) {
            addRow(entries, (String) rows[i], (Boolean) rows[i + 1]);
        }
        return type;
    }

    static void addRow(DynamicObjectCollection entries, String number, boolean enable) {
        DynamicObject row = entries.addNew();
        // Sequence numbers start at 1, because size() is read after addNew.
        row.set("seq", entries.size());
        row.set("struct_number", number);
        row.set("struct_name", "Proj " + number);
        row.set("struct_enable", enable);
        Calendar cal = Calendar.getInstance();
        // The calendar is cleared so the effective date has no time-of-day part.
        cal.clear();
        cal.set(2024, Calendar.JANUARY, 1);
        row.set("struct_effectdate", cal.getTime());
        row.set("struct_org", 100000L);
        row.set("struct_description", "");
    }

    private static List<AppMenuElement> menus() {
        // The first app of isv1 is the extension app that saveNew creates for the menus.
        DynamicObject ext = EntityStore.find("bos_devportal_bizapp", new QFilter("isv", "=", "isv1")).get(0);
        return AppMetaServiceHelper.loadAppMetadataById(ext.getString("id"), false).getAppMenus();
    }

    /**
     * Throws if the project has no root team, because get(0) is called on an empty list.
     */
    private static DynamicObject rootTeam(long projectId) {
        return EntityStore.find("haos_cusadminorgteam", new QFilter("structproject", "=", projectId),
            new QFilter("isroot", "=", "1")).get(0);
    }

    @Test
    void saveNewCreatesEverythingForTheType() {
        DynamicObject type = newStructType("st1", "p1", true);

        StructClassHelper.saveNew(type);

        // saveNew assigns the type id; the prefix, team type and classification are all stored
        // under that same id.
        long typeId = type.getLong("id");
        // The first type gets AAA.
        assertEquals("AAA", EntityStore.loadOne("hbss_numberprefix", typeId).getString("numberprefix"));
        assertEquals("st1", EntityStore.loadOne("hbss_teamtype", typeId).getString("number"));
        assertEquals(typeId, EntityStore.loadOne("haos_otclassify", typeId).getLong("teamtype.id"));
        DynamicObject project = type.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("structproject");
        assertEquals(typeId, EntityStore.loadOne("haos_customstructproject", project.getLong("id")).getLong("otclassify.id"));
        assertEquals(typeId, rootTeam(project.getLong("id")).getLong("otclassify.id"));
        // Generated forms are numbered as the base page plus "_" plus the lowercase prefix. The
        // org form's name is the type name, a hyphen, and the mapped name.
        String orgForm = MetadataDao.getIdByNumber("haos_cusadminorgteam_aaa", MetaCategory.Form);
        assertEquals("Type1-" + StructTypeConstant.META_TO_NEW_NAME.get("haos_cusadminorgteam"),
            ((FormMetadata) MetadataDao.readRuntimeMeta(orgForm, MetaCategory.Form)).getName().getLocaleValue());
        assertNotNull(MetadataDao.getIdByNumber("haos_customstructproject_aaa", MetaCategory.Form));
        // Four unit relations, and three configs that hold four entry rows between them.
        assertEquals(4, EntityStore.find("bos_devportal_unitrelform").size());
        List<DynamicObject> configs = EntityStore.find("haos_structproconfig");
        assertEquals(3, configs.size());
        assertEquals(4, configs.stream().mapToInt(c -> c.getDynamicObjectCollection("entryentity").size()).sum());
        DynamicObject orgConfig = configs.stream()
            .filter(c -> "haos_cusadminorgteam_aaa".equals(c.getString("entitytype.id"))).findFirst().get();
        assertEquals("homs", orgConfig.getString("bizapp.number"));
        // The second entry row of the org config holds the type's classification.
        assertEquals(typeId, orgConfig.getDynamicObjectCollection("entryentity").get(1)
            .getDynamicObjectCollection("otclassify").get(0).getLong("fbasedataid"));
        List<AppMenuElement> menus = menus();
        assertEquals(2, menus.size());
        // The first menu hangs under a fixed parent id. The second passes the project id as a JSON
        // parameter.
        assertEquals("1802202898084539392", menus.get(0).getParentId());
        assertEquals("{\"structProjectId\":\"" + project.getLong("id") + "\"}", menus.get(1).getParameter());
        assertEquals(8, HRImExptTemplateServiceHelper.getTemplates().size());

        // with AAA to AAZ taken, the next prefix carries into the middle letter only
        for (char last = 'B'; last <= 'Z'; last++) {
            DynamicObject taken = new HRBaseServiceHelper("hbss_numberprefix").generateEmptyDynamicObject();
            taken.set("id", 900L + last);
            // The ids 900 plus the letter's code keep these rows apart from the saved types.
            taken.set("numberprefix", "AA" + last);
            EntityStore.save(taken);
        }
        DynamicObject next = newStructType("st9", "p9", true);
        StructClassHelper.saveNew(next);
        // The last letter restarts at A while the middle letter moves from A to B.
        assertEquals("ABA", EntityStore.loadOne("hbss_numberprefix", next.getLong("id")).getString("numberprefix"));
    }

    @Test
    void saveUpdateRenumbersAddsAndRemovesProjects() {
        DynamicObject type = newStructType("st1", "p1", true, "p2", true);
        StructClassHelper.saveNew(type);
        // Saves the type with its entry rows so that loadDynamicObject below can read them back.
        StructClassHelper.getStructTypeServiceHelper().saveOne(type);
        long typeId = type.getLong("id");
        long p1 = type.getDynamicObjectCollection("entryentity").get(0).getLong("structproject.id");
        long p2 = type.getDynamicObjectCollection("entryentity").get(1).getLong("structproject.id");
        long team1 = rootTeam(p1).getLong("id");

        DynamicObject edited = StructClassHelper.getStructTypeServiceHelper().loadDynamicObject(typeId);
        edited.set("number", "st2");
        // Edits: new number st2, p1's row removed, p2 renamed, and a new p3 row added.
        DynamicObjectCollection entries = edited.getDynamicObjectCollection("entryentity");
        entries.remove(0);
        entries.get(0).set("struct_name", "Renamed");
        addRow(entries, "p3", true);
        StructClassHelper.saveUpdate(edited);

        // The team type and prefix record follow the new number, but the prefix letters stay AAA.
        assertEquals("st2", EntityStore.loadOne("hbss_teamtype", typeId).getString("number"));
        DynamicObject prefix = EntityStore.loadOne("hbss_numberprefix", typeId);
        assertEquals("st2", prefix.getString("number"));
        assertEquals("AAA", prefix.getString("numberprefix"));
        // The removed project is disabled and renumbered with a p1_ start, not deleted, and its
        // root team is disabled too.
        DynamicObject removed = EntityStore.loadOne("haos_customstructproject", p1);
        assertEquals("0", removed.getString("enable"));
        assertTrue(removed.getString("number").startsWith("p1_"));
        assertEquals("0", EntityStore.loadOne("haos_cusadminorgteam", team1).getString("enable"));
        assertEquals("Renamed", EntityStore.loadOne("haos_customstructproject", p2).getString("name"));
        // The rename keeps exactly one current root team for p2.
        assertEquals(1, EntityStore.find("haos_cusadminorgteam", new QFilter("structproject", "=", p2),
            new QFilter("isroot", "=", "1"), new QFilter("iscurrentversion", "=", "1")).size());
        // With p1's row removed, p3 sits at index 1.
        long p3 = entries.get(1).getLong("structproject.id");
        assertEquals("1", EntityStore.loadOne("haos_customstructproject", p3).getString("enable"));
        assertEquals(typeId, rootTeam(p3).getLong("otclassify.id"));
        List<String> menuIds = menus().stream().map(AppMenuElement::getId).collect(Collectors.toList());
        // Three menus: the removed project's menu is gone and the new project's is added, each
        // keyed by the project id.
        assertEquals(3, menuIds.size());
        assertTrue(menuIds.contains(String.valueOf(p3)) && !menuIds.contains(String.valueOf(p1)));
    }

    @Test
    void changeMetaNameRenamesTheGeneratedForms() {
        DynamicObject type = newStructType("st1", "p1", true);
        StructClassHelper.saveNew(type);

        // The prefix AAA picks the forms to rename.
        assertTrue(StructClassHelper.changeMetaName("AAA", "New"));

        String roleForm = MetadataDao.getIdByNumber("haos_customorole_aaa", MetaCategory.Form);
        Map<String, Object> designer = MetadataDao.loadDesignerMetadata(roleForm);
        // The designer caption becomes the new name, a hyphen, and the mapped name.
        assertEquals("New-" + StructTypeConstant.META_TO_NEW_NAME.get("haos_customorole"), designer.get("caption"));
        String projectForm = MetadataDao.getIdByNumber("haos_customstructproject_aaa", MetaCategory.Form);
        // The project form's runtime name is still the name its parent was registered with.
        assertEquals("haos_customstructproject",
            ((FormMetadata) MetadataDao.readRuntimeMeta(projectForm, MetaCategory.Form)).getName().getLocaleValue());
    }

    @Test
    void menuFailureRemovesTheGeneratedForms() {
        // With no current ISV, saveNew fails with KDBizException.
        ISVService.setCurrentIsv(null);
        DynamicObject type = newStructType("st1", "p1", true);

        assertThrows(KDBizException.class, () -> StructClassHelper.saveNew(type));

        // None of the generated forms remain after the failure.
        for (String page : StructTypeConstant.BASE_META_PAGE) {
            assertNull(MetadataDao.getIdByNumber(page + "_aaa", MetaCategory.Form));
        }
        // No prefix is left stored under the type's id.
        assertNull(EntityStore.loadOne("hbss_numberprefix", type.getLong("id")));
    }
}
