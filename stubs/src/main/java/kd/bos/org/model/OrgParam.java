// Stand-in of the platform's org service parameter.
package kd.bos.org.model;

public class OrgParam {
    private long id;
    private long customOrgId;
    private String name;
    private String number;
    private long parentId;
    private String duty;
    private boolean yzjSync;
    private String description;
    private long orgPatternId;
    private boolean success;
    private String msg;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getCustomOrgId() { return customOrgId; }
    public void setCustomOrgId(long customOrgId) { this.customOrgId = customOrgId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public long getParentId() { return parentId; }
    public void setParentId(long parentId) { this.parentId = parentId; }
    public String getDuty() { return duty; }
    public void setDuty(String duty) { this.duty = duty; }
    public boolean isYzjSync() { return yzjSync; }
    public void setYzjSync(boolean yzjSync) { this.yzjSync = yzjSync; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public long getOrgPatternId() { return orgPatternId; }
    public void setOrgPatternId(long orgPatternId) { this.orgPatternId = orgPatternId; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
}
