/*
 * One period of a plan template. The cycle kind (year, halfyear, quarter, month, week) picks the
 * calendar periods, difdays shifts them later by that many days, and a rolling template widens
 * the plan window to rollnum periods. Dates are days at 00:00 in the system default zone; the
 * static methods step from a date or from another bean to the period wanted.
 */
package kd.tmc.ifp.common.bean;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.util.Date;

public class PlanCycleBean {

    private final String plancycle;
    private final boolean isroll;
    private final int rollnum;
    private final int difdays;
    private final LocalDate startDate;
    private final LocalDate thisenddate;
    private final LocalDate endDate;

    private PlanCycleBean(String plancycle, boolean isroll, int rollnum, int difdays,
                          LocalDate startDate, LocalDate thisenddate, LocalDate endDate) {
        this.plancycle = plancycle;
        this.isroll = isroll;
        this.rollnum = rollnum;
        this.difdays = difdays;
        this.startDate = startDate;
        this.thisenddate = thisenddate;
        this.endDate = endDate;
    }

    /** First day of the period. */
    public Date getStartDate() {
        return toDate(startDate);
    }

    /** Last day of the period. */
    public Date getThisenddate() {
        return toDate(thisenddate);
    }

    /** Last day of the plan window: the rollnum-th period for a rolling template, else this one. */
    public Date getEndDate() {
        return toDate(endDate);
    }

    /** The period that holds the date. */
    public static PlanCycleBean getNextPeriodFromSpecialDate(String plancycle, boolean isroll, int rollnum, Date date, int difdays) {
        return periodOf(plancycle, isroll, rollnum, difdays, toLocalDate(date));
    }

    /** The period that begins the day after thisenddate. */
    public static PlanCycleBean getNextPeriodFromCurrent(String plancycle, boolean isroll, int rollnum, Date thisenddate, int difdays) {
        return periodOf(plancycle, isroll, rollnum, difdays, toLocalDate(thisenddate).plusDays(1));
    }

    /** The period after the bean's, with the same settings. */
    public static PlanCycleBean getNextPeriodAfterGenPlan(PlanCycleBean bean) {
        return periodOf(bean.plancycle, bean.isroll, bean.rollnum, bean.difdays, bean.thisenddate.plusDays(1));
    }

    /**
     * The period that ends the day before startdate, which holds the next period to generate.
     * A template that has never generated (startdate null) gives a bean with all dates null.
     */
    public static PlanCycleBean getCurrentPeriodFromNextPeriod(String plancycle, boolean isroll, int rollnum, Date startdate, Date enddate, int difdays) {
        if (startdate == null) {
            return new PlanCycleBean(plancycle, isroll, rollnum, difdays, null, null, null);
        }
        return periodOf(plancycle, isroll, rollnum, difdays, toLocalDate(startdate).minusDays(1));
    }

    /** Year of the calendar period; the ISO week-based year for weeks. */
    public static int getThisPeriodYear(PlanCycleBean bean) {
        LocalDate base = bean.startDate.minusDays(bean.difdays);
        return "week".equals(bean.plancycle) ? base.get(IsoFields.WEEK_BASED_YEAR) : base.getYear();
    }

    /** Number of the calendar period within its year; the ISO week number for weeks. */
    public static int getThisPeriod(PlanCycleBean bean) {
        LocalDate base = bean.startDate.minusDays(bean.difdays);
        switch (bean.plancycle) {
            case "year":
                return 1;
            case "halfyear":
                return base.getMonthValue() <= 6 ? 1 : 2;
            case "quarter":
                return (base.getMonthValue() - 1) / 3 + 1;
            case "month":
                return base.getMonthValue();
            case "week":
                return base.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
            default:
                throw new IllegalArgumentException("Unknown plan cycle: " + bean.plancycle);
        }
    }

    /** Builds the bean for the (shifted) period that holds day. */
    private static PlanCycleBean periodOf(String plancycle, boolean isroll, int rollnum, int difdays, LocalDate day) {
        int months;
        switch (plancycle) {
            case "year":
                months = 12;
                break;
            case "halfyear":
                months = 6;
                break;
            case "quarter":
                months = 3;
                break;
            case "month":
                months = 1;
                break;
            case "week":
                months = 0;
                break;
            default:
                throw new IllegalArgumentException("Unknown plan cycle: " + plancycle);
        }
        LocalDate base = day.minusDays(difdays);
        LocalDate calStart = months == 0 ? base.with(DayOfWeek.MONDAY)
                : LocalDate.of(base.getYear(), (base.getMonthValue() - 1) / months * months + 1, 1);
        Period length = months == 0 ? Period.ofWeeks(1) : Period.ofMonths(months);
        int periods = isroll && rollnum > 1 ? rollnum : 1;
        return new PlanCycleBean(plancycle, isroll, rollnum, difdays,
                calStart.plusDays(difdays),
                calStart.plus(length).plusDays(difdays - 1L),
                calStart.plus(length.multipliedBy(periods)).plusDays(difdays - 1L));
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
