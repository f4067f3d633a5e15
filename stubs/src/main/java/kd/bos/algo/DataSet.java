/*
 * Stand-in for the platform's DataSet: rows in memory, with groupBy(...).max(...).finish().
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row> {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call starts a new pass over the same in-memory list, so these rows can be read any
        // number of times. The platform's DataSet is a stream that can be read only once.
        return rows.iterator();
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(groupFields);
    }

    /**
     * The rows grouped by the group fields; each group becomes one row of the group fields and
     * the aggregates.
     */
    public class GroupbyDataSet {

        private final String[] groupFields;

        private final List<String> maxFields = new ArrayList<>();

        GroupbyDataSet(String[] groupFields) {
            this.groupFields = groupFields;
        }

        public GroupbyDataSet max(String field) {
            maxFields.add(field);
            return this;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Row row : rows) {
                List<Object> key = new ArrayList<>();
                Arrays.stream(groupFields).forEach(field -> key.add(row.get(field)));
                Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                    Map<String, Object> values = new HashMap<>();
                    Arrays.stream(groupFields).forEach(field -> values.put(field, row.get(field)));
                    return values;
                });
                for (String field : maxFields) {
                    Object value = row.get(field);
                    Object max = group.get(field);
                    if (max == null || value != null && ((Comparable) value).compareTo(max) > 0) {
                        group.put(field, value);
                    }
                }
            }
            List<Row> result = new ArrayList<>();
            groups.values().forEach(values -> result.add(new Row(values)));
            return new DataSet(result);
        }
    }
}
