/*
 * Adjustment status of a plan edit bill (ifp_planedit.adjuststatus): never adjusted, an
 * adjustment in progress, or adjusted.
 */
package kd.tmc.ifp.common.enums;

public enum PlanEditAdjustStatusEnum {

    NOADJUST("noadjust"),
    INGADJUST("ingadjust"),
    YETADJUST("yetadjust");

    private final String value;

    PlanEditAdjustStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isNoAdjust(String value) {
        return NOADJUST.value.equals(value);
    }
}
