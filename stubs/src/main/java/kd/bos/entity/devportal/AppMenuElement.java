// Stand-in of the platform's app menu element (keeps what is set on it).
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuElement {
    private String id;
    private LocaleString name;
    private String formName;
    private String formId;
    private String formNumber;
    private String number;
    private LocaleString description;
    private String parentId;
    private short seq;
    private String vectorImage;
    private String iconShortcut;
    private String openType;
    private String permission;
    private String visible;
    private String parameterType;
    private LocaleString caption;
    private String parameter;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public void setFormName(String formName) { this.formName = formName; }
    public void setFormId(String formId) { this.formId = formId; }
    public void setFormNumber(String formNumber) { this.formNumber = formNumber; }
    public void setNumber(String number) { this.number = number; }
    public void setDescription(LocaleString description) { this.description = description; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public short getSeq() { return seq; }
    public void setSeq(short seq) { this.seq = seq; }
    public void setVectorImage(String vectorImage) { this.vectorImage = vectorImage; }
    public void setIconShortcut(String iconShortcut) { this.iconShortcut = iconShortcut; }
    public void setOpenType(String openType) { this.openType = openType; }
    public void setPermission(String permission) { this.permission = permission; }
    public void setVisible(String visible) { this.visible = visible; }
    public void setParameterType(String parameterType) { this.parameterType = parameterType; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public String getParameter() { return parameter; }
    public void setParameter(String parameter) { this.parameter = parameter; }
}
