// Stand-in for the host platform: a row of an entity type. A reference holds a loaded row or just
// its id; an entry field holds a DynamicObjectCollection.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
        type.getFields().keySet().stream().filter(key -> type.getField(key).entryType != null)
                .forEach(key -> values.put(key, new DynamicObjectCollection()));
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /**
     * A field's value, or along a path: "org.id" answers the id a reference holds, a longer path
     * reads the referenced row from the store.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            type.getField(path);
            return values.get(path);
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object ref = get(head);
        if (ref != null && !(ref instanceof DynamicObject)) {
            if ("id".equals(rest)) {
                return ref;
            }
            ref = ORM.load(type.getField(head).refEntity, ref);
        }
        return ref == null ? null : ((DynamicObject) ref).get(rest);
    }

    public void set(String name, Object value) {
        type.getField(name);
        values.put(name, value);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** A deep copy, as the store saves and loads rows. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((key, value) -> {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).copy();
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(entry -> entries.add(entry.copy()));
                value = entries;
            }
            copy.values.put(key, value);
        });
        return copy;
    }
}
