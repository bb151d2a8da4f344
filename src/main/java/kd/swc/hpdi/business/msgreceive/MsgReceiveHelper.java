/*
 * Static helpers for the message-receive flow. They build an unsaved org-level
 * hpdi_orgmsgrecvcenter record from a group-level one, set one field across a batch of objects,
 * and collect primary keys from list selections or dynamic objects.
 */
package kd.swc.hpdi.business.msgreceive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 消息接收中心帮助类
 *
 */
public class MsgReceiveHelper {

    /**
     * 生成组织级消息接受中心日志
     * @param msgReceiveCenterDyobj 集团级消息接受中心日志
     * @param orgId 映射出的组织ID
     * @return 组织级消息接受中心日志(未保存)
     */
    public static DynamicObject genOrgMsgReceiveCenter(DynamicObject msgReceiveCenterDyobj, Long orgId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hpdi_orgmsgrecvcenter");
        DynamicObject orgMsgCenterDyobj = serviceHelper.generateEmptyDynamicObject();
        setEmptyDyobjValue(msgReceiveCenterDyobj, orgMsgCenterDyobj, orgId);
        return orgMsgCenterDyobj;
    }


    /**
     * 填充空组织消息中心操作状态
     * @param msgReceiveCenterDyobj 集团级消息中心
     * @param orgMsgCenterDyobj 待填充的 消息中心的组织版对象
     * @param orgId 映射的组织ID
     */
    private static void setEmptyDyobjValue(DynamicObject msgReceiveCenterDyobj,
        DynamicObject orgMsgCenterDyobj, Long orgId) {
        // Walks the group entity's field metadata and copies each value by key onto the org
        // object, so both entities must share these field keys. bumapstatus is skipped by continue
        // and org by breaking out of the switch; org is then set to the mapped id.
        Map<String, IDataEntityProperty> msgReceiveCenterFields = ((MainEntityType)msgReceiveCenterDyobj.getDataEntityType()).getFields();
        for (Map.Entry<String, IDataEntityProperty> field : msgReceiveCenterFields.entrySet()) {
            String fieldKey = field.getKey();
            switch (fieldKey) {
                case "bumapstatus" :
                    continue;
                case "org" :
                    break;
                default :
                    orgMsgCenterDyobj.set(fieldKey, msgReceiveCenterDyobj.get(fieldKey));
                    continue;
            }
        }
        // Every org copy starts enabled with taskcreatestatus B; createTaskCenter later changes
        // this to C or A.
        orgMsgCenterDyobj.set("enable", "1");
        orgMsgCenterDyobj.set("org", orgId);
        orgMsgCenterDyobj.set("taskcreatestatus", "B");
    }


    /**
     * 批量设置动态对象值
     * @param dyobjs 待设置的动态对象
     * @param key 待设置的动态对象的字段
     * @param val 待设置的动态对象的字段值
     */
    public static void setDyobjValueRecursively(DynamicObject[] dyobjs, String key, String val) {
        // Sets the same value on each element in place. Nothing is saved here, so callers follow
        // this with an update.
        for(DynamicObject dyobj : dyobjs) {
            dyobj.set(key, val);
        }
    }


    /**
     * 选择行ID
     * @param selectedRows 选择的行集合
     * @return 行ID集合
     */
    public static Long[] getSelectRowIds(ListSelectedRowCollection selectedRows) {
        // Every primary key must be a Long, else toArray throws ArrayStoreException.
        return selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(Long[]::new);
    }


    /**
     * 获取消息日志的主键ID
     * @param dyobjs 动态对象
     * @return 主键ID
     */
    public static List<Object> getPkIds(DynamicObject[] dyobjs) {
        // Keeps input order and adds whatever each object holds under id, null included.
        List<Object> pkIds = new ArrayList<>(10);
        for (DynamicObject dyobj : dyobjs) {
            pkIds.add(dyobj.get("id"));
        }
        return pkIds;
    }
}
