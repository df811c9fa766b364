/*
 * Tests createAppMenuAndSave on app EXT1. A menu tree of parent T and child C1 is built, built
 * again, then built with the child marked deleted. setUp resets the store, the H2 databases and
 * the app metadata, then saves the app. menu() and info() build the AppMenuInfo tree the helper
 * reads.
 */
package kd.hr.haos.business.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.H2Databases;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.haos.business.meta.util.AppMenuInfo;
import kd.hr.haos.business.meta.util.GenMetaDataHelper;

class AppMenuUtilTest {

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        AppMetaServiceHelper.clear();
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", "EXT1");
        app.set("number", "ext1");
        SaveServiceHelper.save(new DynamicObject[] {app});
    }

    @Test
    void menusAreBuiltThenRemovedWithTheirLastChild() {
        GenMetaDataHelper.createAppMenuAndSave(menu(false), true);

        List<AppMenuElement> menus = AppMetaServiceHelper.loadAppMetadataById("EXT1", false).getAppMenus();
        // The parent is listed before its child.
        assertEquals(Arrays.asList("T", "C1"), menus.stream().map(AppMenuElement::getId).collect(Collectors.toList()));
        // The top menu hangs under the app id itself.
        assertEquals("EXT1", menus.get(0).getParentId());
        assertEquals("T", menus.get(1).getParentId());
        // The first child gets sequence 1.
        assertEquals(1, menus.get(1).getSeq());
        assertEquals("Child", menus.get(1).getName().getLocaleValue());

        // building the same menus again changes them in place
        GenMetaDataHelper.createAppMenuAndSave(menu(false), true);
        // Still two menus, so an existing id is replaced instead of being added again.
        assertEquals(2, AppMetaServiceHelper.loadAppMetadataById("EXT1", false).getAppMenus().size());

        // the only child is now deleted: the parent goes with it
        GenMetaDataHelper.createAppMenuAndSave(menu(true), true);

        // Deleting the only child also removes its parent, leaving no menus.
        assertEquals(0, AppMetaServiceHelper.loadAppMetadataById("EXT1", false).getAppMenus().size());
    }

    /**
     * Only the root carries the app id; the child gets it by hanging under T.
     */
    private static AppMenuInfo menu(boolean childDeleted) {
        AppMenuInfo parent = info("T", "Type", null);
        AppMenuInfo child = info("C1", "Child", "T");
        child.setDelete(childDeleted);
        parent.setChildren(Arrays.asList(child));
        parent.setBizAppId("EXT1");
        return parent;
    }

    /**
     * The caption repeats the name and the description is empty.
     */
    private static AppMenuInfo info(String id, String name, String parentId) {
        AppMenuInfo info = new AppMenuInfo();
        info.setId(id);
        info.setMenuName(new LocaleString(name));
        info.setParentNodeId(parentId);
        info.setDescription("");
        info.setCaption(name);
        return info;
    }
}
