// Stand-in for the host platform: ids, and the in-memory store of every entity's rows. A save
// stores a copy and a load answers copies, so nothing reaches the store without a save.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ORM {

    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);
    private static final Map<String, Map<String, DynamicObject>> STORE = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return NEXT_ID.incrementAndGet();
    }

    /** Stores a copy of a row that has an id, under its entity and the string form of its id. */
    public static synchronized void store(DynamicObject dyobj) {
        STORE.computeIfAbsent(dyobj.getDataEntityType().getName(), name -> new LinkedHashMap<>())
                .put(dyobj.getString("id"), dyobj.copy());
    }

    /** A copy of the stored row of that id, or null. */
    public static synchronized DynamicObject load(String entityName, Object id) {
        DynamicObject row = STORE.getOrDefault(entityName, Collections.emptyMap()).get(String.valueOf(id));
        return row == null ? null : row.copy();
    }

    /** Copies of all stored rows of an entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> loadAll(String entityName) {
        List<DynamicObject> rows = new ArrayList<>();
        STORE.getOrDefault(entityName, Collections.emptyMap()).values().forEach(row -> rows.add(row.copy()));
        return rows;
    }

    public static synchronized void clear() {
        STORE.clear();
    }

    /** Seeds a row as the host's data: a reference given as an id, an entry as a list of rows. */
    public static DynamicObject seed(String entityName, Map<String, Object> row) {
        DynamicObject dyobj = toDynamicObject(MainEntityType.get(entityName), row);
        SaveServiceHelper.save(new DynamicObject[]{dyobj});
        return dyobj;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toDynamicObject(MainEntityType type, Map<String, Object> row) {
        DynamicObject dyobj = new DynamicObject(type);
        row.forEach((key, value) -> {
            if (value instanceof List) {
                DynamicObjectCollection entries = dyobj.getDynamicObjectCollection(key);
                for (Object entry : (List<Object>) value) {
                    entries.add(toDynamicObject(type.getField(key).entryType, (Map<String, Object>) entry));
                }
            } else {
                dyobj.set(key, value);
            }
        });
        return dyobj;
    }
}
