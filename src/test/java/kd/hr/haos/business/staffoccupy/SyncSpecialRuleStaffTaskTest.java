/*
 * Tests the job that syncs the persons of a business unit into staff occupation data, from
 * dispatch through the task run to the progress click handler. Person lookups go to stubbed
 * dispatch services. Org lookups return person 7, whose info holds one job relation and one
 * employee with labor relation type 3. runDispatchedJob dispatches the job, passes its parameters
 * through a JSON round trip and runs the task directly. The tests then check the resulting rows, a
 * dimension with no rows for the person, and the progress form and result message.
 */
package kd.hr.haos.business.staffoccupy;

import kd.bos.servicehelper.DispatchServiceHelper;
import static kd.hr.haos.business.staffoccupy.StaffOccupyData.d;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MemoryFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.business.task.SyncSpecialRuleStaffTask;
import kd.hr.haos.business.task.SyncSpecialRuleStaffTaskClick;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;

class SyncSpecialRuleStaffTaskTest {

    /**
     * Kept as a field because the registered lambda reads it on each call, so a test can add
     * entries after setUp and before the job runs.
     */
    private Map<String, Object> personInfo;

    @BeforeEach
    void setUp() {
        StaffOccupyData.reset();
        StaffOccupyData.yearlyPlan(3, "2");
        // Any org lookup answers with person 7, whatever the arguments.
        DispatchServiceHelper.register("hrpi", "IHRPIPersonService", "getPersonIdByOrgIds",
                args -> HrApiResponse.success(Collections.singleton(7L)));
        // One job relation: depemp 70 in admin org 100 for employee 700, starting on the same day
        // later passed as the sync date and open-ended.
        Map<String, Object> job = new HashMap<>();
        job.put("depemp", 70L);
        job.put("adminorg", 100L);
        job.put("employee", 700L);
        job.put("startdate", d("2024-01-01"));
        job.put("enddate", d("2999-12-31"));
        Map<String, Object> employee = new HashMap<>();
        employee.put("id", 700L);
        // Labor relation type 3 is the value expected on the synced dimension row.
        employee.put("laborreltype", 3L);
        personInfo = new HashMap<>();
        personInfo.put("hrpi_empposorgrel", new ArrayList<>(Collections.singletonList(job)));
        personInfo.put("hrpi_employee", Collections.singletonList(employee));
        DispatchServiceHelper.register("hrpi", "IHRPIPersonService", "personInfoByPersonId",
                args -> HrApiResponse.success(Collections.singletonMap(7L, personInfo)));
    }

    private void runDispatchedJob() {
        // Reset so that get(0) below is this dispatch.
        JobForm.reset();
        new SyncPersonStaffServiceImpl().dispatchSyncSpecialRuleStaffTask(10L, "sync", new CloseCallBack(this, "back"),
                new MemoryFormView("haos_staff"), d("2024-01-01"));
        // the platform hands the job's parameters to the task serialized
        Map<String, Object> params = JSON.parseObject(JSON.toJSONString(JobForm.getDispatched().get(0).getJobInfo().getParams()));

        // The task runs synchronously in this thread with the current context rather than through
        // a scheduler.
        new SyncSpecialRuleStaffTask().execute(RequestContext.get(), params);
    }

    @Test
    void dispatchedJobSyncsThePersonOfTheBuIntoAnOccupation() {
        runDispatchedJob();

        DynamicObject[] dims = new HRBaseServiceHelper("haos_orgpersonstaffinfo").query("id, orgperson, laborreltype", null);
        assertEquals(1, dims.length);
        assertEquals(3L, dims[0].getLong("laborreltype"));
        List<DynamicObject> details = new ArrayList<>();
        Collections.addAll(details, new HRBaseServiceHelper("haos_orgusestaffdetail").query("id, orgperson, bo, stafftype, personstaffinfo.person", null));
        assertEquals(1, details.size());
        // orgperson takes the job relation's depemp 70, and the person is 7 from the org lookup.
        assertEquals(70L, details.get(0).getLong("orgperson"));
        assertEquals(500L, details.get(0).getLong("bo"));
        assertEquals("1", details.get(0).getString("stafftype"));
        assertEquals(7L, details.get(0).getLong("personstaffinfo.person"));
        // Exactly one person staff info row is created for person 7.
        assertTrue(new HRBaseServiceHelper("haos_personstaffinfo").query("id", null).length == 1);
    }

    @Test
    void personWithNoRowsInANonSplitDimensionIsStillSynced() {
        // Adds a dimension read from hrpi_empjob that is not split by position-org relation, then
        // gives the person an empty list for it.
        HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("haos_dynamicdimension");
        DynamicObject dimension = dimensionHelper.generateEmptyDynamicObject();
        dimension.set("id", 2001L);
        dimension.set("staffdimension", "job");
        dimension.set("mappersoninfo", "hrpi_empjob");
        dimension.set("mapfieldflag", "job");
        dimension.set("byposorgrestaff", false);
        dimensionHelper.save(new DynamicObject[] {dimension});
        personInfo.put("hrpi_empjob", new ArrayList<>());

        runDispatchedJob();

        // The person is still synced into one row despite having nothing in that dimension.
        assertEquals(1, new HRBaseServiceHelper("haos_orgpersonstaffinfo").query("id", null).length);
    }

    @Test
    void dispatchedJobShowsProgressThenTheResult() {
        MemoryFormView view = new MemoryFormView("homs_parameterconsole");
        JobForm.reset();
        new SyncPersonStaffServiceImpl().dispatchSyncSpecialRuleStaffTask(10L, "sync", new CloseCallBack(this, "back"), view, d("2024-01-01"));

        JobFormInfo jobFormInfo = JobForm.getDispatched().get(0);
        Map<String, Object> jobParams = jobFormInfo.getJobInfo().getParams();
        // The job names the task class, wraps the single org id in a list and sets sourceType to
        // "1".
        assertEquals(SyncSpecialRuleStaffTask.class.getName(), jobFormInfo.getJobInfo().getTaskClassname());
        assertEquals(Collections.singletonList(10L), jobParams.get("orgId"));
        assertEquals("1", jobParams.get("sourceType"));

        // A registered task that is still running, so the first click must show progress.
        TaskInfo task = new TaskInfo("T1", "J1", "S1");
        task.setTaskEnd(false);
        task.setStatus("RUNNING");
        ScheduleServiceHelper.registerTask(task);
        SyncSpecialRuleStaffTaskClick click = new SyncSpecialRuleStaffTaskClick();
        MemoryFormView main = new MemoryFormView("main");
        click.init("T1", jobFormInfo, main, view);
        click.click(new ClickEventArgs());
        // While running, the click opens the progress form for task T1.
        assertEquals("sch_taskprogress", view.getShownForms().get(0).getFormId());
        assertEquals("T1", view.getShownForms().get(0).getCustomParams().get("sch_taskid"));

        // Once completed, the click clears the task, shows one message on the main view and lets
        // the handler be released.
        task.setTaskEnd(true);
        task.setStatus("COMPLETED");
        ClickEventArgs args = new ClickEventArgs();
        click.click(args);
        assertTrue(args.isClearTask());
        assertEquals(1, main.getMessages().size());
        assertTrue(click.release());
    }
}
