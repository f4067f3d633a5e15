/*
 * Stand-in for the platform's EntityItem: a field of an entity, by key; a field of no kind below.
 */
package kd.bos.metadata.entity;

public class EntityItem<T> {

    private final String key;

    public EntityItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
