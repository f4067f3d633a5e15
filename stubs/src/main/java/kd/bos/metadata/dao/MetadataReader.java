/*
 * Stand-in for the platform's MetadataReader: an entity of the project's schema has a form whose
 * id is the entity number.
 */
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;

public class MetadataReader {

    /**
     * The form id of the number, or null when the schema holds no such entity.
     */
    public String loadIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.exists(number) ? number : null;
    }
}
