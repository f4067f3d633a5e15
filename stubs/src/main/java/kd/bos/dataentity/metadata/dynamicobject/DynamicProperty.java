/*
 * Stand-in for the platform's DynamicProperty: one property of an in-memory entity type. The kind
 * is one of text, combo, boolean, integer, long, decimal, date, datetime or basedata (a reference
 * to refEntity); it gives a new object's default and converts what is set.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private final String kind;

    private final String refEntity;

    public DynamicProperty(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public Object getDefaultValue() {
        switch (kind) {
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "integer":
                return 0;
            case "long":
                return 0L;
            default:
                return null;
        }
    }

    /**
     * A number set on a base data property stands for the object with that id (zero for none);
     * numbers are brought to the property's own kind.
     */
    public Object convert(Object value) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number number = (Number) value;
        switch (kind) {
            case "basedata":
                if (number.longValue() == 0L) {
                    return null;
                }
                DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(refEntity));
                ref.set("id", number.longValue());
                return ref;
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "integer":
                return number.intValue();
            case "long":
                return number.longValue();
            default:
                return value;
        }
    }
}
