/*
 * Builds and prunes developer-portal menu element lists from a tree of AppMenuInfo nodes.
 * buildMenus walks the tree depth-first and updates or appends one AppMenuElement per node in the
 * caller's list, which is the state shared across its recursive calls. handleRemoveMenus removes
 * entries from that same list according to the delete flags of a node and its direct children.
 * Both methods change the passed list in place and return nothing.
 */
package kd.hr.haos.business.meta.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class AppMenuUtil {

    private static final Log LOG = LogFactory.getLog(AppMenuUtil.class);

    public static void buildMenus(List<AppMenuElement> appMenus, AppMenuInfo appMenuInfo, String bizAppId) {
        String id = appMenuInfo.getId();
        // An element already in the list with this id is reused and is not added again.
        Optional<AppMenuElement> opt = appMenus.stream().filter(val -> id.equals(val.getId())).findFirst();
        AppMenuElement appMenuElement;
        if (opt.isPresent()) {
            appMenuElement = opt.get();
        } else {
            // A newly created blank element is appended at the end of this method, while a found
            // element is updated in place where it already sits.
            appMenuElement = AppMetaServiceHelper.CreateBlankAppMenuElement();
        }

        String permissionId = appMenuInfo.getPermissionId();
        String parentNodeId = appMenuInfo.getParentNodeId();
        String menuId = String.valueOf(DBServiceHelper.genGlobalLongId());
        appMenuElement.setId(menuId);
        Map<String, String> values = new HashMap<>();
        //多语言菜单名称
        appMenuInfo.getMenuName().forEach((key, value) ->
                values.put(key, value)
        );
        LocaleString localeString = LocaleString.fromMap(values);
        appMenuElement.setName(localeString); // 多语言名字;
        appMenuElement.setFormName(appMenuInfo.getFormName()); // 菜单表单名字

        appMenuElement.setFormId(appMenuInfo.getFormId()); // 菜单表单ID
        appMenuElement.setFormNumber(appMenuInfo.getFormNumber()); // 菜单表单编码
        String visible = UUID.randomUUID().toString().replace("-", "");
        // The menu number is the first ten hex characters of a random UUID with its dashes
        // stripped, for example 3f2a9c1b7d. It is regenerated on every call, so rebuilding an
        // existing element also gives it a new number.
        String menuNumber = visible.substring(0, 10);

        appMenuElement.setNumber(menuNumber); // 菜单编码
        appMenuElement.setDescription(new LocaleString(appMenuInfo.getDescription())); // 菜单描述

        // A blank parent node id attaches the menu directly under the business application given
        // by bizAppId.
        if (StringUtils.isBlank(parentNodeId)) {
            appMenuElement.setParentId(bizAppId); // 菜单父节点id
        } else {
            appMenuElement.setParentId(parentNodeId); // 菜单父节点id
        }

        // Seq is the list size at this moment. A new element appended to a list of 3 gets seq 3,
        // which matches its index, and because children are built after their parent they get
        // higher values. A reused element gets the current size, not its own position.
        appMenuElement.setSeq((short) appMenus.size()); // 序号
        appMenuElement.setVectorImage(appMenuInfo.getVectorValue());
        appMenuElement.setIconShortcut(appMenuInfo.getShortCutEntrance());
        appMenuElement.setOpenType(appMenuInfo.getOpenType());

        // A blank permission id is stored as null rather than as an empty string.
        if (StringUtils.isNotBlank(permissionId)) {
            appMenuElement.setPermission(permissionId);
        } else {
            appMenuElement.setPermission(null);
        }

        appMenuElement.setVisible(appMenuInfo.getVisible());
        appMenuElement.setParameterType(appMenuInfo.getParameterType());
        appMenuElement.setCaption(new LocaleString(appMenuInfo.getCaption()));
        appMenuElement.setParameter(appMenuInfo.getParameter());

        // The element's final id is the one from AppMenuInfo, which is the id that the lookup
        // above and handleRemoveMenus match on.
        appMenuElement.setId(appMenuInfo.getId());
        if (!opt.isPresent()) {
            appMenus.add(appMenuElement);
        }

        // Children are built recursively against the same list and bizAppId. Each child's parent
        // id comes from its own parentNodeId, not from this element.
        if (!CollectionUtils.isEmpty(appMenuInfo.getChildren())) {

            List<AppMenuInfo> menuInfos = appMenuInfo.getChildren();
            for (int i = 0; i < menuInfos.size(); i++) {
                buildMenus(appMenus, menuInfos.get(i), bizAppId);
            }
        }
    }

    /**
     * Only the given node and its direct children are examined; grandchildren are never visited.
     */
    public static void handleRemoveMenus(List<AppMenuElement> appMenus, AppMenuInfo appMenuInfo) {
        if (CollectionUtils.isEmpty(appMenus) || appMenuInfo == null) {
            return;
        }
        // When the root is flagged for deletion, every child with a non-empty id is removed,
        // whatever that child's own flag says.
        boolean isDelete = appMenuInfo.isDelete();
        List<AppMenuInfo> childs = appMenuInfo.getChildren();
        Set<String> delIds = new HashSet<>(childs != null ? childs.size() : 2);
        boolean has = false;
        if (!CollectionUtils.isEmpty(childs)) {
            for (AppMenuInfo menuInfo : childs) {
                String id = menuInfo.getId();
                // A child without an id is neither removed nor counted as a remaining child.
                if (HRStringUtils.isEmpty(id)) {
                    continue;
                }

                if (isDelete || menuInfo.isDelete()) {
                    delIds.add(id);
                }

                if (!has && !menuInfo.isDelete()) {
                    //有存在的子菜单
                    has = true;
                }
            }
        }

        //删除的根节点
        if (isDelete || !has) {
            // The root is removed when it is flagged itself or when no child with an id survives.
            // For example, an unflagged root with child A flagged and child B not gives {A}. With
            // both children flagged it gives {A, B, root}, and with no children it gives {root}.
            delIds.add(appMenuInfo.getId());
        }

        LOG.info("delIds:{}", delIds);
        if (delIds.size() > 0) {
            // removeIf drops every list element whose id is in the set, including several elements
            // that share the same id.
            appMenus.removeIf(val -> delIds.contains(val.getId()));
        }
    }

}
