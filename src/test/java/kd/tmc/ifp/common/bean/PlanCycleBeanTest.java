/*
 * Tests of PlanCycleBean: periods of each cycle kind, the difdays shift, the rolling window,
 * stepping to the next and back to the current period, and year and period numbers.
 */
package kd.tmc.ifp.common.bean;

import static kd.tmc.ifp.business.Fixture.date;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Every case compares startDate, thisenddate and endDate. For a non-rolling period thisenddate and
 * endDate are the same.
 */
class PlanCycleBeanTest {

    private static void assertPeriod(PlanCycleBean bean, String start, String thisEnd, String end) {
        // assertAll reports all three date mismatches together instead of stopping at the first.
        assertAll(
                () -> assertEquals(date(start), bean.getStartDate(), "startDate"),
                () -> assertEquals(date(thisEnd), bean.getThisenddate(), "thisenddate"),
                () -> assertEquals(date(end), bean.getEndDate(), "endDate"));
    }

    private static PlanCycleBean at(String plancycle, String isoDate) {
        // A non-rolling period with rollnum 1 and difdays 0 gives the plain calendar period that
        // holds the date.
        return PlanCycleBean.getNextPeriodFromSpecialDate(plancycle, false, 1, date(isoDate), 0);
    }

    @Test
    void periodOfEachCycleKindHoldsTheDate() {
        assertPeriod(at("year", "2026-08-15"), "2026-01-01", "2026-12-31", "2026-12-31");
        // August falls in July to December for a half year and July to September for a quarter.
        assertPeriod(at("halfyear", "2026-08-15"), "2026-07-01", "2026-12-31", "2026-12-31");
        assertPeriod(at("quarter", "2026-08-15"), "2026-07-01", "2026-09-30", "2026-09-30");
        // February 2026 ends on the 28th because 2026 is not a leap year.
        assertPeriod(at("month", "2026-02-15"), "2026-02-01", "2026-02-28", "2026-02-28");
        // 2026-03-04 is a Wednesday; the week runs Monday to Sunday.
        assertPeriod(at("week", "2026-03-04"), "2026-03-02", "2026-03-08", "2026-03-08");
    }

    @Test
    void difdaysShiftsThePeriodLater() {
        PlanCycleBean bean = PlanCycleBean.getNextPeriodFromSpecialDate("month", false, 1, date("2026-03-03"), 5);
        // With difdays 5 every boundary moves five days later: February 1 becomes February 6, and
        // March 1 becomes March 6, so the period ends on March 5. That window holds March 3.
        assertPeriod(bean, "2026-02-06", "2026-03-05", "2026-03-05");
    }

    @Test
    void rollingWindowSpansRollnumPeriods() {
        PlanCycleBean rolling = PlanCycleBean.getNextPeriodFromSpecialDate("month", true, 3, date("2026-03-10"), 0);
        // Rolling with rollnum 3 keeps thisenddate at the end of March but stretches endDate
        // across March, April and May.
        assertPeriod(rolling, "2026-03-01", "2026-03-31", "2026-05-31");
        PlanCycleBean notRolling = PlanCycleBean.getNextPeriodFromSpecialDate("month", false, 3, date("2026-03-10"), 0);
        // Without rolling, rollnum 3 has no effect.
        assertPeriod(notRolling, "2026-03-01", "2026-03-31", "2026-03-31");
    }

    @Test
    void nextPeriodStepsAcrossYearEnd() {
        PlanCycleBean fromCurrent = PlanCycleBean.getNextPeriodFromCurrent("quarter", true, 2, date("2026-12-31"), 0);
        // The next quarter after 2026-12-31 is Q1 2027, and with rollnum 2 the window ends at the
        // end of Q2.
        assertPeriod(fromCurrent, "2027-01-01", "2027-03-31", "2027-06-30");

        PlanCycleBean december = PlanCycleBean.getNextPeriodFromSpecialDate("month", true, 2, date("2026-12-10"), 0);
        // Stepping past December 2026 gives January 2027, and the two-month window ends on
        // 2027-02-28.
        assertPeriod(PlanCycleBean.getNextPeriodAfterGenPlan(december), "2027-01-01", "2027-01-31", "2027-02-28");
    }

    @Test
    void currentPeriodEndsTheDayBeforeTheNextStarts() {
        PlanCycleBean march = PlanCycleBean.getCurrentPeriodFromNextPeriod("month", false, 1, date("2026-04-01"), date("2026-04-30"), 0);
        // A next period starting 2026-04-01 gives March as the current period, which ends the day
        // before.
        assertPeriod(march, "2026-03-01", "2026-03-31", "2026-03-31");

        // Null next-period dates give a bean whose three dates are all null.
        PlanCycleBean never = PlanCycleBean.getCurrentPeriodFromNextPeriod("month", false, 1, null, null, 0);
        assertAll(
                () -> assertNull(never.getStartDate()),
                () -> assertNull(never.getThisenddate()),
                () -> assertNull(never.getEndDate()));
    }

    @Test
    void yearAndPeriodNumbersComeFromTheCalendarPeriod() {
        assertYearAndPeriod(at("month", "2026-03-15"), 2026, 3);
        // August is quarter 3, half year 2, and period 1 of a year cycle.
        assertYearAndPeriod(at("quarter", "2026-08-15"), 2026, 3);
        assertYearAndPeriod(at("halfyear", "2026-08-15"), 2026, 2);
        assertYearAndPeriod(at("year", "2026-08-15"), 2026, 1);
        // The week of 2025-01-01 starts on Monday 2024-12-30 and is ISO week 1 of 2025.
        assertYearAndPeriod(at("week", "2025-01-01"), 2025, 1);
    }

    private static void assertYearAndPeriod(PlanCycleBean bean, int year, int period) {
        assertEquals(year, PlanCycleBean.getThisPeriodYear(bean), "year");
        assertEquals(period, PlanCycleBean.getThisPeriod(bean), "period");
    }
}
