// Stand-in of the platform's tab container control (keeps its current tab and tab names in memory).
package kd.bos.form.container;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tab {
    private String currentTab;
    private final Map<String, String> tabNames = new LinkedHashMap<>();

    public String getCurrentTab() { return currentTab; }

    public void activeTab(String tabKey) { this.currentTab = tabKey; }

    public void updateTabName(String tabKey, String tabName) { tabNames.put(tabKey, tabName); }

    public String getTabName(String tabKey) { return tabNames.get(tabKey); }
}
