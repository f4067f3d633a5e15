/*
 * Stand-in for the treasury base library's TmcDataServiceHelper: loads from the in-memory store.
 * Whole objects are loaded, whatever fields are named, with their references loaded too.
 */
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Every method forwards to DataStore, EntityMetadataCache or QueryServiceHelper, and the
 * single-object loaders give the first match or null. loadFromCache keys objects by primary key in
 * the order DataStore returns them.
 */
public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return DataStore.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return DataStore.load(type.getName(), ids).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> objects = DataStore.load(entity, filters);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entity) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        DataStore.load(entity, ids).forEach(object -> objects.put(object.getPkValue(), object));
        return objects;
    }

    public static DynamicObject loadSingleFromCache(Object id, String entity) {
        List<DynamicObject> objects = DataStore.load(entity, new Object[]{id});
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }
}
