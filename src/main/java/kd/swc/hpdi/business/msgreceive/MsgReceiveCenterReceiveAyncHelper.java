/*
 * Takes an incoming message map, saves it as a group-level hpdi_msgrecvcenter record, and then
 * maps that record to an HR business unit on a background pool. When a unit is found, it writes an
 * org-level copy and passes it to TaskCenterCreateAsyncHelper. receiveHRMPCenterMsg builds and
 * saves the record on the calling thread, so the record is stored before any asynchronous mapping
 * touches it. bumapstatus starts at B; it becomes A when an org is mapped, and C when none is
 * found or an error occurs. Both mapping overloads capture the caller's RequestContext and
 * reinstall it inside the worker thread.
 */
package kd.swc.hpdi.business.msgreceive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hpdi.business.basedata.BUValueHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 消息中心接收异步帮助类
 *
 */
public class MsgReceiveCenterReceiveAyncHelper {

    private static final Log log = LogFactory.getLog(MsgReceiveCenterReceiveAyncHelper.class);

    /**
     * Shared by every caller of this class. Mapping tasks for different messages are queued here
     * and can run concurrently; the pool is created with a size of 8.
     */
    private static ExecutorService msgReceiveExecutorService = ThreadPools.newExecutorService(
            "HPDIMsgReceiveThreadPool", 8);

    /**
     * Holder class: the single instance is built when getInstance first touches it, and class
     * initialisation runs only once.
     */
    private static class load {
        private static MsgReceiveCenterReceiveAyncHelper msgReceiveCenterReceiveHelper
                = new MsgReceiveCenterReceiveAyncHelper();
    }

    public static final MsgReceiveCenterReceiveAyncHelper getInstance() {
        return load.msgReceiveCenterReceiveHelper;
    }


    /**
     * 消息接收入口
     * @param bizMessage 消息参数
     */
    public void receiveHRMPCenterMsg(Map<String, Object> bizMessage) {
        // Null or empty messages are dropped without saving anything.
        if (null == bizMessage || bizMessage.isEmpty()) {
            return;
        }
        try {
            log.info("*** 消息接收日志开始同步信息 ***");
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hpdi_msgrecvcenter");
            DynamicObject dyobj = serviceHelper.generateEmptyDynamicObject();
            // The record is filled and saved before mapping is scheduled, so the worker's later
            // update rewrites a stored row.
            this.assembleMsgReceiveCenterDyobj(dyobj, bizMessage);
            serviceHelper.saveOne(dyobj);
            log.info("*** 消息接收日志结束同步信息 ***");
            this.executeMapBUAndCreateOrgMsgReceiveCenter(dyobj);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * 映射成组织并创建组织级消息接收中心日志(多条)
     *
     * @param msgReceiveCenterDyobjs 多条消息接收日志信息
     */
    public void executeMapBUAndCreateOrgMsgReceiveCenter(DynamicObject[] msgReceiveCenterDyobjs) {
        // Captured on the calling thread because the pool thread does not carry it. Task creation
        // later reads the current user id from this context.
        RequestContext ctx = RequestContext.get();
        msgReceiveExecutorService.submit(()->{
            RequestContext.copyAndSet(ctx);
            try {
                List<DynamicObject> qualifiedMsgReceiveDyobjs = new ArrayList<>(10);
                for (DynamicObject msgReceiveCenterDyobj : msgReceiveCenterDyobjs) {
                    // A null or 0 org id marks the row C. A mapped row gets an unsaved org-level
                    // copy and is marked A.
                    Long orgId = this.getMapBU(msgReceiveCenterDyobj);
                    if (null != orgId && !orgId.equals(0L)) {
                        DynamicObject orgMsgReceiveCenterDyobj = MsgReceiveHelper.genOrgMsgReceiveCenter(msgReceiveCenterDyobj, orgId);
                        qualifiedMsgReceiveDyobjs.add(orgMsgReceiveCenterDyobj);
                        msgReceiveCenterDyobj.set("bumapstatus", "A");
                    } else {
                        msgReceiveCenterDyobj.set("bumapstatus", "C");
                    }
                }
                // Group records are updated before their org copies are saved. If anything in the
                // block throws, the catch rewrites every record in the batch to C, including rows
                // already marked A.
                SaveServiceHelper.update(msgReceiveCenterDyobjs);
                if (!qualifiedMsgReceiveDyobjs.isEmpty()) {
                    DynamicObject[] qualifiedMsgReceiveDyobjsArray = qualifiedMsgReceiveDyobjs.toArray(new DynamicObject[0]);
                    Object[] orgMsgReceiveCenterObjs = SaveServiceHelper.save(qualifiedMsgReceiveDyobjsArray);
                    // The saved org-level records returned by save are what task creation
                    // receives.
                    TaskCenterCreateAsyncHelper.getInstance().createTaskCenter((DynamicObject[]) orgMsgReceiveCenterObjs);
                }
            } catch (Exception e) {
                log.error(e);
                MsgReceiveHelper.setDyobjValueRecursively(msgReceiveCenterDyobjs, "bumapstatus", "C");
                SaveServiceHelper.update(msgReceiveCenterDyobjs);
            }
        });
    }


    /**
     * 映射成组织并创建组织级消息接收中心日志(单条)
     *
     * @param msgReceiveCenterDyobj 消息接收日志信息
     */
    public void executeMapBUAndCreateOrgMsgReceiveCenter(DynamicObject msgReceiveCenterDyobj) {
        RequestContext ctx = RequestContext.get();
        // Same steps for one record: the org copy is saved before the group record is marked A,
        // and task creation starts only when a copy was built.
        msgReceiveExecutorService.submit(()->{
            RequestContext.copyAndSet(ctx);
            try {
                log.info("*** 消息接收中心开始执行 ***");
                Long orgId = this.getMapBU(msgReceiveCenterDyobj);
                if (null != orgId && !orgId.equals(0L)) {
                    log.info("*** 获取 ORGID:" + orgId);
                    DynamicObject orgMsgReceiveCenterDyobj = MsgReceiveHelper.genOrgMsgReceiveCenter(msgReceiveCenterDyobj, orgId);
                    SaveServiceHelper.save(new DynamicObject[]{orgMsgReceiveCenterDyobj});
                    msgReceiveCenterDyobj.set("bumapstatus", "A");
                    SaveServiceHelper.update(msgReceiveCenterDyobj);
                    if (null != orgMsgReceiveCenterDyobj) {
                        TaskCenterCreateAsyncHelper.getInstance().createTaskCenter(orgMsgReceiveCenterDyobj);
                    }
                } else {
                    msgReceiveCenterDyobj.set("bumapstatus", "C");
                    SaveServiceHelper.update(msgReceiveCenterDyobj);
                }
                log.info("*** 消息接收中心结束执行 ***");
            } catch (Exception e) {
                log.error(e);
                msgReceiveCenterDyobj.set("bumapstatus", "C");
                SaveServiceHelper.update(msgReceiveCenterDyobj);
            }
        });
    }


    /**
     * 获取集团消息接受日志映射信息
     * @param msgReceiveCenterDyobj 消息接收日志信息
     * @return 映射出的组织ID,未映射时为null
     */
    private Long getMapBU(DynamicObject msgReceiveCenterDyobj) {
        // BUValueHelper.getBU resolves the unit from the subscription number and the raw message
        // params, and the hrbu entry supplies the org id. An empty or null result gives null,
        // which callers treat like 0.
        String msgSubNo = msgReceiveCenterDyobj.getString("msgsubno");
        String msgParams = msgReceiveCenterDyobj.getString("msgparams");
        Map<String, Object> buMap = BUValueHelper.getBU(msgSubNo, msgParams);
        if (null != buMap && !buMap.isEmpty()) {
            DynamicObject hrBuDyobj = (DynamicObject) buMap.get("hrbu");
            return hrBuDyobj.getLong("id");
        }
        return null;
    }

    /**
     * 组装集团消息接受动态对象
     * @param dyobj 待组装的动态对象
     * @param bizMessage 消息参数
     */
    private void assembleMsgReceiveCenterDyobj(DynamicObject dyobj, Map<String, Object> bizMessage) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hbss_msgcenter");
        // Links the message center named by msgCenterId. When no row is found, msgcenter and
        // number stay unset, but the other fields are still filled.
        DynamicObject msgCenterDyobj = serviceHelper.queryOne("id, number", bizMessage.get("msgCenterId"));
        if (null != msgCenterDyobj) {
            dyobj.set("msgcenter", msgCenterDyobj);
            dyobj.set("number", msgCenterDyobj.get("number"));
        }
        dyobj.set("actionevent", bizMessage.get("actionEventId"));
        dyobj.set("msgtitle", bizMessage.get("msgTitle"));
        dyobj.set("msgparams", bizMessage.get("params"));
        // Initial status before any mapping attempt; the mapping worker replaces it with A or C.
        dyobj.set("bumapstatus", "B");
        dyobj.set("msgreceivedate", new Date());

        String msgSubNo = (String) bizMessage.get("msgSubNo");
        dyobj.set("msgsubno", msgSubNo);

        String msgPubNo = (String) bizMessage.get("msgPubNo");
        log.info("***** msgPubNo : " + msgPubNo);
        // Fetches the publishing action's cloud, app, published base data, action type and action
        // from the hbss service. A null or empty reply leaves those five fields unset.
        Map<String, Object> msgPubData = (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService", "getSimpleActionInfo",
                new Object[]{msgPubNo});
        if (null != msgPubData && !msgPubData.isEmpty()) {
            dyobj.set("apipubcloud", msgPubData.get("actionCloud"));
            dyobj.set("apipubapp", msgPubData.get("actionApp"));
            dyobj.set("subscribebd", msgPubData.get("publishBDId"));
            dyobj.set("actiontype", msgPubData.get("actionTypeId"));
            dyobj.set("action", msgPubData.get("actionId"));
        }
    }
}
