/*
 * Gather control of an organisation row in a plan template (egathercontrol): the organisation
 * both edits and sums, or only sums.
 */
package kd.tmc.ifp.common.enums;

public enum GatherControlEnum {

    EDITSUM("editsum"),
    SUMONLY("sumonly");

    private final String value;

    GatherControlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isEditSum(String value) {
        return EDITSUM.value.equals(value);
    }

    public static boolean isSumOnly(String value) {
        return SUMONLY.value.equals(value);
    }
}
