/*
 * Creates hpdi_taskcenter records for org-level message records on a background pool. Each record
 * is matched to an enabled task rule with status C by its org and subscription number. A matched
 * record gets a new task center, is marked taskcreatestatus C and linked to that task center, and
 * the task is handed to TaskCenterExecuteAsyncHelper. An unmatched record is marked A. The batch
 * overload loads all rules in one query and indexes them by org id and subscription number, while
 * the single overload queries one rule.
 */
package kd.swc.hpdi.business.msgreceive;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 任务中心创建异步帮助类
 *
 */
public class TaskCenterCreateAsyncHelper {
    private static final Log log = LogFactory.getLog(TaskCenterCreateAsyncHelper.class);

    /**
     * A separate pool of size 8 from the mapping pool, so task creation queued by mapping workers
     * runs on its own threads.
     */
    private static ExecutorService taskCenterCreateExecutorService = ThreadPools.newExecutorService(
            "HPDITaskCenterCreateThreadPool", 8);

    /**
     * Holder class: the instance is built once, on the first getInstance call.
     */
    private static class load {
        private static TaskCenterCreateAsyncHelper taskCenterCreateAsyncHelper
            = new TaskCenterCreateAsyncHelper();
    }

    public static final TaskCenterCreateAsyncHelper getInstance() {
        return TaskCenterCreateAsyncHelper.load.taskCenterCreateAsyncHelper;
    }


    /**
     * 创建任务中心(多条)
     * @param orgMsgReceiveCenterDyobjs 组织级消息接受中心日志
     */
    public void createTaskCenter(DynamicObject[] orgMsgReceiveCenterDyobjs) {
        // Captured on the calling thread and reinstalled in the worker; genTaskCenterDyobj takes
        // creator and modifier from it.
        RequestContext ctx = RequestContext.get();
        taskCenterCreateExecutorService.submit(()->{
            RequestContext.copyAndSet(ctx);
            log.info("***** 开始创建任务中心");
            try {
                // One query covers the whole batch. If it finds no rule at all, every record is
                // marked unmatched with a failure message.
                Table<String, String, DynamicObject> taskRuleTable = this.getTaskRuleTable(orgMsgReceiveCenterDyobjs);
                log.info("***** 获取任务规则 " + taskRuleTable);
                if (!taskRuleTable.isEmpty()) {
                    List<Map<String, Object>> multiExecuteTaskDatas = new ArrayList<>(10);
                    List<DynamicObject> taskCenterDyobjs = new ArrayList<>(10);
                    for (DynamicObject orgMsgReceiveCenterDyobj : orgMsgReceiveCenterDyobjs) {
                        // Read as strings so the lookup matches the table keys, which come from
                        // getString on the rule's createorg.id and msgsubscriber.msgsubno.
                        String orgId = orgMsgReceiveCenterDyobj.getString("org.id");
                        String msgSubNo = orgMsgReceiveCenterDyobj.getString("msgsubno");
                        DynamicObject taskRuleDyobj = taskRuleTable.get(orgId, msgSubNo);
                        if (null != taskRuleDyobj) {
                            DynamicObject taskCenterDyobj = this.genTaskCenterDyobj(taskRuleDyobj, orgMsgReceiveCenterDyobj);
                            orgMsgReceiveCenterDyobj.set("taskcreatestatus", "C");
                            orgMsgReceiveCenterDyobj.set("msgfailmsg", "");
                            orgMsgReceiveCenterDyobj.set("taskcreatedate", taskCenterDyobj.get("createtime"));
                            // taskcenter can be linked before the task center is saved because
                            // genTaskCenterDyobj already assigned its id.
                            orgMsgReceiveCenterDyobj.set("taskcenter", taskCenterDyobj.get("id"));
                            taskCenterDyobjs.add(taskCenterDyobj);
                            // Each entry carries the rule, the new task center, and the message's
                            // subscription number, action event and params for the executor.
                            Map<String, Object> multiExecuteTaskData = new HashMap<>(4);
                            multiExecuteTaskData.put("taskrule", taskRuleDyobj);
                            multiExecuteTaskData.put("taskcenter", taskCenterDyobj);
                            multiExecuteTaskData.put("msgsubno", orgMsgReceiveCenterDyobj.getString("msgsubno"));
                            multiExecuteTaskData.put("actionevent", orgMsgReceiveCenterDyobj.getString("actionevent"));
                            multiExecuteTaskData.put("msgparams", orgMsgReceiveCenterDyobj.getString("msgparams"));
                            multiExecuteTaskDatas.add(multiExecuteTaskData);
                        } else {
                            // Unmatched records in a batch that found other rules get A, but
                            // unlike rewriteNotTaskRuleMatch they get no failure message.
                            orgMsgReceiveCenterDyobj.set("taskcreatestatus", "A");
                        }
                    }
                    // Task centers are saved first, execution is requested next, and the org
                    // records are updated last. If anything throws, the catch sets every record in
                    // the batch to A, but task centers already saved stay saved.
                    SaveServiceHelper.save(taskCenterDyobjs.toArray(new DynamicObject[0]));
                    log.info("***** 创建任务成功");
                    if (!multiExecuteTaskDatas.isEmpty()) {
                        TaskCenterExecuteAsyncHelper.getInstance().executeTaskCenter(multiExecuteTaskDatas);
                    }
                    SaveServiceHelper.update(orgMsgReceiveCenterDyobjs);
                } else {
                    this.rewriteNotTaskRuleMatch(orgMsgReceiveCenterDyobjs);
                }
            } catch (Exception e) {
                log.error(e);
                MsgReceiveHelper.setDyobjValueRecursively(orgMsgReceiveCenterDyobjs, "taskcreatestatus", "A");
                SaveServiceHelper.update(orgMsgReceiveCenterDyobjs);
            }
        });
    }


    /**
     * 获取任务规则表：{{org.id}{msgsubno: dyobj}...}
     * @param orgMsgReceiveCenterDyobjs 组织级消息接受中心日志
     * @return 按组织ID和订阅编号索引的任务规则
     */
    private Table<String, String, DynamicObject> getTaskRuleTable(DynamicObject[] orgMsgReceiveCenterDyobjs) {
        // Example: records (org 1, sub X) and (org 2, sub Y) produce one filter matching org 1
        // with X or org 2 with Y, each also requiring status C and enable 1. A single query then
        // returns rules for both records.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hpdi_taskrule");
        QFilter taskRuleFilter = null;
        for(DynamicObject orgMsgReceiveCenterDyobj : orgMsgReceiveCenterDyobjs) {
            // Each row adds its own OR condition, so a rule matching any one row is found.
            QFilter qFilter = new QFilter("createorg.id", "=", orgMsgReceiveCenterDyobj.get("org.id"));
            qFilter.and(new QFilter("msgsubscriber.msgsubno", "=", orgMsgReceiveCenterDyobj.get("msgsubno")));
            qFilter.and(new QFilter("status", "=", "C"));
            qFilter.and(new QFilter("enable", "=", "1"));
            taskRuleFilter = null == taskRuleFilter ? qFilter : taskRuleFilter.or(qFilter);
        }
        DynamicObject[] taskRuleDyobjs = serviceHelper.query("id, entryentity, entryentity.payrollactg, createorg.id, msgsubscriber.msgsubno",
                new QFilter[]{taskRuleFilter});
        // HashBasedTable.put replaces an existing cell, so a later rule for the same org and
        // subscription number overwrites an earlier one. Each pair keeps at most one rule.
        Table<String, String, DynamicObject> table = HashBasedTable.create();
        for(DynamicObject taskRuleDyobj : taskRuleDyobjs) {
            table.put(taskRuleDyobj.getString("createorg.id"),
                    taskRuleDyobj.getString("msgsubscriber.msgsubno"), taskRuleDyobj);
        }
        return table;
    }


    /**
     * 创建任务中心(单条)
     * @param orgMsgReceiveCenterDyobj 组织级消息接受中心日志
     */
    public void createTaskCenter(DynamicObject orgMsgReceiveCenterDyobj) {
        RequestContext ctx = RequestContext.get();
        taskCenterCreateExecutorService.submit(()->{
            RequestContext.copyAndSet(ctx);
            DynamicObject taskRuleDyobj = this.getTaskRuleDyobj(orgMsgReceiveCenterDyobj);
            // With no matching rule, the record is marked A with the failure message and nothing
            // is created.
            if (null != taskRuleDyobj) {
                log.info("*** 创建任务中心执行-start ***");
                DynamicObject taskCenterDyobj = null;
                try {
                    taskCenterDyobj = this.genTaskCenterDyobj(taskRuleDyobj, orgMsgReceiveCenterDyobj);
                    SaveServiceHelper.save(new DynamicObject[]{taskCenterDyobj});
                    // Execution is requested right after the task center is saved, before the org
                    // record is set to C and linked.
                    TaskCenterExecuteAsyncHelper.getInstance().executeTaskCenter(taskCenterDyobj, taskRuleDyobj,
                            orgMsgReceiveCenterDyobj.getString("msgsubno"),
                            orgMsgReceiveCenterDyobj.getString("actionevent"),
                            orgMsgReceiveCenterDyobj.getString("msgparams"));
                    orgMsgReceiveCenterDyobj.set("taskcreatestatus", "C");
                    orgMsgReceiveCenterDyobj.set("msgfailmsg", "");
                    orgMsgReceiveCenterDyobj.set("taskcreatedate", taskCenterDyobj.get("createtime"));
                    orgMsgReceiveCenterDyobj.set("taskcenter", taskCenterDyobj.get("id"));
                    SaveServiceHelper.update(orgMsgReceiveCenterDyobj);
                } catch (Exception e) {
                    // If this fails after the save, the task center stays stored and only the org
                    // record is set back to A.
                    log.error(e);
                    orgMsgReceiveCenterDyobj.set("taskcreatestatus", "A");
                    SaveServiceHelper.update(orgMsgReceiveCenterDyobj);
                }
                log.info("*** 创建任务中心执行-end ***");
            } else {
                log.info("*** 不存在任务规则,创建任务中心失败 ***");
                this.rewriteNotTaskRuleMatch(new DynamicObject[]{orgMsgReceiveCenterDyobj});
            }
        });
    }


    /**
     * 重写没有任务规则配对的组织消息数据
     * @param orgMsgReceiveCenterDyobjs 组织消息数据
     */
    private void rewriteNotTaskRuleMatch(DynamicObject[] orgMsgReceiveCenterDyobjs) {
        for(DynamicObject orgMsgReceiveCenterDyobj : orgMsgReceiveCenterDyobjs) {
            orgMsgReceiveCenterDyobj.set("taskcreatestatus", "A");
            // Every record gets the same localised "no suitable task rule to pair with" message,
            // and all of them are saved in one update.
            orgMsgReceiveCenterDyobj.set("msgfailmsg", ResManager.loadKDString("没有合适的任务规则进行配对",
                    "TaskCenterCreateAsyncHelper_0", "swc-hpdi-business", new Object[0]));
        }
        SaveServiceHelper.update(orgMsgReceiveCenterDyobjs);
    }


    /**
     * 获取任务规则对象信息
     * @param orgMsgReceiveCenterDyobj 组织级消息中心日志
     * @return 匹配的任务规则,不存在时为null
     */
    private DynamicObject getTaskRuleDyobj(DynamicObject orgMsgReceiveCenterDyobj) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hpdi_taskrule");
        // Filters on the org reference itself rather than org.id as the batch query does. queryOne
        // returns one matching rule, or null when none matches.
        QFilter qFilter = new QFilter("createorg", "=", orgMsgReceiveCenterDyobj.get("org"));
        qFilter.and(new QFilter("msgsubscriber.msgsubno", "=", orgMsgReceiveCenterDyobj.get("msgsubno")));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        return serviceHelper.queryOne("id, entryentity, entryentity.payrollactg",
                new QFilter[]{qFilter});
    }


    /**
     * 生成任务中心动态对象
     * @param taskRuleDyobj 任务规则
     * @param orgMsgReceiveCenterDyobj 组织级别消息中心日志
     * @return 任务中心动态对象(未保存)
     */
    private DynamicObject genTaskCenterDyobj(DynamicObject taskRuleDyobj, DynamicObject orgMsgReceiveCenterDyobj) {

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hpdi_taskcenter");
        DynamicObject taskCenterDyobj = serviceHelper.generateEmptyDynamicObject();

        // The rule and the source org record are referenced by id only.
        taskCenterDyobj.set("taskrule", taskRuleDyobj.get("id"));
        taskCenterDyobj.set("orgmsgrecvcenter", orgMsgReceiveCenterDyobj.get("id"));
        Object orgObj = orgMsgReceiveCenterDyobj.get("org");
        // org may hold a loaded object or a raw id. A raw id is loaded from bos_org so that an org
        // object is set.
        if (orgObj instanceof DynamicObject) {
            taskCenterDyobj.set("org", orgObj);
        } else {
            taskCenterDyobj.set("org", new SWCDataServiceHelper("bos_org").queryOne(orgObj));
        }

        // The user comes from the context the worker installed, so the creator is the user who
        // triggered the message flow.
        long currUserId = RequestContext.get().getCurrUserId();
        taskCenterDyobj.set("creator", currUserId);
        taskCenterDyobj.set("modifier", currUserId);

        Date date = new Date();
        taskCenterDyobj.set("createtime", date);
        taskCenterDyobj.set("modifytime", date);
        taskCenterDyobj.set("taskexecutedate", date);
        // The localised pattern is filled with the message title; for example, the title "Pay
        // change" gives "Pay change任务".
        taskCenterDyobj.set("name", String.format(ResManager.loadKDString("%s任务",
                "TaskCenterCreateAsyncHelper_1","swc-hpdi-business", new Object[0]), orgMsgReceiveCenterDyobj.getString("msgtitle")));

        // The number comes from the hpdi_taskcenter code rule and is computed from the object as
        // filled so far.
        taskCenterDyobj.set("number", CodeRuleServiceHelper.getNumber("hpdi_taskcenter", taskCenterDyobj, null));
        taskCenterDyobj.set("enable", "1");
        taskCenterDyobj.set("status", "C");
        taskCenterDyobj.set("taskcreatemanner", "B");
        taskCenterDyobj.set("taskexecutestatus", "C");

        // The id is generated before saving, so callers can read it to link the org record to this
        // task center.
        taskCenterDyobj.set("id", ORM.create().genLongId("hpdi_taskcenter"));
        return taskCenterDyobj;
    }

}
