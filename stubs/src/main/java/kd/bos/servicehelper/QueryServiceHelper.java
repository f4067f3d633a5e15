/*
 * Stand-in for the platform's QueryServiceHelper: queries on the in-memory store. A select list
 * names fields or reference paths, each with an optional alias ("plantpl.plancycle as plancycle");
 * a row is read by the alias or the select name, and a base data column holds the id. Fields of an
 * entry ("dimentry.editdim") give one row per entry row.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    /**
     * orderBy lists columns, each with an optional "desc"; empty keeps the stored order.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String[]> columns = new ArrayList<>();
        String entry = null;
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            String path = parts[0].trim();
            String alias = parts.length > 1 ? parts[1].trim() : path;
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            DynamicProperty property = null;
            for (String name : path.split("\\.")) {
                property = (DynamicProperty) type.getProperty(name);
                if (property instanceof EntryProp) {
                    entry = name;
                    type = ((EntryProp) property)._collectionItemPropertyType;
                } else if ("basedata".equals(property.getKind())) {
                    type = EntityMetadataCache.getDataEntityType(property.getRefEntity());
                }
            }
            String kind = "basedata".equals(property.getKind()) ? "long" : property.getKind();
            rowType.getProperties().add(new DynamicProperty(alias, kind, null));
            columns.add(new String[]{path, alias});
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject object : DataStore.load(entity, filters)) {
            if (entry == null) {
                fillRow(rows.addNew(), columns, object, null, null);
                continue;
            }
            for (DynamicObject entryRow : object.getDynamicObjectCollection(entry)) {
                fillRow(rows.addNew(), columns, object, entry + ".", entryRow);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(comparator(orderBy));
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.load(entity, filters).isEmpty();
    }

    /**
     * The ids of the matching objects, at most top of them (-1 for all).
     */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy)) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(row.getPkValue());
        }
        return ids;
    }

    /**
     * The algoKey argument is ignored in this stub, while the platform uses it as the key of the
     * DataSet it builds.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection objects = query(entity, selectFields, filters, orderBy);
        List<Row> rows = new ArrayList<>(objects.size());
        for (DynamicObject object : objects) {
            Map<String, Object> values = new HashMap<>();
            objects.getDynamicObjectType().getProperties().forEach(p -> values.put(p.getName(), object.get(p.getName())));
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    private static void fillRow(DynamicObject row, List<String[]> columns, DynamicObject object, String entryPrefix, DynamicObject entryRow) {
        for (String[] column : columns) {
            String path = column[0];
            Object value = entryPrefix != null && path.startsWith(entryPrefix)
                    ? entryRow.get(path.substring(entryPrefix.length())) : object.get(path);
            row.set(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DynamicObject> byColumn = Comparator.comparing(row -> (Comparable) row.get(parts[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byColumn.reversed() : byColumn);
        }
        return comparator;
    }
}
