/*
 * Drives the message receive flow end to end against the in-memory host. Each test starts from a
 * cleared store seeded with one message center, publisher and subscriber, plus org 1 with an
 * audited, enabled payroll activity group and a task rule. A received message is saved as a log,
 * mapped to an org through its "hrbu" parameter, turned into an org log, then a task chosen by the
 * org's rule, and the task is executed as a call to the payroll app. The other tests cover a
 * missing business unit, batch remapping, a missing rule and faulty payroll groups. Because that
 * work runs on pool threads, each test waits for the pools to be idle before it asserts.
 */
package kd.swc.hpdi.business.msgreceive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.ORM;
import kd.bos.threads.ThreadPools;
import kd.swc.hpdi.business.basedata.BUValueHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

class MsgReceiveJobsTest {

    /**
     * The failure text the tests expect on an org log when no task rule matches its org.
     */
    private static final String NO_RULE = "没有合适的任务规则进行配对";

    @BeforeEach
    void seedHost() {
        // The store and the recorded calls are static and outlive a test, so both are reset.
        // Generated ids are not reset and keep rising, which is why the tests compare ids read
        // back from rows instead of literal numbers.
        ORM.clear();
        SWCMServiceUtils.SWC_CALLS.clear();
        // User 7 is what the first test expects as the task's creator and modifier.
        RequestContext.copyAndSet(new RequestContext(7L));
        ORM.seed("hbss_msgcenter", row("id", 1L, "number", "MC-0001"));
        ORM.seed("hbss_msgpublisher", row("id", 1L, "number", "PUB01", "actionCloud", "hr", "actionApp", "hom",
                "publishBDId", "hom_onbrdinfo", "actionTypeId", "onbrd", "actionId", "confirmonbrd"));
        ORM.seed("hbss_msgsubscriber", row("id", 1L, "number", "SUB01", "msgsubno", "SUB01"));
        seedOrgWithRule(1L, 1L, "C", "1");
    }

    @Test
    void receiveSavesLogMapsOrgCreatesAndExecutesTask() throws Exception {
        // "A" is what the tests expect for a log that mapped to a business unit, and "C" for one
        // that did not.
        receive("张三入职", "{\"hrbu\":1}");

        DynamicObject msgLog = only("hpdi_msgrecvcenter");
        assertEquals("MC-0001", msgLog.getString("number"));
        assertEquals("1", msgLog.getString("msgcenter.id"));
        assertEquals(Arrays.asList("hr", "hom", "hom_onbrdinfo", "onbrd", "confirmonbrd", "SUB01", "{\"hrbu\":1}", "A"),
                values(msgLog, "apipubcloud", "apipubapp", "subscribebd", "actiontype", "action", "msgsubno", "msgparams", "bumapstatus"));
        DynamicObject orgLog = only("hpdi_orgmsgrecvcenter");
        DynamicObject task = only("hpdi_taskcenter");
        // "C" is the task creation status once a task exists; the org log then points to that
        // task's id.
        assertEquals(Arrays.asList("1", "1", "C", task.getString("id")), values(orgLog, "org.id", "enable", "taskcreatestatus", "taskcenter"));
        assertEquals(Arrays.asList("张三入职任务", "C", "1", orgLog.getString("id"), "7", "7"),
                values(task, "name", "taskexecutestatus", "taskrule.id", "orgmsgrecvcenter", "creator", "modifier"));
        assertNotNull(task.getString("number"));
        // Exactly one call is expected: the task's id; "1", which here is both the org's and the
        // group's id; the subscriber number; the message's actionEventId EV01; and the params
        // text.
        assertEquals(Collections.singletonList(Arrays.asList("hsas", "IHSASService", "executeCloudColla",
                        Arrays.asList(task.getString("id"), "1", "SUB01", "EV01", "{\"hrbu\":1}"))), SWCMServiceUtils.SWC_CALLS);
    }

    @Test
    void getBUAnswersTheParamsOrgOnly() {
        assertEquals(1L, ((DynamicObject) BUValueHelper.getBU("SUB01", "{\"hrbu\": 1}").get("hrbu")).getLong("id"));
        assertTrue(BUValueHelper.getBU("SUB01", "{\"person\": 1}").isEmpty());
        // Org 99 is never seeded, so the lookup finds nothing and the map stays empty.
        assertTrue(BUValueHelper.getBU("SUB01", "{\"hrbu\": 99}").isEmpty());
        assertTrue(BUValueHelper.getBU("SUB01", "").isEmpty());
    }

    @Test
    void messageWithoutBUIsNotMappedAndEmptyMessageIsDropped() throws Exception {
        receive("无业务单元", "{\"person\":1}");
        // An empty message leaves no row behind: only() still finds exactly one log, the one from
        // the previous line.
        MsgReceiveCenterReceiveAyncHelper.getInstance().receiveHRMPCenterMsg(new HashMap<>());
        ThreadPools.awaitIdle();

        assertEquals("C", only("hpdi_msgrecvcenter").getString("bumapstatus"));
        assertTrue(ORM.loadAll("hpdi_orgmsgrecvcenter").isEmpty());
        assertTrue(ORM.loadAll("hpdi_taskcenter").isEmpty());
    }

    @Test
    void batchRemapMapsEachLogToItsOrgAndRule() throws Exception {
        // A second org, group and rule with id 2, so each of the two logs maps to a different org.
        seedOrgWithRule(2L, 2L, "C", "1");
        DynamicObject[] msgLogs = {
            ORM.seed("hpdi_msgrecvcenter", row("msgtitle", "一", "msgsubno", "SUB01", "msgparams", "{\"hrbu\":1}", "bumapstatus", "C")),
            ORM.seed("hpdi_msgrecvcenter", row("msgtitle", "二", "msgsubno", "SUB01", "msgparams", "{\"hrbu\":2}", "bumapstatus", "C"))};
        MsgReceiveCenterReceiveAyncHelper.getInstance().executeMapBUAndCreateOrgMsgReceiveCenter(msgLogs);
        ThreadPools.awaitIdle();

        ORM.loadAll("hpdi_msgrecvcenter").forEach(msgLog -> assertEquals("A", msgLog.getString("bumapstatus")));
        assertEquals(2, ORM.loadAll("hpdi_orgmsgrecvcenter").size());
        List<DynamicObject> tasks = ORM.loadAll("hpdi_taskcenter");
        assertEquals(2, tasks.size());
        // Each task's org equals its rule's creating org, so the rule is picked by the org the log
        // mapped to.
        tasks.forEach(task -> assertEquals(task.getString("org.id"), task.getString("taskrule.createorg.id")));
        assertEquals(2, SWCMServiceUtils.SWC_CALLS.size());
    }

    @Test
    void noMatchingRuleFailsUntilARuleIsAdded() throws Exception {
        // Org 3 has no rule, so the org log is saved with status "A" and NO_RULE, and no task is
        // created.
        ORM.seed("bos_org", row("id", 3L, "number", "BU03"));
        receive("王五入职", "{\"hrbu\":3}");
        DynamicObject orgLog = only("hpdi_orgmsgrecvcenter");
        assertEquals(Arrays.asList("A", NO_RULE), values(orgLog, "taskcreatestatus", "msgfailmsg"));

        // Rule 3 belongs to org 3 and uses group 1 from the setup, which is audited and enabled.
        seedRule(3L, 3L, 1L);
        // The org log passed in is the copy loaded before the rule existed, and it is reloaded
        // afterwards to see the saved status.
        TaskCenterCreateAsyncHelper.getInstance().createTaskCenter(new DynamicObject[]{orgLog});
        ThreadPools.awaitIdle();
        DynamicObject task = only("hpdi_taskcenter");
        assertEquals(Arrays.asList("C", task.getString("id")), values(only("hpdi_orgmsgrecvcenter"), "taskcreatestatus", "taskcenter"));
        assertEquals(1, SWCMServiceUtils.SWC_CALLS.size());
    }

    @Test
    void executeFailsOnDeletedUnauditedOrDisabledPayrollGroup() throws Exception {
        ORM.seed("bos_org", row("id", 4L, "number", "BU04"));
        // Group 99 is never seeded, which yields the "deleted" message. Groups 5 and 6 differ from
        // the good group 1 only in status "A" and in enable "0".
        seedRule(4L, 4L, 99L);
        seedOrgWithRule(5L, 5L, "A", "1");
        seedOrgWithRule(6L, 6L, "C", "0");
        for (String hrBu : new String[]{"4", "5", "6"}) {
            receive("入职" + hrBu, "{\"hrbu\":" + hrBu + "}");
        }

        Map<String, String> failMsgs = new HashMap<>();
        // Every task fails with "E", and the failure messages are keyed by org id to tell the
        // three cases apart.
        for (DynamicObject task : ORM.loadAll("hpdi_taskcenter")) {
            assertEquals("E", task.getString("taskexecutestatus"));
            failMsgs.put(task.getString("org.id"), task.getString("executefailmsg"));
        }
        assertEquals("发薪活动组已被删除", failMsgs.get("4"));
        assertEquals("发薪活动组（组5）数据状态不是已审核", failMsgs.get("5"));
        assertEquals("发薪活动组（组6）已被禁用", failMsgs.get("6"));
        // A failed execution makes no call to the payroll app.
        assertTrue(SWCMServiceUtils.SWC_CALLS.isEmpty());
    }

    @Test
    void selectionHelpersAnswerTheRowIds() {
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        selectedRows.add(new ListSelectedRow(7L));
        selectedRows.add(new ListSelectedRow(8L));
        // The ids come back as Long in selection order.
        assertArrayEquals(new Long[]{7L, 8L}, MsgReceiveHelper.getSelectRowIds(selectedRows));
        // Rows of two entities that share id 1 give [1, 1]: duplicates are kept and order is
        // preserved.
        DynamicObject[] rows = {ORM.load("bos_org", 1L), ORM.load("hpdi_taskrule", 1L)};
        assertEquals(Arrays.asList(1L, 1L), MsgReceiveHelper.getPkIds(rows));
    }

    private static void receive(String msgTitle, String params) throws InterruptedException {
        // The message as the message center hands it to the receiver: center 1, publisher PUB01,
        // subscriber SUB01 and event EV01, plus a title and params text.
        Map<String, Object> message = row("msgCenterId", 1L, "actionEventId", "EV01", "msgTitle", msgTitle,
                "params", params, "msgSubNo", "SUB01", "msgPubNo", "PUB01");
        MsgReceiveCenterReceiveAyncHelper.getInstance().receiveHRMPCenterMsg(message);
        ThreadPools.awaitIdle();
    }

    /** An org, a payroll activity group of the same id and a rule of that org and group. */
    private static void seedOrgWithRule(long orgId, long groupId, String groupStatus, String groupEnable) {
        ORM.seed("bos_org", row("id", orgId, "number", "BU0" + orgId));
        ORM.seed("hpdi_payrollactg", row("id", groupId, "name", "组" + groupId, "status", groupStatus, "enable", groupEnable));
        // The org id doubles as the rule id, so seeding the same org twice replaces that rule,
        // since the store keeps one row per id.
        seedRule(orgId, orgId, groupId);
    }

    private static void seedRule(long ruleId, long orgId, long groupId) {
        // An audited ("C"), enabled rule of that org for subscriber 1, with one entry naming the
        // payroll group.
        ORM.seed("hpdi_taskrule", row("id", ruleId, "createorg", orgId, "msgsubscriber", 1L, "status", "C", "enable", "1",
                "entryentity", Collections.singletonList(row("payrollactg", groupId))));
    }

    private static DynamicObject only(String entityName) {
        List<DynamicObject> rows = ORM.loadAll(entityName);
        // The entity name serves as the failure message, so a wrong row count shows which entity
        // it was.
        assertEquals(1, rows.size(), entityName);
        return rows.get(0);
    }

    private static List<String> values(DynamicObject row, String... paths) {
        // Each path is read with getString, so "org.id" gives the referenced id as text and an
        // unset field gives null.
        return Arrays.stream(paths).map(row::getString).collect(java.util.stream.Collectors.toList());
    }

    private static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new HashMap<>();
        // Arguments are read as key, value pairs: an odd count throws
        // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }
}
