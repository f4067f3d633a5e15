/*
 * Stand-in for the platform's MetadataDao: runtime metadata made from the project's schema. A form
 * names its entity; an entity's items are its header fields, each as the field kind of its
 * property: base data, combo, check box, text, or another item.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Form) {
            return new FormMetadata(id);
        }
        List<EntityItem<?>> items = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(id).getProperties()) {
            if (property instanceof EntryProp) {
                continue;
            }
            String key = property.getName();
            switch (((DynamicProperty) property).getKind()) {
                case "basedata":
                    items.add(new BasedataField(key));
                    break;
                case "combo":
                    items.add(new ComboField(key));
                    break;
                case "boolean":
                    items.add(new CheckBoxField(key));
                    break;
                case "text":
                    items.add(new TextField(key));
                    break;
                default:
                    items.add(new EntityItem<>(key));
                    break;
            }
        }
        return new EntityMetadata(items);
    }
}
