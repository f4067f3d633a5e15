/*
 * Stand-in for the platform's TextField: a text field.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class TextField extends EntityItem<Object> {

    public TextField(String key) {
        super(key);
    }
}
