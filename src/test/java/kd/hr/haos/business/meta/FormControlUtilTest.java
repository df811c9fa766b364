/*
 * Tests two form helpers. The first test builds a timeline panel tree from the factory methods and
 * checks that modifyPeoplePanel and modifyPersonPanel clear borders and margins. The second test
 * checks that refreshTabName climbs from a child page through parent page ids to the page that
 * owns the tab, renames the active tab and sends one form action. view() fakes IFormView with a
 * proxy that answers four methods and records each sendFormAction.
 */
package kd.hr.haos.business.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.haos.business.util.TabOperateUtils;
import kd.hr.haos.business.util.TimelineControlApUtil;

class FormControlUtilTest {

    @Test
    void timelinePanelsHideTheirLines() {
        FlexPanelAp timeline = TimelineControlApUtil.getTimelineFlexPanelAp();
        FlexPanelAp people = TimelineControlApUtil.getPeopleFlexPanelAp();
        FlexPanelAp person = TimelineControlApUtil.getPersonFlexPanelAp();
        // Builds the tree timeline > [time, people > person > internal], so the modifiers have to
        // find panels below the one they are given.
        person.getItems().add(TimelineControlApUtil.getPersonInternalFlexAp());
        people.getItems().add(person);
        timeline.getItems().add(TimelineControlApUtil.getTimeFlexPanelAp());
        timeline.getItems().add(people);

        // Gets the timeline root, not the people panel, yet the people panel is the one changed.
        TimelineControlApUtil.modifyPeoplePanel(timeline);
        TimelineControlApUtil.modifyPersonPanel(person);

        assertEquals("0px", people.getStyle().getBorder().getLeft());
        // The right border is checked on the internal panel added to person, its first item.
        assertEquals("0px", person.getItems().get(0).getStyle().getBorder().getRight());
        FlexPanelAp nameAndEye = TimelineControlApUtil.getNameAndEyeFlexPanelAp(2, 3);
        // Both arguments appear in the key, joined by underscores.
        assertEquals("nameAndEyeFlex_2_3", nameAndEye.getKey());
        assertEquals("0px", nameAndEye.getStyle().getMargin().getTop());
    }

    @Test
    void refreshTabNameClimbsToTheTabOwner() {
        Tab tab = new Tab();
        // Only the active tab is renamed, so tab1 is made active first.
        tab.activeTab("tab1");
        List<IFormView> sent = new ArrayList<>();
        Map<String, IFormView> pages = new HashMap<>();
        // Only the top view returns the tab. The chain child → middle → top is linked through each
        // view's parent page id.
        IFormView top = view(pages, "top", null, tab, sent);
        view(pages, "middle", "top", null, sent);
        IFormView child = view(pages, "child", "middle", null, sent);

        TabOperateUtils.refreshTabName(child, "New name");

        assertEquals("New name", tab.getTabName("tab1"));
        // Exactly one action is sent, and only to the top view that owns the tab; middle and child
        // get none.
        assertEquals(1, sent.size());
        assertSame(top, sent.get(0));
    }

    private static IFormView view(Map<String, IFormView> pages, String pageId, String parentId, Tab tab,
            List<IFormView> sent) {
        FormShowParameter param = new FormShowParameter();
        param.setParentPageId(parentId);
        // Any method not listed returns null.
        IFormView v = (IFormView) Proxy.newProxyInstance(IFormView.class.getClassLoader(),
            new Class<?>[] {IFormView.class}, (p, m, a) -> {
                switch (m.getName()) {
                    // A view built with a null tab returns null for "_submaintab_", which is how
                    // middle and child lack a tab.
                    case "getControl": return "_submaintab_".equals(a[0]) ? tab : null;
                    // Looks up the parent view by page id in the shared pages map.
                    case "getViewNoPlugin": return pages.get(a[0]);
                    case "getFormShowParameter": return param;
                    // Records the view passed as the first argument, which is the view the action
                    // is sent to.
                    case "sendFormAction": sent.add((IFormView) a[0]); return null;
                    default: return null;
                }
            });
        pages.put(pageId, v);
        return v;
    }
}
