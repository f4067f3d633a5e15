/*
 * Source type recorded in change history: PLANSUM marks changes written back by a plan summary.
 */
package kd.tmc.ifp.common.enums;

public enum SourceTypeEnum {

    PLANSUM("plansum");

    private final String value;

    SourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
