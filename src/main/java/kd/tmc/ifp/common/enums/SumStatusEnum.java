/*
 * Business status of a plan summary bill (ifp_plansum.bizstatus): being summed, being summed by
 * the parent organisation, or summed.
 */
package kd.tmc.ifp.common.enums;

public enum SumStatusEnum {

    SUMING("suming"),
    SUPERSUMING("supersuming"),
    SUMED("sumed");

    private final String value;

    SumStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSumed(String value) {
        return SUMED.value.equals(value);
    }
}
