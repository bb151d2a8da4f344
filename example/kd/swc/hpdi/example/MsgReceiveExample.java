/*
 * Replays a JSON script against the in-memory host: binds a request context for user 1, seeds the
 * store from "data", then runs each step of "steps" in order. A step is an object whose field name
 * picks the action: a message received from the message center, more seed data, a remap of
 * selected message logs, or task creation for selected org logs. After every step it waits until
 * the thread pools are idle, because the helpers finish their work asynchronously and the next
 * step reads what that work saved. At the end it prints every row of the three log and task
 * entities and each recorded call to the payroll app.
 */
package kd.swc.hpdi.example;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.ORM;
import kd.bos.threads.ThreadPools;
import kd.swc.hpdi.business.msgreceive.MsgReceiveCenterReceiveAyncHelper;
import kd.swc.hpdi.business.msgreceive.MsgReceiveHelper;
import kd.swc.hpdi.business.msgreceive.TaskCenterCreateAsyncHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * Plays the host's part: seeds the input file's data, runs its steps through the helpers and
 * prints the logs, the tasks and the calls to the payroll app.
 * Usage: MsgReceiveExample input.json
 */
public class MsgReceiveExample {

    /**
     * JSON integers become Long instead of Integer, so seeded ids and numbers have the same type
     * as the ids the store generates and the Long literals the test seeds.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

    public static void main(String[] args) throws Exception {
        JsonNode input = MAPPER.readTree(new File(args[0]));
        // The helpers record the current user on the rows they save (the test expects its user 7
        // as creator and modifier), so the context is bound before the first step runs.
        RequestContext.copyAndSet(new RequestContext(1L));
        seed(input.path("data"));
        for (JsonNode step : input.path("steps")) {
            // Only the first field of each step object is read and any further fields are ignored;
            // a step written as an empty object throws NoSuchElementException here.
            Map.Entry<String, JsonNode> action = step.fields().next();
            switch (action.getKey()) {
                case "receive":
                    Map<String, Object> message = MAPPER.convertValue(action.getValue(), new TypeReference<Map<String, Object>>() { });
                    JsonNode params = action.getValue().get("params");
                    // The message carries params as text, and BUValueHelper parses it as a JSON
                    // string, so params written as an object is turned back into text:
                    // {"params":{"hrbu":1}} becomes "{\"hrbu\":1}". Textual params pass through
                    // unchanged.
                    if (null != params && !params.isTextual()) {
                        message.put("params", MAPPER.writeValueAsString(params));
                    }
                    MsgReceiveCenterReceiveAyncHelper.getInstance().receiveHRMPCenterMsg(message);
                    break;
                case "data":
                    seed(action.getValue());
                    break;
                case "remap":
                    DynamicObject[] msgRows = select("hpdi_msgrecvcenter", action.getValue());
                    MsgReceiveCenterReceiveAyncHelper.getInstance().executeMapBUAndCreateOrgMsgReceiveCenter(msgRows);
                    System.out.println("remap " + MsgReceiveHelper.getPkIds(msgRows));
                    break;
                case "createtask":
                    DynamicObject[] orgMsgRows = select("hpdi_orgmsgrecvcenter", action.getValue());
                    TaskCenterCreateAsyncHelper.getInstance().createTaskCenter(orgMsgRows);
                    System.out.println("createtask " + MsgReceiveHelper.getPkIds(orgMsgRows));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + action.getKey());
            }
            // Without this wait, work still running on pool threads could save after the next step
            // had already read the store, or after the final print.
            ThreadPools.awaitIdle();
        }
        for (String entityName : new String[]{"hpdi_msgrecvcenter", "hpdi_orgmsgrecvcenter", "hpdi_taskcenter"}) {
            for (DynamicObject row : ORM.loadAll(entityName)) {
                StringJoiner line = new StringJoiner(", ", entityName + " {", "}");
                for (String field : row.getDataEntityType().getFields().keySet()) {
                    Object value = row.get(field);
                    // A reference that holds a loaded row prints only that row's id. Entry
                    // collections print through their list toString.
                    line.add(field + "=" + (value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value));
                }
                System.out.println(line);
            }
        }
        SWCMServiceUtils.SWC_CALLS.forEach(call -> System.out.println("call " + call));
    }

    /** Seeds rows: entity name -> list of rows. */
    private static void seed(JsonNode data) {
        // The data object maps an entity name to an array of rows. A row without an id gets a new
        // one when it is saved.
        for (Iterator<Map.Entry<String, JsonNode>> it = data.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entity = it.next();
            for (JsonNode row : entity.getValue()) {
                ORM.seed(entity.getKey(), MAPPER.convertValue(row, new TypeReference<Map<String, Object>>() { }));
            }
        }
    }

    /** As a list does: selects the rows whose fields hold the given values and loads them by their ids. */
    private static DynamicObject[] select(String entityName, JsonNode fieldValues) {
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        for (DynamicObject row : ORM.loadAll(entityName)) {
            boolean selected = true;
            for (Iterator<Map.Entry<String, JsonNode>> it = fieldValues.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> field = it.next();
                // Values are compared by text, so a script value of 1 matches a stored 1L or "1".
                // A field that is null in the row never matches, a field the entity lacks throws,
                // and an empty object selects every row of the entity.
                selected &= field.getValue().asText().equals(row.getString(field.getKey()));
            }
            if (selected) {
                selectedRows.add(new ListSelectedRow(row.get("id")));
            }
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityName);
        List<DynamicObject> rows = new ArrayList<>();
        // The selected ids pass through the same helper a list operation uses, and each row is
        // then reloaded by id, so the helpers receive rows loaded from the store rather than the
        // copies read above.
        for (Long id : MsgReceiveHelper.getSelectRowIds(selectedRows)) {
            rows.add(serviceHelper.queryOne(id));
        }
        return rows.toArray(new DynamicObject[0]);
    }
}
