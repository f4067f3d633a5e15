/*
 * Stand-in for the platform's ComboField: a combo field.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class ComboField extends EntityItem<Object> {

    public ComboField(String key) {
        super(key);
    }
}
