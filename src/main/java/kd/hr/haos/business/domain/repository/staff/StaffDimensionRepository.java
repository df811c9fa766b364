/*
 * Reads records of haos_dynamicdimension through one HRBaseServiceHelper that the constructor
 * creates and every method shares, behind a lazily built singleton. The methods differ in the
 * fields they select and the filter they apply. Some load whole objects, others query named
 * columns, one returns a single record by its staffdimension value, and one finds records whose
 * entry rows point at a given staff bill.
 */
package kd.hr.haos.business.domain.repository.staff;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class StaffDimensionRepository {

    private HRBaseServiceHelper serviceHelper;

    public StaffDimensionRepository(){
        serviceHelper = new HRBaseServiceHelper("haos_dynamicdimension");
    }

    /**
     * Holder class: the JVM initializes it only when getInstance is first called, so the shared
     * instance is built once and only on demand; the public constructor still lets callers make
     * separate instances with their own helper.
     */
    private static class StaffDimensionInstance{
        private static StaffDimensionRepository INSTANCE = new StaffDimensionRepository();
    }

    public static StaffDimensionRepository getInstance(){
        return StaffDimensionInstance.INSTANCE;
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter qFilter){
        DynamicObject[] querys = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        return querys;
    }

    public DynamicObject[] loadAllDynamicObjectArray(){
        // The filter compares the constant 1 with 1, so it is true for every row and the whole
        // table is loaded as full objects.
        QFilter alwaysEqualsFilter = new QFilter("1","=",1);
        DynamicObject[] querys = serviceHelper.loadDynamicObjectArray(new QFilter[]{alwaysEqualsFilter});
        return querys;
    }

    public DynamicObject[] listAllDimension(){
        String field = "id,number,name,staffdimension,basedata,mappersoninfo,mapfieldflag,byposorgrestaff,staffstartflag,staffendflag";
        // Unlike listDimension, this also selects basedata and leaves out the three records whose
        // ids are 1010, 1020 and 1050.
        QFilter excludeQfilter = new QFilter("id","not in", Lists.newArrayList(1010L,1020L,1050L));
        DynamicObject[] dimensionArray = serviceHelper.query(field, new QFilter[] { excludeQfilter });
        return dimensionArray;
    }

    public DynamicObject[] listDimension(){
        String field = "id,number,name,staffdimension,mappersoninfo,mapfieldflag,byposorgrestaff,staffstartflag,staffendflag";
        // Always-true filter: every dimension is returned, including those three ids, but basedata
        // is not selected.
        QFilter excludeQfilter = new QFilter("1","=","1");
        DynamicObject[] dimensionArray = serviceHelper.query(field, new QFilter[] { excludeQfilter });
        return dimensionArray;
    }

    /**
     * 维度标识获取维度基本信息
     *
     * @param dimensionIdentify 维度标识
     * @return 维度基本信息
     */
    public DynamicObject getDimensionByIdentify(String dimensionIdentify) {
        String field = "id,number,name,staffdimension,basedata";
        QFilter dimensionIdentifyQFilter = new QFilter("staffdimension", "=", dimensionIdentify);
        // queryOne yields one record for the staffdimension value, with only id, number, name,
        // staffdimension and basedata filled.
        DynamicObject dimensionObj = serviceHelper.queryOne(field, new QFilter[] { dimensionIdentifyQFilter });
        return dimensionObj;
    }

    /**
     *
     * @param staffbill 编制底稿id
     */
    public DynamicObject[] queryStaffDynamicdimensionByStaffbill(String staffbill){
        // The filter reaches into the entryentity rows, so a record matches when one of its entry
        // rows holds this staffbill, and it is loaded whole.
        QFilter staffbillFilter = new QFilter("entryentity.staffbill", "=", staffbill);
        DynamicObject[] dyms = serviceHelper.loadDynamicObjectArray(new QFilter[] { staffbillFilter }) ;
        return dyms;
    }

}
