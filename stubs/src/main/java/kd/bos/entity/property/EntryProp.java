/*
 * Stand-in for the platform's EntryProp: an entry (a collection of rows) whose row type is
 * _collectionItemPropertyType.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public DynamicObjectType _collectionItemPropertyType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, "entry", null);
        this._collectionItemPropertyType = itemType;
    }

    @Override
    public Object getDefaultValue() {
        return new DynamicObjectCollection(_collectionItemPropertyType);
    }
}
