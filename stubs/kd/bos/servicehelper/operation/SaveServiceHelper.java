// Stand-in for the host platform: saves rows to the in-memory store (ORM).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    /** Gives each row without an id a new one, stores a copy and answers the same array. */
    public static Object[] save(DynamicObject[] dyobjs) {
        for (DynamicObject dyobj : dyobjs) {
            if (dyobj.getLong("id") == 0L) {
                dyobj.set("id", ORM.create().genLongId(dyobj.getDataEntityType().getName()));
            }
            ORM.store(dyobj);
        }
        return dyobjs;
    }

    public static void update(DynamicObject dyobj) {
        save(new DynamicObject[]{dyobj});
    }

    public static void update(DynamicObject[] dyobjs) {
        save(dyobjs);
    }
}
