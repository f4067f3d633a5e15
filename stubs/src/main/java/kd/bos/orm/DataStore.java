/*
 * Part of the in-memory stand-in for the platform: the one store of the process, in place of the
 * database. It keeps copies of saved objects, with references held by id, and hands out copies
 * whose references are loaded (recursively, entries included). It also keeps bill change
 * history, and can be taken back to a snapshot when an operation fails.
 */
package kd.bos.orm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();

    private static Map<String, Deque<DynamicObject>> history = new HashMap<>();

    private static long lastId = 100000L;

    private DataStore() {
    }

    /**
     * Stores copies of the objects. An object or entry row without an id gets a new one, and a
     * bill without a billno gets one; both are set on the objects handed in too.
     */
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            if (object.getDataEntityType().getProperty("billno") != null && isBlank(object.getString("billno"))) {
                String entity = object.getDataEntityType().getName();
                object.set("billno", entity.substring(entity.indexOf('_') + 1).toUpperCase() + "-" + object.getPkValue());
            }
            table(object.getDataEntityType().getName()).put(object.getLong("id"), copy(object, DynamicObject::getPkValue));
        }
    }

    /**
     * Every stored object of the entity that the filters match, loaded.
     */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> objects = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject object = copy(stored, DataStore::resolve);
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(object))) {
                objects.add(object);
            }
        }
        return objects;
    }

    /**
     * The stored objects with these ids, loaded; an id that repeats loads once and a missing one
     * is skipped.
     */
    public static synchronized List<DynamicObject> load(String entity, Object[] ids) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object id : new LinkedHashSet<>(Arrays.asList(ids))) {
            DynamicObject stored = id == null ? null : table(entity).get(((Number) id).longValue());
            if (stored != null) {
                objects.add(copy(stored, DataStore::resolve));
            }
        }
        return objects;
    }

    /**
     * Removes what the filters match and tells how many.
     */
    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> matched = load(entity, filters);
        matched.forEach(object -> table(entity).remove(object.getLong("id")));
        return matched.size();
    }

    public static synchronized void addHistory(String entity, Object billId, DynamicObject bill) {
        history.computeIfAbsent(entity + "#" + billId, k -> new ArrayDeque<>()).push(copy(bill, ref -> ref));
    }

    /**
     * The newest copy kept for the bill, removed from the history; null when there is none.
     */
    public static synchronized DynamicObject takeHistory(String entity, Object billId) {
        Deque<DynamicObject> copies = history.get(entity + "#" + billId);
        return copies == null ? null : copies.poll();
    }

    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> tablesCopy = new HashMap<>();
        tables.forEach((entity, rows) -> {
            Map<Long, DynamicObject> rowsCopy = new LinkedHashMap<>();
            rows.forEach((id, row) -> rowsCopy.put(id, copy(row, ref -> ref)));
            tablesCopy.put(entity, rowsCopy);
        });
        Map<String, Deque<DynamicObject>> historyCopy = new HashMap<>();
        history.forEach((key, copies) -> historyCopy.put(key, new ArrayDeque<>(copies)));
        return new Object[]{tablesCopy, historyCopy};
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Long, DynamicObject>>) ((Object[]) snapshot)[0];
        history = (Map<String, Deque<DynamicObject>>) ((Object[]) snapshot)[1];
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject object) {
        long id = object.getLong("id");
        if (id == 0L) {
            object.set("id", ++lastId);
        } else {
            lastId = Math.max(lastId, id);
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                object.getDynamicObjectCollection(property.getName()).forEach(DataStore::assignIds);
            }
        }
    }

    /**
     * A stored reference, which holds only an id, as the loaded object; an id the store does not
     * hold stays as it is.
     */
    private static Object resolve(DynamicObject ref) {
        DynamicObject stored = table(ref.getDataEntityType().getName()).get(ref.getLong("id"));
        return copy(stored == null ? ref : stored, DataStore::resolve);
    }

    /**
     * A copy of the object and its entries; each reference is replaced by what the mapper gives.
     */
    private static DynamicObject copy(DynamicObject source, Function<DynamicObject, Object> refMapper) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        copyInto(source, target, refMapper);
        return target;
    }

    private static void copyInto(DynamicObject source, DynamicObject target, Function<DynamicObject, Object> refMapper) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = source.get(name);
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyInto(row, rows.addNew(), refMapper);
                }
            } else if (value instanceof DynamicObject && "basedata".equals(((DynamicProperty) property).getKind())) {
                target.set(name, refMapper.apply((DynamicObject) value));
            } else {
                target.set(name, value);
            }
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.isEmpty();
    }
}
