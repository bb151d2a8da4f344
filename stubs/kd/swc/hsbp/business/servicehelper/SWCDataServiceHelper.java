// Stand-in for the host platform: new, saved and queried rows of one entity, over the in-memory
// store (ORM). A query answers whole rows whatever fields it names.
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SWCDataServiceHelper {

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(MainEntityType.get(entityName));
    }

    public void saveOne(DynamicObject dyobj) {
        SaveServiceHelper.save(new DynamicObject[]{dyobj});
    }

    public DynamicObject queryOne(Object pk) {
        return ORM.load(entityName, pk);
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = query(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** The rows that match all of the filters. */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return ORM.loadAll(entityName).stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .toArray(DynamicObject[]::new);
    }
}
