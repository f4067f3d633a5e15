/*
 * Stand-in for the platform's MainEntityType: the type of a whole entity, which also names its
 * main organisation field.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
