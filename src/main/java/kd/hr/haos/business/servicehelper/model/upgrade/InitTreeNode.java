/*
 * Forms a tree of nodes keyed by a Long id, where each node carries five lists of DynamicObject
 * rows and a list of child nodes. Every list starts empty, so a freshly built node can be appended
 * to without null checks. The getters return the live lists, and the setters replace a list
 * reference outright.
 */
package kd.hr.haos.business.servicehelper.model.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @title: InitTreeNode
 */
public class InitTreeNode {

    /**
     * Has no default value and stays null until setId is called.
     */
    private Long id;
    List<DynamicObject> hisList = new ArrayList<>();
    List<DynamicObject> otHisList = new ArrayList<>();
    List<DynamicObject> adminStructHisList = new ArrayList<>();
    List<DynamicObject> adminSortCodeHisList = new ArrayList<>();
    List<DynamicObject> orgTeamStructHisList = new ArrayList<>();
    /**
     * Children are held by reference, so a node added under two parents appears in both subtrees.
     */
    List<InitTreeNode> children = new ArrayList<>();


    public List<DynamicObject> getOrgTeamStructHisList() {
        return orgTeamStructHisList;
    }

    /**
     * Passing null replaces the empty default, after which callers of the matching getter must
     * handle null.
     */
    public void setOrgTeamStructHisList(List<DynamicObject> orgTeamStructHisList) {
        this.orgTeamStructHisList = orgTeamStructHisList;
    }

    public List<DynamicObject> getAdminSortCodeHisList() {
        return adminSortCodeHisList;
    }

    public void setAdminSortCodeHisList(List<DynamicObject> adminSortCodeHisList) {
        this.adminSortCodeHisList = adminSortCodeHisList;
    }

    public List<DynamicObject> getAdminStructHisList() {
        return adminStructHisList;
    }

    public void setAdminStructHisList(List<DynamicObject> adminStructHisList) {
        this.adminStructHisList = adminStructHisList;
    }

    public List<DynamicObject> getOtHisList() {
        return otHisList;
    }

    public void setOtHisList(List<DynamicObject> otHisList) {
        this.otHisList = otHisList;
    }

    public List<InitTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<InitTreeNode> children) {
        this.children = children;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<DynamicObject> getHisList() {
        return hisList;
    }

    public void setHisList(List<DynamicObject> hisList) {
        this.hisList = hisList;
    }
}
