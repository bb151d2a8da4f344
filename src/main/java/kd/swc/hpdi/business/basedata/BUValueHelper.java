/*
 * Finds the HR business unit that a message belongs to: it reads "hrbu" from the message's JSON
 * parameters and looks that id up in bos_org, answering the org's id, number and name under
 * "hrbu", or an empty map.
 */
package kd.swc.hpdi.business.basedata;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * HR业务单元取值帮助类
 *
 */
public class BUValueHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * 获取消息所属的HR业务单元
     * @param msgSubNo 订阅编号
     * @param msgParams 消息参数(JSON),其 "hrbu" 为HR业务单元ID
     * @return "hrbu" 对应HR业务单元对象;参数为空、无 "hrbu" 或组织不存在时为空Map
     */
    public static Map<String, Object> getBU(String msgSubNo, String msgParams) {
        Map<String, Object> buMap = new HashMap<>(1);
        if (null == msgParams || msgParams.trim().isEmpty()) {
            return buMap;
        }
        JsonNode hrBuId;
        try {
            // get answers null both when "hrbu" is missing and when the root is not an object,
            // such as a JSON array. Text that is not JSON is rethrown as IllegalArgumentException,
            // so it reaches the caller rather than giving an empty map.
            hrBuId = MAPPER.readTree(msgParams).get("hrbu");
        } catch (IOException e) {
            throw new IllegalArgumentException("msgParams is not JSON: " + msgParams, e);
        }
        // An explicit "hrbu": null counts as missing.
        if (null == hrBuId || hrBuId.isNull()) {
            return buMap;
        }
        // asText makes {"hrbu":1} and {"hrbu":"1"} look up the same org. An id with no org, such
        // as 99 in the test, leaves the map empty.
        DynamicObject hrBuDyobj = new SWCDataServiceHelper("bos_org").queryOne("id, number, name", hrBuId.asText());
        if (null != hrBuDyobj) {
            buMap.put("hrbu", hrBuDyobj);
        }
        return buMap;
    }
}
