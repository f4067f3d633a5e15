/*
 * Stand-in for the platform's SaveServiceHelper: stores the objects in the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        DataStore.save(objects);
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        DataStore.save(objects);
    }

    public static void update(DynamicObject object) {
        DataStore.save(new DynamicObject[]{object});
    }
}
