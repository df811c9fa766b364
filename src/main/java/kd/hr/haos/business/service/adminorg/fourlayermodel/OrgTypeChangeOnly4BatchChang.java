/*
 * Turns one admin org's change from an old type to a new type into the group, company and
 * department history entries that the change must write. RuleEngine keeps an ordered, static list
 * of rules. process runs the first rule whose evaluate accepts the OrgInfoExpression's type pair,
 * or DefaultRule, which returns an empty map, when none does. Each built-in rule extends
 * OrgTypeChangeRule, whose execute reads the current org and its id, creates a fresh map keyed by
 * history entity key, and lets doExecute fill it. doExecute combines three helpers: invalidEntity
 * closes an old entry, genNewOrModifyDyn copies or builds an entry, and addNewCompanyHisVersion
 * adds a company version only when company values differ.
 */
package kd.hr.haos.business.service.adminorg.fourlayermodel;

import static kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey.ADMIN_COMPANY_KEY;
import static kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET;
import static kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey.ADMIN_GROUP_KEY;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.haos.common.util.HRDyObjectUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Rules that build the group, company and department history entries of an admin org
 * when its org type changes during a batch change.
 */
public class OrgTypeChangeOnly4BatchChang {

    /**
     * Written to only by the DEPARTMENT branch of OrgTypeNotChangeRule.
     */
    private static final Log LOGGER = LogFactory.getLog(OrgTypeChangeOnly4BatchChang.class);

    /**
     * Fields copied from the org into a group entry; OrgTypeNotChangeRule also compares these
     * fields to decide whether the group changed.
     */
    private static final List<String> GROUP_PROPS = Arrays.asList("groupvision", "groupmission");
    /**
     * "companyname" has no field of the same name on the org, so each helper that handles this
     * list reads it from the org's "name" instead.
     */
    private static final List<String> COMPANY_PROPS = Arrays.asList("companyname", "companytype", "industrytype");
    private static final List<String> DEPARTMENT_PROPS = Collections.singletonList("departmenttype");


    /**
     * Disables the given history entity as of the org's effective date and copies the listed props from the org.
     */
    private static void invalidEntity(DynamicObject entity, DynamicObject curOrgDyn, String entityName,
                                      Map<String, DynamicObject> map, List<String> setNullProps) {
        // The props are set on the object returned by the helper, and that object, not the passed
        // entity, is what lands in the map; it is stamped with the org's "bsed" date and status
        // "0".
        DynamicObject dynamicObject =
                AdminOrgHisServiceHelper.enableOrDisableEntity(entity, entityName, "0", curOrgDyn.getDate("bsed"));
        setNullProps.forEach(prop -> {
            // Company entries store the org name under "companyname", so this prop is mapped from
            // "name"; every other prop is read under its own key.
            if (HRStringUtils.equals("companyname", prop)) {
                dynamicObject.set(prop, curOrgDyn.get("name"));
            } else {
                dynamicObject.set(prop, curOrgDyn.get(prop));
            }
        });
        // One entry per history entity key: a later put under the same key in the same map would
        // replace this one.
        map.put(entityName, dynamicObject);
    }

    /**
     * Copies the old history entity with the org's current values, or builds a new one if there is none.
     */
    private static DynamicObject genNewOrModifyDyn(DynamicObject curOrg, String entityName, DynamicObject oldEntity, List<String> fieldNames) {
        DynamicObject dynamicObject;
        // With an old entry, the result is a new object of the entity's type holding every field
        // of the old one, with only the listed fields, "bsed" and "enable" replaced. For example,
        // a department entry takes "departmenttype", "bsed" and "enable" from the org and keeps
        // everything else from the old entry.
        if (Objects.nonNull(oldEntity)) {
            dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
            HRDynamicObjectUtils.copy(oldEntity, dynamicObject);
            for (String fieldName : fieldNames) {
                if (HRStringUtils.equals(fieldName, "companyname")) {
                    dynamicObject.set("companyname", curOrg.get("name"));
                } else {
                    dynamicObject.set(fieldName, curOrg.get(fieldName));
                }
            }
            dynamicObject.set("bsed", curOrg.getDate("bsed"));
            dynamicObject.set("enable", curOrg.getString("enable"));
        } else {
            // Without an old entry, the entry is built from the org alone by the history helper,
            // so fieldNames is not used on this path.
            dynamicObject = AdminOrgHisServiceHelper.buildNewHisDynamicObject(curOrg, entityName);
        }
        return dynamicObject;
    }

    /**
     * Adds a new company history version only if type, industry, name or enable status differ from the old one.
     */
    private static void addNewCompanyHisVersion(DynamicObject curOrg, Map<String, DynamicObject> map, DynamicObject oldCompanyDyn) {
        // The company version is written if any of four values differ: companytype, industrytype,
        // name against companyname, or enable. For example, a rename from "A" to "B" with the same
        // types and status makes the third test true and adds a version; if all four match, the
        // map gets no company entry. oldCompanyDyn's fields are read directly here, unlike
        // genNewOrModifyDyn, which builds a fresh entry when the old one is null.
        if (!HRDyObjectUtils.compareDyValue(curOrg, oldCompanyDyn, Arrays.asList("companytype", "industrytype"))
                || !HRStringUtils.equals(curOrg.getString("name"), oldCompanyDyn.getString("companyname"))
                || !HRStringUtils.equals(curOrg.getString("enable"), oldCompanyDyn.getString("enable"))) {
            // The fields are set one by one rather than through COMPANY_PROPS; the end result is
            // the same: a copy of the old entry with the org's current company values, date and
            // status.
            DynamicObject newCompanyVersion = new DynamicObject(MetadataServiceHelper.getDataEntityType(ADMIN_COMPANY_KEY.getDynKey()));
            HRDynamicObjectUtils.copy(oldCompanyDyn, newCompanyVersion);
            newCompanyVersion.set("companytype", curOrg.getDynamicObject("companytype"));
            newCompanyVersion.set("industrytype", curOrg.getDynamicObject("industrytype"));
            newCompanyVersion.set("companyname", curOrg.getString("name"));
            newCompanyVersion.set("bsed", curOrg.getDate("bsed"));
            newCompanyVersion.set("enable", curOrg.getString("enable"));
            map.put(ADMIN_COMPANY_KEY.getDynKey(), newCompanyVersion);
        }
    }

    /**
     * Group to company: the group entry is closed, and the org's existing company entry is the
     * base for a new company version, written only if company values changed.
     */
    private static class Group2CompRule extends OrgTypeChangeRule {

        @Override
        public boolean evaluate(Expression expression) {
            // The cast assumes every expression passed in is an OrgInfoExpression; any other
            // Expression type throws ClassCastException here and in each sibling rule's evaluate.
            OrgInfoExpression orgInfoExpression = (OrgInfoExpression) expression;
            Pair<AdminOrgType, AdminOrgType> typePair = orgInfoExpression.getTypePair();
            if (typePair.getKey() == AdminOrgType.GROUP
                    && typePair.getValue() == AdminOrgType.COMPANY) {
                return true;
            }
            return false;
        }


        @Override
        protected void doExecute(OrgInfoExpression orgInfoExpression, Pair<AdminOrgType, AdminOrgType> typePair, DynamicObject curOrg, long curOrgId, Map<String, DynamicObject> map) {
            DynamicObject groupDyn = orgInfoExpression.getGroupInfoMap().get(curOrgId);
            invalidEntity(groupDyn, curOrg, ADMIN_GROUP_KEY.getDynKey(), map, GROUP_PROPS);
            DynamicObject oldCompanyDyn = orgInfoExpression.getCompanyInfoMap().get(curOrgId);
            addNewCompanyHisVersion(curOrg, map, oldCompanyDyn);
        }
    }


    /**
     * Group to region: both the group and the company entries are closed, and no new entry of any
     * kind is produced.
     */
    private static class Group2RegionRule extends OrgTypeChangeRule {

        @Override
        public boolean evaluate(Expression expression) {
            OrgInfoExpression orgInfoExpression = (OrgInfoExpression) expression;
            Pair<AdminOrgType, AdminOrgType> typePair = orgInfoExpression.getTypePair();
            if (typePair.getKey() == AdminOrgType.GROUP
                    && typePair.getValue() == AdminOrgType.REGION) {
                return true;
            }
            return false;
        }


        @Override
        protected void doExecute(OrgInfoExpression orgInfoExpression, Pair<AdminOrgType, AdminOrgType> typePair, DynamicObject curOrg, long curOrgId, Map<String, DynamicObject> map) {
            DynamicObject groupDyn = orgInfoExpression.getGroupInfoMap().get(curOrgId);
            invalidEntity(groupDyn, curOrg, ADMIN_GROUP_KEY.getDynKey(), map, GROUP_PROPS);
            DynamicObject companyDyn = orgInfoExpression.getCompanyInfoMap().get(curOrgId);
            invalidEntity(companyDyn, curOrg, ADMIN_COMPANY_KEY.getDynKey(), map, COMPANY_PROPS);
        }
    }


    /**
     * Group to department: group and company entries are closed, and a department entry is copied
     * from the old one or built new.
     */
    private static class Group2DepartmentRule extends OrgTypeChangeRule {

        @Override
        public boolean evaluate(Expression expression) {
            OrgInfoExpression orgInfoExpression = (OrgInfoExpression) expression;
            Pair<AdminOrgType, AdminOrgType> typePair = orgInfoExpression.getTypePair();
            if (typePair.getKey() == AdminOrgType.GROUP
                    && typePair.getValue() == AdminOrgType.DEPARTMENT) {
                return true;
            }
            return false;
        }


        @Override
        protected void doExecute(OrgInfoExpression orgInfoExpression, Pair<AdminOrgType, AdminOrgType> typePair, DynamicObject curOrg, long curOrgId, Map<String, DynamicObject> map) {
            // Each call writes a different key, so the three entries in the map never overwrite
            // one another.
            DynamicObject groupDyn = orgInfoExpression.getGroupInfoMap().get(curOrgId);
            invalidEntity(groupDyn, curOrg, ADMIN_GROUP_KEY.getDynKey(), map, GROUP_PROPS);
            DynamicObject companyDyn = orgInfoExpression.getCompanyInfoMap().get(curOrgId);
            invalidEntity(companyDyn, curOrg, ADMIN_COMPANY_KEY.getDynKey(), map, COMPANY_PROPS);
            DynamicObject orgOldDepartmentDyn = orgInfoExpression.getDepartmentInfoMap().get(curOrgId);
            map.put(ADMIN_DEPARTMENT_KET.getDynKey(), genNewOrModifyDyn(curOrg, ADMIN_DEPARTMENT_KET.getDynKey(), orgOldDepartmentDyn, DEPARTMENT_PROPS));
        }
    }


    /**
     * Company to group: a group entry is always written, copied or new, while the company entry
     * gets a new version only when its values changed.
     */
    private static class Company2GroupRule extends OrgTypeChangeRule {

        @Override
        public boolean evaluate(Expression expression) {
            OrgInfoExpression orgInfoExpression = (OrgInfoExpression) expression;
            Pair<AdminOrgType, AdminOrgType> typePair = orgInfoExpression.getTypePair();
            if (typePair.getKey() == AdminOrgType.COMPANY
                    && typePair.getValue() == AdminOrgType.GROUP) {
                return true;
            }
            return false;
        }


        @Override
        protected void doExecute(OrgInfoExpression orgInfoExpression, Pair<AdminOrgType, AdminOrgType> typePair, DynamicObject curOrg, long curOrgId, Map<String, DynamicObject> map) {
            DynamicObject oldOrgGroup = orgInfoExpression.getGroupInfoMap().get(curOrgId);
            map.put(ADMIN_GROUP_KEY.getDynKey(), genNewOrModifyDyn(curOrg, ADMIN_GROUP_KEY.getDynKey(), oldOrgGroup, GROUP_PROPS));
            DynamicObject oldCompany = orgInfoExpression.getCompanyInfoMap().get(curOrgId);
            addNewCompanyHisVersion(curOrg, map, oldCompany);
        }
    }


    /**
     * Company to region: only the company entry is closed.
     */
    private static class Company2RegionRule extends OrgTypeChangeRule {

        @Override
        public boolean evaluate(Expression expression) {
            OrgInfoExpression orgInfoExpression = (OrgInfoExpression) expression;
            Pair<AdminOrgType, AdminOrgType> typePair = orgInfoExpression.getTypePair();
            if (typePair.getKey() == AdminOrgType.COMPANY
                    && typePair.getValue() == AdminOrgType.REGION) {
                return true;
            }
            return false;
        }


        @Override
        protected void doExecute(OrgInfoExpression orgInfoExpression, Pair<AdminOrgType, AdminOrgType> typePair, DynamicObject curOrg, long curOrgId, Map<String, DynamicObject> map) {
            DynamicObject oldCompany = orgInfoExpression.getCompanyInfoMap().get(curOrgId);
            invalidEntity(oldCompany, curOrg, ADMIN_COMPANY_KEY.getDynKey(), map, COMPANY_PROPS);
        }
    }


    /**
     * Company to department: the company entry is closed and a department entry is written, copied
     * or new.
     */
    private static class Company2DepartmentRule extends OrgTypeChangeRule {

        @Override
        public boolean evaluate(Expression expression) {
            OrgInfoExpression orgInfoExpression = (OrgInfoExpression) expression;
            Pair<AdminOrgType, AdminOrgType> typePair = orgInfoExpression.getTypePair();
            if (typePair.getKey() == AdminOrgType.COMPANY
                    && typePair.getValue() == AdminOrgType.DEPARTMENT) {
                return true;
            }
            return false;
        }


        @Override
        protected void doExecute(OrgInfoExpression orgInfoExpression, Pair<AdminOrgType, AdminOrgType> typePair, DynamicObject curOrg, long curOrgId, Map<String, DynamicObject> map) {
            DynamicObject oldCompanyInfo = orgInfoExpression.getCompanyInfoMap().get(curOrgId);
            invalidEntity(oldCompanyInfo, curOrg, ADMIN_COMPANY_KEY.getDynKey(), map, COMPANY_PROPS);
            DynamicObject oldOrgDepartment = orgInfoExpression.getDepartmentInfoMap().get(curOrgId);
            map.put(ADMIN_DEPARTMENT_KET.getDynKey(), genNewOrModifyDyn(curOrg, ADMIN_DEPARTMENT_KET.getDynKey(), oldOrgDepartment, DEPARTMENT_PROPS));
        }
    }


    /**
     * Department to group: the department entry is closed, and both group and company entries are
     * always written through genNewOrModifyDyn, so the company entry does not wait for a value
     * change as it does in addNewCompanyHisVersion.
     */
    private static class Department2GroupRule extends OrgTypeChangeRule {

        @Override
        public boolean evaluate(Expression expression) {
            OrgInfoExpression orgInfoExpression = (OrgInfoExpression) expression;
            Pair<AdminOrgType, AdminOrgType> typePair = orgInfoExpression.getTypePair();
            if (typePair.getKey() == AdminOrgType.DEPARTMENT
                    && typePair.getValue() == AdminOrgType.GROUP) {
                return true;
            }
            return false;
        }


        @Override
        protected void doExecute(OrgInfoExpression orgInfoExpression, Pair<AdminOrgType, AdminOrgType> typePair, DynamicObject curOrg, long curOrgId, Map<String, DynamicObject> map) {
            DynamicObject oldDepartmentInfo = orgInfoExpression.getDepartmentInfoMap().get(curOrgId);
            invalidEntity(oldDepartmentInfo, curOrg, ADMIN_DEPARTMENT_KET.getDynKey(), map, DEPARTMENT_PROPS);
            DynamicObject oldOrgGroup = orgInfoExpression.getGroupInfoMap().get(curOrgId);
            map.put(ADMIN_GROUP_KEY.getDynKey(), genNewOrModifyDyn(curOrg, ADMIN_GROUP_KEY.getDynKey(), oldOrgGroup, GROUP_PROPS));
            DynamicObject oldOrgCompany = orgInfoExpression.getCompanyInfoMap().get(curOrgId);
            map.put(ADMIN_COMPANY_KEY.getDynKey(), genNewOrModifyDyn(curOrg, ADMIN_COMPANY_KEY.getDynKey(), oldOrgCompany, COMPANY_PROPS));
        }
    }


    /**
     * Department to company: the department entry is closed and a company entry is always written,
     * copied or new.
     */
    private static class Department2CompanyRule extends OrgTypeChangeRule {

        @Override
        public boolean evaluate(Expression expression) {
            OrgInfoExpression orgInfoExpression = (OrgInfoExpression) expression;
            Pair<AdminOrgType, AdminOrgType> typePair = orgInfoExpression.getTypePair();
            if (typePair.getKey() == AdminOrgType.DEPARTMENT
                    && typePair.getValue() == AdminOrgType.COMPANY) {
                return true;
            }
            return false;
        }


        @Override
        protected void doExecute(OrgInfoExpression orgInfoExpression, Pair<AdminOrgType, AdminOrgType> typePair, DynamicObject curOrg, long curOrgId, Map<String, DynamicObject> map) {
            DynamicObject oldDepartmentInfo = orgInfoExpression.getDepartmentInfoMap().get(curOrgId);
            invalidEntity(oldDepartmentInfo, curOrg, ADMIN_DEPARTMENT_KET.getDynKey(), map, DEPARTMENT_PROPS);
            DynamicObject oldOrgCompany = orgInfoExpression.getCompanyInfoMap().get(curOrgId);
            map.put(ADMIN_COMPANY_KEY.getDynKey(), genNewOrModifyDyn(curOrg, ADMIN_COMPANY_KEY.getDynKey(), oldOrgCompany, COMPANY_PROPS));
        }
    }


    /**
     * Department to region: only the department entry is closed.
     */
    private static class Department2RegionRule extends OrgTypeChangeRule {

        @Override
        public boolean evaluate(Expression expression) {
            OrgInfoExpression orgInfoExpression = (OrgInfoExpression) expression;
            Pair<AdminOrgType, AdminOrgType> typePair = orgInfoExpression.getTypePair();
            if (typePair.getKey() == AdminOrgType.DEPARTMENT
                    && typePair.getValue() == AdminOrgType.REGION) {
                return true;
            }
            return false;
        }


        @Override
        protected void doExecute(OrgInfoExpression orgInfoExpression, Pair<AdminOrgType, AdminOrgType> typePair, DynamicObject curOrg, long curOrgId, Map<String, DynamicObject> map) {
            DynamicObject oldDepartmentInfo = orgInfoExpression.getDepartmentInfoMap().get(curOrgId);
            invalidEntity(oldDepartmentInfo, curOrg, ADMIN_DEPARTMENT_KET.getDynKey(), map, DEPARTMENT_PROPS);
        }
    }


    /**
     * Type unchanged: a new history version is added only where the type-specific values changed.
     */
    private static class OrgTypeNotChangeRule extends OrgTypeChangeRule {
        /**
         * Matches any pair whose two sides are the same type, including REGION to REGION, which
         * reaches the default branch below and yields an empty map.
         */
        @Override
        public boolean evaluate(Expression expression) {
            OrgInfoExpression orgInfoExpression = (OrgInfoExpression) expression;
            Pair<AdminOrgType, AdminOrgType> typePair = orgInfoExpression.getTypePair();
            if (typePair.getKey() == typePair.getValue()) {
                return true;
            }
            return false;
        }


        @Override
        protected void doExecute(OrgInfoExpression orgInfoExpression, Pair<AdminOrgType, AdminOrgType> typePair, DynamicObject curOrg, long curOrgId, Map<String, DynamicObject> map) {
            // Cases are chosen by the old type; since both types are equal here, the new type
            // would pick the same case.
            switch (typePair.getKey()) {
                case GROUP:
                    DynamicObject oldOrgGroupInfo = orgInfoExpression.getGroupInfoMap().get(curOrgId);
                    // A group entry is written only when groupvision or groupmission differ from
                    // the old entry. The company check that follows runs either way, so an
                    // unchanged group with a renamed org still gets a company version.
                    if (!HRDyObjectUtils.compareDyValue(curOrg, oldOrgGroupInfo, GROUP_PROPS)) {
                        DynamicObject groupDyn = genNewOrModifyDyn(curOrg, ADMIN_GROUP_KEY.getDynKey(), oldOrgGroupInfo, GROUP_PROPS);
                        map.put(ADMIN_GROUP_KEY.getDynKey(), groupDyn);
                    }
                    DynamicObject oldOrgCompany = orgInfoExpression.getCompanyInfoMap().get(curOrgId);
                    addNewCompanyHisVersion(curOrg, map, oldOrgCompany);
                    break;
                case COMPANY:
                    DynamicObject oldOrgCompanyInfo = orgInfoExpression.getCompanyInfoMap().get(curOrgId);
                    addNewCompanyHisVersion(curOrg, map, oldOrgCompanyInfo);
                    break;
                case DEPARTMENT:
                    DynamicObject oldOrgDepartmentInfo = orgInfoExpression.getDepartmentInfoMap().get(curOrgId);
                    // The whole current org and the old department entry are logged before the old
                    // entry's fields are read below.
                    LOGGER.info(String.format(Locale.ROOT,
                            "OrgTypeNotChangeRule.doExecute() curOrg: %s, oldOrgDepartmentInfo: %s", curOrg, oldOrgDepartmentInfo));

                    // The department type is compared by id, and the status as a string. For
                    // example, ids 10 and 12 with the same status give a new department version,
                    // while the same id and the same status give none.
                    if (curOrg.getLong("departmenttype.id") != oldOrgDepartmentInfo.getLong("departmenttype.id")
                            || !HRStringUtils.equals(curOrg.getString("enable"), oldOrgDepartmentInfo.getString("enable"))) {
                        DynamicObject departmentDyn = genNewOrModifyDyn(curOrg, ADMIN_DEPARTMENT_KET.getDynKey(), oldOrgDepartmentInfo, DEPARTMENT_PROPS);
                        map.put(ADMIN_DEPARTMENT_KET.getDynKey(), departmentDyn);
                    }
                // The DEPARTMENT case has no break and falls into this branch, which only breaks.
                default:
                    break;
            }
        }
    }


    /**
     * Region to any other type: there is no region entry to close, so only the entries the new
     * type needs are written, each copied or new.
     */
    private static class RegionChangeToOtherRule extends OrgTypeChangeRule {

        @Override
        public boolean evaluate(Expression expression) {
            OrgInfoExpression orgInfoExpression = (OrgInfoExpression) expression;
            Pair<AdminOrgType, AdminOrgType> typePair = orgInfoExpression.getTypePair();
            // The second test leaves REGION to REGION to OrgTypeNotChangeRule, so the two rules
            // never match the same pair.
            if (typePair.getKey() == AdminOrgType.REGION
                    && typePair.getKey() != typePair.getValue()) {
                return true;
            }
            return false;
        }


        @Override
        protected void doExecute(OrgInfoExpression orgInfoExpression, Pair<AdminOrgType, AdminOrgType> typePair, DynamicObject curOrg, long curOrgId, Map<String, DynamicObject> map) {
            switch (typePair.getValue()) {
                // A group gets both a group and a company entry, just as in Department2GroupRule.
                case GROUP:
                    DynamicObject oldOrgGroup = orgInfoExpression.getGroupInfoMap().get(curOrgId);
                    map.put(ADMIN_GROUP_KEY.getDynKey(), genNewOrModifyDyn(curOrg, ADMIN_GROUP_KEY.getDynKey(), oldOrgGroup, GROUP_PROPS));
                    DynamicObject oldCompany = orgInfoExpression.getCompanyInfoMap().get(curOrgId);
                    map.put(ADMIN_COMPANY_KEY.getDynKey(), genNewOrModifyDyn(curOrg, ADMIN_COMPANY_KEY.getDynKey(), oldCompany, COMPANY_PROPS));
                    break;
                case COMPANY:
                    DynamicObject oldOrgCompany = orgInfoExpression.getCompanyInfoMap().get(curOrgId);
                    map.put(ADMIN_COMPANY_KEY.getDynKey(), genNewOrModifyDyn(curOrg, ADMIN_COMPANY_KEY.getDynKey(), oldOrgCompany, COMPANY_PROPS));
                    break;
                case DEPARTMENT:
                    DynamicObject oldOrgDepartment = orgInfoExpression.getDepartmentInfoMap().get(curOrgId);
                    map.put(ADMIN_DEPARTMENT_KET.getDynKey(), genNewOrModifyDyn(curOrg, ADMIN_DEPARTMENT_KET.getDynKey(), oldOrgDepartment, DEPARTMENT_PROPS));
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Shared base of every built-in rule: execute does the common casting and lookups once, and
     * each subclass supplies only doExecute and its own evaluate.
     */
    private abstract static class OrgTypeChangeRule implements Rule<Map<String, DynamicObject>> {
        @Override
        public Map<String, DynamicObject> execute(Expression expression) {
            OrgInfoExpression orgInfoExpression = (OrgInfoExpression) expression;
            Pair<AdminOrgType, AdminOrgType> typePair = orgInfoExpression.getTypePair();
            DynamicObject curOrg = orgInfoExpression.getCurOrg();
            // The org id is the key used to find the old group, company and department entries in
            // the expression's maps.
            long curOrgId = curOrg.getLong("id");
            // history entity key -> history entry to save
            Map<String, DynamicObject> map = new HashMap<>();
            // doExecute may leave the map empty; the caller then gets an empty map, the same
            // result as from DefaultRule.
            doExecute(orgInfoExpression, typePair, curOrg, curOrgId, map);
            return map;
        }

        protected abstract void doExecute(OrgInfoExpression orgInfoExpression, Pair<AdminOrgType, AdminOrgType> typePair, DynamicObject curOrg, long curOrgId, Map<String, DynamicObject> map);
    }

    /**
     * Its evaluate always returns false, so even if it were added to the list it would never be
     * chosen there; process uses it only as the fallback when no rule matches.
     */
    private static class DefaultRule implements Rule<Map<String, DynamicObject>> {

        @Override
        public boolean evaluate(Expression expression) {
            return false;
        }

        @Override
        public Map<String, DynamicObject> execute(Expression expression) {
            // A new, mutable map is returned on each call, so callers may add to the result.
            return new HashMap<>();
        }
    }


    /**
     * Entry point: callers pass an OrgInfoExpression to process and get back the history entries
     * to save, keyed by history entity key.
     */
    public static class RuleEngine {
        /**
         * Static and shared by every caller, so setRules and addRule change which rules every
         * later process call sees.
         */
        private static List<Rule<Map<String, DynamicObject>>> rules = new ArrayList<>();

        static {
            // process takes the first match, so list order decides which rule wins when more than
            // one matches. The eleven built-in rules accept disjoint type pairs, so for them order
            // matters only once more rules are added.
            rules.add(new Group2CompRule());
            rules.add(new Group2RegionRule());
            rules.add(new Group2DepartmentRule());
            rules.add(new Company2DepartmentRule());
            rules.add(new Company2GroupRule());
            rules.add(new Company2RegionRule());
            rules.add(new Department2CompanyRule());
            rules.add(new Department2GroupRule());
            rules.add(new Department2RegionRule());
            rules.add(new OrgTypeNotChangeRule());
            rules.add(new RegionChangeToOtherRule());
        }

        public static Map<String, DynamicObject> process(Expression expression) {
            // Rules are tried in list order and evaluation stops at the first one that accepts.
            // For example, GROUP to DEPARTMENT tests the first two rules, selects
            // Group2DepartmentRule, and never calls evaluate on the rest.
            return rules.stream().filter(r -> r.evaluate(expression)).findFirst().orElseGet(DefaultRule::new).execute(expression);
        }

        /**
         * The live list itself is returned, not a copy, so changes made through it affect process.
         */
        public static List<Rule<Map<String, DynamicObject>>> getRules() {
            return rules;
        }

        /**
         * The given list becomes the one addRule appends to; if it does not support add, addRule
         * throws UnsupportedOperationException.
         */
        public static void setRules(List<Rule<Map<String, DynamicObject>>> rules) {
            RuleEngine.rules = rules;
        }

        /**
         * Appended rules come after all built-in ones, so a new rule is reached only for type
         * pairs that no earlier rule accepts.
         */
        public static void addRule(Rule<Map<String, DynamicObject>> rule) {
            RuleEngine.rules.add(rule);
        }
    }

}
