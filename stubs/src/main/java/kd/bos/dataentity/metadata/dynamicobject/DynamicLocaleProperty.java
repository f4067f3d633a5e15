/*
 * Stand-in for the platform's DynamicLocaleProperty: a multi-language text property. The schema
 * of this project has none, so the kind only exists for the code's instanceof test.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {

    public DynamicLocaleProperty(String name) {
        super(name, "text", null);
    }
}
