/*
 * Stand-in for the platform's Row: one row of a DataSet, read by column name.
 */
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column);
    }

    public Long getLong(String column) {
        Object value = values.get(column);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInteger(String column) {
        Object value = values.get(column);
        return value == null ? null : ((Number) value).intValue();
    }

    public String getString(String column) {
        Object value = values.get(column);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String column) {
        return (Boolean) values.get(column);
    }

    public Date getDate(String column) {
        return (Date) values.get(column);
    }
}
