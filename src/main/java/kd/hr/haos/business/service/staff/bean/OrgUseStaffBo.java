/*
 * Builds one use-organization staffing detail from a source DynamicObject and turns it back into a
 * haos_orgusestaffdetail object for saving. The constructor reads the dates and derives status
 * from them, then resolves the org detail and BO ids through StaffContext mappings and generates a
 * new id. After that it creates and initializes a StaffPersonBo, then builds one MulDimUseStaffBo
 * per matching dimension. That order is required because each dimension entry receives the staff
 * person. The generated id is replaced by 0 when the use org maps to no detail.
 */
package kd.hr.haos.business.service.staff.bean;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

public class OrgUseStaffBo extends AbstractStaffPerson {

    private static final Log LOG = LogFactory.getLog(OrgUseStaffBo.class);

    /**
     * Loaded once when the class is loaded and shared by every instance when building output
     * objects.
     */
    private static MainEntityType orgUseStaffDetailEntityType = MetadataServiceHelper.getDataEntityType("haos_orgusestaffdetail");

    private StaffPersonBo staffPersonBo;

    private ChangeEventBo changeEvent;

    private List<MulDimUseStaffBo> mulDimUseStaffBoList = Lists.newArrayList();

    private Long useOrgDetailId;
    private Long useOrgBoId;


    // 自身属性
    // 状态: 有效、失效
    private String status;
    private String type;

    private Long depempId;
    private StaffContext staffContext;

    // mapping前的源数据，缓存起来，在构造多维度占编的时候使用
    private DynamicObject dynamicObject;

    // mapping后的数据
    private Long id;
    private Long bo;

    public OrgUseStaffBo(DynamicObject dynamicObject, String type, StaffContext staffContext) {
        this.dynamicObject = dynamicObject;
        this.staffContext = staffContext;
        this.type = type;
        setEffdt(dynamicObject.getDate("effdt"));
        setLeffdt(dynamicObject.getDate("leffdt"));
        // Depends on leffdt, so setLeffdt must run before this line.
        this.status = this.getStatusByLeffdt();
        this.useOrgBoId = dynamicObject.getLong("orgteam_id");
        // First link of a chain: orgteam id to detail id here, then detail id to BO id below. A
        // missing detail mapping leaves useOrgDetailId null, and the BO is then looked up with a
        // null key.
        this.useOrgDetailId = staffContext.getUseOrgDetailMapping().get(useOrgBoId);
        this.depempId = dynamicObject.getLong("orgperson_id");
        this.id = ID.genLongId();
        this.bo = staffContext.getUseOrgBOMapping().get(this.useOrgDetailId);

        // Zero ids are only logged; construction goes on with them.
        if (0 == this.useOrgBoId || 0 == this.depempId) {
            LOG.warn("orgteamid is zero or depempId is zero, useOrgId = {}, depempId = {}", this.useOrgBoId, this.depempId);
        }

        // Created before initMulDim because every dimension entry is built with this staff person.
        this.staffPersonBo = new StaffPersonBo(dynamicObject, this);
        this.staffPersonBo.init();

        initMulDim();

        // 使用组织没有mapping到明细时，不生成id
        if (null == this.useOrgDetailId || this.useOrgDetailId == 0) {
            this.id = 0L;
        }
    }


    /**
     * For each dimension detail configured for this use org, maps the cached source row to a
     * dimension id. A null id skips that dimension, and with no configuration the list stays
     * empty.
     */
    private void initMulDim() {
        List<MulDimDetailBo> mulDimDetailBoList = staffContext.getMulDimMapping().get(useOrgBoId);

        if (Objects.isNull(mulDimDetailBoList)) {
            return;
        }

        for (MulDimDetailBo mulDimDetailBo : mulDimDetailBoList) {
            // mapping多维度id
            Long id = mulDimDetailBo.mapping(dynamicObject);

            if (Objects.isNull(id)) {
                continue;
            }

            // Null when the dimension id has no BO mapping; the entry is still created.
            Long bo = staffContext.getMulDimBOMapping().get(id);

            MulDimUseStaffBo mulDimUseStaffBo =
                    new MulDimUseStaffBo(id, bo, staffPersonBo, this);

            mulDimUseStaffBoList.add(mulDimUseStaffBo);
        }
    }

    /**
     * Copies the mapped values, with personstaffinfo taken from the staff person's id, then passes
     * the object to addDefaultInfo before returning it.
     */
    public DynamicObject convertToDynamicObject() {

        DynamicObject dy = new DynamicObject(orgUseStaffDetailEntityType);
        dy.set("id", id);
        dy.set("personstaffinfo", staffPersonBo.getId());
        dy.set("useorgdetail", useOrgDetailId);
        dy.set("useorg", useOrgBoId);
        dy.set("status", status);
        dy.set("stafftype", type);
        dy.set("effdt", getEffdt());
        dy.set("leffdt", getLeffdt());
        dy.set("orgperson", depempId);
        dy.set("bo", bo);

        addDefaultInfo(dy);

        return dy;
    }


    public StaffPersonBo getStaffPersonBo() {
        return staffPersonBo;
    }

    public ChangeEventBo getChangeEvent() {
        return changeEvent;
    }

    /**
     * Returns the internal list itself, so changes made by callers show up here.
     */
    public List<MulDimUseStaffBo> getMulDimUseStaffBoList() {
        return mulDimUseStaffBoList;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public Long getId() {
        return id;
    }

    public StaffContext getStaffContext() {
        return staffContext;
    }
}
