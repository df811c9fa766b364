/*
 * Renames the currently selected tab of the nearest ancestor page that has a "_submaintab_"
 * control, walking up through parent pages from a child view.
 */
package kd.hr.haos.business.util;

import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;

/**
 * 页签操作基础能力工具类
 */
public class TabOperateUtils {

    /**
     * 由子页面更新父页签名称（多级页面）
     * @param view 页面
     * @param tabName 页名
     */
    public static void refreshTabName(IFormView view, String tabName) {
        // 取第一层父页面
        IFormView parentView = getParentViewNoPlugin(view);
        // 控制刷新次数，避免第一层父页时面不存在"_submaintab_"页面控件而实际存在处于更上层页面，导致错误刷新或刷新次数太多
        Tab tab = parentView.getControl("_submaintab_");
        // At most 15 more levels are climbed; reaching a page with no parent ends the call without
        // renaming.
        int refreshTimes = 0;
        while (refreshTimes++ < 15 && tab == null) {
            // 取父页面的父页面
            parentView = getParentViewNoPlugin(parentView);
            // 父父页面不存在直接返回
            if (parentView == null) {
                return;
            }
            // 更新控件
            tab = parentView.getControl("_submaintab_");
        }
        // 根据页面控制页签名称
        if (tab != null) {
            String currentTab = tab.getCurrentTab();
            tab.updateTabName(currentTab, tabName);
            view.sendFormAction(parentView);
        }
    }

    /**
     * 获取父页面（不包含插件实例）
     * @param view 子页面
     * @return 父页面
     */
    public static IFormView getParentViewNoPlugin(IFormView view) {
        // The parent is found by the parent page id in the view's show parameters, and the
        // returned view carries no plugin instances.
        return view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
    }

}
