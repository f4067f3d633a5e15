/*
 * Stand-in for the platform's BasedataField: a base data field.
 */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityItem;

public class BasedataField extends EntityItem<Object> {

    public BasedataField(String key) {
        super(key);
    }
}
