/*
 * Holds one application menu node as a mutable bean: id, localized name, parent id, display and
 * form-opening settings, permission, owning app and a delete flag. Nodes form a tree through the
 * children list, so a whole menu branch travels as its root object. No field is checked or given a
 * value beyond the Java defaults.
 */
package kd.hr.haos.business.meta.util;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 应用菜单信息：一个菜单节点及其子菜单，由 AppMenuUtil 转为应用菜单元素
 */
public class AppMenuInfo {

    /** 菜单id */
    private String id;
    /** 多语言菜单名称 */
    private ILocaleString menuName;
    /** 父菜单id，为空时挂在应用下 */
    private String parentNodeId;
    private String description;
    /**
     * Sort position, 0 unless set.
     */
    private int seq;
    private String vectorValue;
    private String shortCutEntrance;
    private String permissionId;
    private String caption;
    /**
     * Stored as raw text; this class neither parses it nor checks it against parameter.
     */
    private String parameterType;
    private String openType;
    /**
     * Form id, number and name are separate fields; none is derived from another.
     */
    private String formId;
    private String formNumber;
    private String formName;
    private String parameter;
    /**
     * Visibility is kept as text rather than a boolean, so callers compare its string value.
     */
    private String visible;
    /** 是否删除 */
    private boolean delete;
    /**
     * Child nodes; null until setChildren is called, so code walking the tree must check for null.
     */
    private List<AppMenuInfo> children;
    /** 菜单所属应用id */
    private String bizAppId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ILocaleString getMenuName() {
        return menuName;
    }

    public void setMenuName(ILocaleString menuName) {
        this.menuName = menuName;
    }

    /**
     * Links a node upward by id only; the object tree itself points downward through children.
     */
    public String getParentNodeId() {
        return parentNodeId;
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getVectorValue() {
        return vectorValue;
    }

    public void setVectorValue(String vectorValue) {
        this.vectorValue = vectorValue;
    }

    public String getShortCutEntrance() {
        return shortCutEntrance;
    }

    public void setShortCutEntrance(String shortCutEntrance) {
        this.shortCutEntrance = shortCutEntrance;
    }

    public String getPermissionId() {
        return permissionId;
    }

    public void setPermissionId(String permissionId) {
        this.permissionId = permissionId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getParameterType() {
        return parameterType;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getFormName() {
        return formName;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    /**
     * False unless setDelete(true) was called.
     */
    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this node's children.
     */
    public List<AppMenuInfo> getChildren() {
        return children;
    }

    /**
     * Keeps the caller's list by reference; later changes to that list show up in this node.
     */
    public void setChildren(List<AppMenuInfo> children) {
        this.children = children;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }
}
