/*
 * Runs payroll task-center executions on a shared background thread pool, calling the remote
 * executeCloudColla operation of the hsas application once the task rule and its payroll activity
 * group pass validation. The list overload reads each map by fixed keys and hands every entry to
 * the single-task overload. That overload captures the caller's request context and installs it on
 * the worker thread. Validation also runs on the worker: on failure it sets status "E" and the
 * message on the task-center object and saves it. Exceptions inside a task are logged, never
 * rethrown.
 */
package kd.swc.hpdi.business.msgreceive;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class TaskCenterExecuteAsyncHelper {
    private static final Log log = LogFactory.getLog(TaskCenterExecuteAsyncHelper.class);

    /**
     * Static, so every caller shares this one pool; submit returns at once and tasks run
     * concurrently with the caller.
     */
    private static ExecutorService taskCenterExecuteExecutorService =
            ThreadPools.newExecutorService("HPDITaskCenterExecuteThreadPool", 10);

    /**
     * Holder class: the instance is built when getInstance first touches load, and the JVM runs
     * class initialization once.
     */
    private static class load {
        private static TaskCenterExecuteAsyncHelper taskCenterExecuteAsyncHelper = new TaskCenterExecuteAsyncHelper();
    }

    public static final TaskCenterExecuteAsyncHelper getInstance() {
        return load.taskCenterExecuteAsyncHelper;
    }

    /**
     * 触发跨业务协作中心执行
     */
    public void executeTaskCenter(List<Map<String, Object>> multiExecuteTaskDatas) {
        // An empty list submits nothing. A value of the wrong type throws ClassCastException on
        // the caller's thread, and the remaining entries are not submitted; a missing key just
        // yields null.
        for (Map<String, Object> multiExecuteTaskData : multiExecuteTaskDatas) {
            DynamicObject taskRuleDyobj = (DynamicObject) multiExecuteTaskData.get("taskrule");
            DynamicObject taskCenterDyobj = (DynamicObject) multiExecuteTaskData.get("taskcenter");
            String msgSubNo = (String) multiExecuteTaskData.get("msgsubno");
            String eventId = (String) multiExecuteTaskData.get("actionevent");
            String msgParams = (String) multiExecuteTaskData.get("msgparams");
            executeTaskCenter(taskCenterDyobj, taskRuleDyobj, msgSubNo, eventId, msgParams);
        }
    }

    /**
     * 触发跨业务协作中心执行
     *
     * @param taskCenterDyobj 任务中心对象
     * @param taskRuleDyobj 任务规则对象
     * @param msgSubNo 协作标识
     * @param eventId 协作事件
     * @param msgParams 协作参数
     */
    public void executeTaskCenter(DynamicObject taskCenterDyobj, DynamicObject taskRuleDyobj, String msgSubNo, String eventId, String msgParams) {
        // Read on the calling thread, before submit, so the worker can install the same context
        // with copyAndSet before any service call.
        RequestContext ctx = RequestContext.get();
        // The returned Future is dropped, so outcomes show only in the log and in the saved
        // task-center status.
        taskCenterExecuteExecutorService.submit(() -> {
            RequestContext.copyAndSet(ctx);
            try {
                if (validatePreExecuteTask(taskCenterDyobj, taskRuleDyobj)) {
                    DynamicObjectCollection entryentities = taskRuleDyobj.getDynamicObjectCollection("entryentity");
                    // A rule without entries passes validation and ends here.
                    if (!entryentities.isEmpty()) {
                        // Uses the same first entry that validation checked, so the group id
                        // matches the validated one.
                        String payRollActGrpId = entryentities.get(0).getString("payrollactg.id");
                        String taskCenterId = taskCenterDyobj.getString("id");
                        log.info("*** 触发跨业务协作执行中心开始 ***");
                        SWCMServiceUtils.invokeSWCService("hsas", "IHSASService", "executeCloudColla",
                                new Object[]{taskCenterId, payRollActGrpId, msgSubNo, eventId, msgParams});
                        log.info("*** 触发跨业务协作执行中心结束 ***");
                    } else {
                        log.info("*** 任务规则搜索不到发薪活动组,执行中心结束 ***");
                    }
                }
            } catch (Exception e) {
                // Failures here, including the remote call, are only logged and do not update the
                // task-center status.
                log.error(e);
            }
        });
    }

    /**
     * 预执行任务校验，失败时回写任务中心执行状态
     */
    private boolean validatePreExecuteTask(DynamicObject taskCenterDyobj, DynamicObject taskRuleDyobj) {
        // An empty message means valid; any non-empty text fails the check.
        String errorMsg = "";
        // A null rule means it was deleted; the group is only looked up when the rule has entries.
        if (null != taskRuleDyobj) {
            DynamicObjectCollection entryentities = taskRuleDyobj.getDynamicObjectCollection("entryentity");
            if (!entryentities.isEmpty()) {
                String payRollActGrpId = entryentities.get(0).getString("payrollactg.id");
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hpdi_payrollactg");
                // A missing id returns null, which the next call reports as a deleted group.
                DynamicObject payRollActGrpDyobj = serviceHelper.queryOne("id, name, status, enable", payRollActGrpId);
                errorMsg = getPayRollActGrpErrorMsg(payRollActGrpDyobj);
            }
        } else {
            errorMsg = ResManager.loadKDString("任务规则已被删除",
                    "TaskCenterExecuteAsyncHelper_0", "swc-hpdi-business",
                    new Object[0]);
        }
        // Example: status "C" and enable "1" leave the message empty, so this returns true; status
        // "A" yields the not-audited message, the object is saved with "E" and false is returned.
        if (SWCStringUtils.isEmpty(errorMsg)) {
            return true;
        } else {
            taskCenterDyobj.set("taskexecutestatus", "E");
            taskCenterDyobj.set("executefailmsg", errorMsg);
            SaveServiceHelper.update(taskCenterDyobj);
            return false;
        }
    }

    /**
     * 获取发薪活动组错误信息
     */
    private String getPayRollActGrpErrorMsg(DynamicObject payRollActGrpDyobj) {
        String errorMsg = "";
        // Checks run in order (missing, status not "C", enable not "1"), and only the first
        // failing reason is reported.
        if (null == payRollActGrpDyobj) {
            errorMsg = ResManager.loadKDString("发薪活动组已被删除",
                    "TaskCenterExecuteAsyncHelper_1", "swc-hpdi-business",
                    new Object[0]);
        } else if (!SWCStringUtils.equals(payRollActGrpDyobj.getString("status"), "C")) {
            // The loaded text holds a %s that is filled with the group's name.
            errorMsg = String.format(ResManager.loadKDString("发薪活动组（%s）数据状态不是已审核",
                    "TaskCenterExecuteAsyncHelper_2", "swc-hpdi-business",
                    new Object[0]), payRollActGrpDyobj.getString("name"));
        } else if (!SWCStringUtils.equals(payRollActGrpDyobj.getString("enable"), "1")) {
            errorMsg = String.format(ResManager.loadKDString("发薪活动组（%s）已被禁用",
                    "TaskCenterExecuteAsyncHelper_3", "swc-hpdi-business",
                    new Object[0]), payRollActGrpDyobj.getString("name"));
        }
        return errorMsg;
    }
}
