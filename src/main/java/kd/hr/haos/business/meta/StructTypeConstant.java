/*
 * Collects shared constants for custom organization-structure pages: entity numbers, metadata ids,
 * maps keyed by entity number, menu and numbering settings, and field keys grouped into nested
 * interfaces. Every field is implicitly public, static and final. The three maps are still mutable
 * HashMaps, filled by the instance-initializer blocks of anonymous subclasses when the interface
 * is initialized. The four entity numbers in BASE_META_PAGE are the shared key set: META_PARENT
 * covers all four, while META_TO_NEW_NAME and META_PROPER_KEY cover only the first three.
 */
package kd.hr.haos.business.meta;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public interface StructTypeConstant {

    /**
     * 主数据实体表
     */

    String[] BASE_META_PAGE = {"haos_cusempposorgrel", "haos_customorole", "haos_cusadminorgteam", "haos_customstructproject"};

    /**
     * Parallel to BASE_META_PAGE by index, so the same position in both arrays pairs one entity
     * with one id. META_PARENT holds the same pairs as a map, so changing any one of the three
     * needs the other two changed to match.
     */
    String[] BASE_META_PAGE_ID = {"3M==ISO86JW6", "3LYM3X=NEWGI", "3M=R1R2GTNIG", "3MD50/PVSF41"};

    Map<String, String> META_PARENT = new HashMap<String, String>() {

        {
            put("haos_cusempposorgrel", "3M==ISO86JW6");
            put("haos_customorole", "3LYM3X=NEWGI");
            put("haos_cusadminorgteam", "3M=R1R2GTNIG");
            put("haos_customstructproject", "3MD50/PVSF41");

        }

    };

    /**
     * 主数据实体非树形实体对应的新名称
     */
    Map<String, String> META_TO_NEW_NAME = new HashMap<String, String>() {

        {
            // Each name is resolved through ResManager from a resource key in the
            // hrmp-haos-business project. This happens once, during interface initialization, not
            // on each lookup. haos_customstructproject has no entry, so get returns null for it.
            put("haos_cusempposorgrel", ResManager.loadKDString("人员", "StructTypeConstant_0", "hrmp-haos-business", new Object[0]));
            put("haos_customorole", ResManager.loadKDString("角色", "StructTypeConstant_1", "hrmp-haos-business", new Object[0]));
            put("haos_cusadminorgteam", ResManager.loadKDString("组织", "StructTypeConstant_2", "hrmp-haos-business", new Object[0]));

        }

    };

    /**
     * 特殊实体下校验在职属性
     */
    Map<String, String> META_PROPER_KEY = new HashMap<String, String>() {

        {
            // Maps an entity number to the field key used for the check. The two relation entities
            // share the orgteam key, while haos_cusadminorgteam uses boid.
            // haos_customstructproject has no entry and yields null.
            put("haos_cusempposorgrel", "orgteam");
            put("haos_customorole", "orgteam");
            put("haos_cusadminorgteam", "boid");

        }

    };

    /**
     * 入口参数设置
     */
    String BIZ_CLOUD_ID = "0MUWQ6HSY5JA";

    String PARAMTER_TYPE_List = "ListShowParameter";

    String FormShowParameter = "FormShowParameter";

    String MAIN_OPEN_TYPE = "MainNewTabPage";

    String IS_CUSTOM = "iscustom";
    //业务单元id
    String BIZ_UNIT_Id = "3NBTWBH6BBSU";
    //业务应用ID
    String BIZ_APP_ID_HAOS = "W11R1282DJK";
    //业务应用ID
    String BIZ_APP_ID_HOMS = "217WYC/L9U7E";
    //父节点的id
    String PARENT_MENU_ID = "1802202898084539392";
    /**
     * AAA and ZZZ are the lowest and highest three-letter uppercase strings in alphabetical order.
     */
    String START_NUMBER_PREFIX = "AAA";
    String END_NUMBER_PREFIX = "ZZZ";
    String OVER_SIZE = "number prefix over_size";
    String LOCKER = "create_number_prefix";
    //自定义结构方案
    String CUSTOM_STRUCT_PROJECT = "haos_customstructproject";
    //自定义行政组织团队
    String CUS_ADMIN_ORG_TEAM = "haos_cusadminorgteam";
    //bos_devportal_bizapp
    String BOS_DEV_PORTAL_BIZ_APP = "bos_devportal_bizapp";

    //批量新增，多线程校验返回值
    String RESULT_TAG = "success";

    String RESULT_MSG = "message";

    String RESULT_OFFLINE = "offline";

    //批量新增异常提示返回时注册到多语言
    String HRMP_HAOS_BUSINESS = "hrmp-haos-business";

    //保存标识为编辑还是复制
    String SAVE_TYPE = "save_type";
    //保存标识为新增
    String NEW_TYPE = "new_type";
    //保存标识为编辑
    String EDIT_TYPE = "edit_type";

    //自定义ot排序实体
    String CUSTOM_OT_SORT = "haos_customotsort";

    //自定义ot结构实体
    String CUSTOM_OT_STRUCT = "haos_customotstruct";

    String INIT_STATUS = "initstatus";

    /**
     *  自定义ot结构
     */
    interface CustomStructure {

        //值对象人员
        String ORG_TEAM = "orgteam";

        //父级组织
        String PARENT_ORG_TEAM = "parentorgteam";

        //本结构超长编码
        String STRUCT_LONG_NUMBER = "structlongnumber";

        //ot分类
        String OT_CLASSIFY = "otclassify";

        //是否根节点
        String IS_ROOT = "isroot";

        //结构方案
        String STRUCT_PROJECT = "structproject";

        //主数据id
        String ORG_TEAM_HIS_ID = "orgteamhisid";

    }

    /**
     * ot排序实体
     */
    interface CustomOtSort {
        //值对象人员
        String ORG_TEAM = "orgteam";
        //序号
        String INDEX = "index";

        /**
         * The value structproject also appears in CustomStructure and EntryEntity as separate
         * constants. Changing it in one interface leaves the others unchanged.
         */
        String SORT_CODE = "sortcode";

        String STRUCT_PROJECT = "structproject";
    }

    /**
     * ot结构方案实体
     */
    interface StructProject {
        //是否组织架构创建
        String IS_CUSTOM_ORG = "iscustomorg";

        //根节点类型
        String ROOT_TYPE = "roottype";

        //生效日期
        String EFF_DT = "effdt";

        //实体编码
        String ORG = "org";

        String INDEX = "index";

        String OT_CLASSIFY = "otclassify";

        String DESCRIPTION = "description";
    }

    /**
     * Most keys here carry a struct_ prefix, apart from seq and structproject, so they do not
     * collide with the plain keys declared in StructProject.
     */
    interface EntryEntity {

        String STRUCT_NUMBER = "struct_number";

        String STRUCT_NAME = "struct_name";

        String STRUCT_ENABLE = "struct_enable";

        String STRUCT_EFFECT_DATE = "struct_effectdate";

        String STRUCT_DESCRIPTION = "struct_description";

        String STRUCT_ORG = "struct_org";

        String SEQ = "seq";

        String STRUCT_PROJECT = "structproject";

    }

    /**
     * ot字段
     */
    interface CustomOt {

        String PARENT = "parent";

        String TEAM_TYPE = "teamtype";

        String STRUCT_NUMBER = "structnumber";

        String ORG_TYPE = "orgtype";

    }
}
