/*
 * Stand-in for the platform's EntityMetadata: the fields of an entity.
 */
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {

    private final List<EntityItem<?>> items;

    public EntityMetadata(List<EntityItem<?>> items) {
        this.items = items;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
