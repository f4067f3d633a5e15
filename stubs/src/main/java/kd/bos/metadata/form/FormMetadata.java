/*
 * Stand-in for the platform's FormMetadata: a form, naming the entity it shows.
 */
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {

    private final String entityId;

    public FormMetadata(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
