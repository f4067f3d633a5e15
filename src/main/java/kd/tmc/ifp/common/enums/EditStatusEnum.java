/*
 * Business status of a plan edit bill (ifp_planedit.bizstatus): being edited, being summed,
 * in effect, or discarded (no plan).
 */
package kd.tmc.ifp.common.enums;

public enum EditStatusEnum {

    EDITING("editing"),
    SUMING("suming"),
    EFFECT("effect"),
    NOPLAN("noplan");

    private final String value;

    EditStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isNoplan(String value) {
        return NOPLAN.value.equals(value);
    }
}
