/*
 * Checks the upgrade step for bond repayments. It splits each repayment over the bond's investor
 * entries into t_cfm_repaymentbill_buybk rows, then rolls those rows up onto each entry's repaid
 * and available amounts. The example is a bond of 1000.00 in currency 1 with precision 2, three
 * investors of 333.33, 333.33 and 333.34, and repayment bill 2 of 100.00 in status C. Some tests
 * call only the backfill, batchInsertInvestor2RepayEntryData. Others run the whole step through
 * beforeExecuteSqlWithResult, which also rolls up, reports success and can fail as a whole.
 */
package kd.tmc.cfm.mservice.upgrade;

import static kd.tmc.cfm.mservice.TestDb.exec;
import static kd.tmc.cfm.mservice.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

class CfmBillInvestEntryUpgradeServiceTest {

    private final CfmBillInvestEntryUpgradeService service = new CfmBillInvestEntryUpgradeService();

    /** The JOBS.md example: bond 1 of 1000.00 with three investors and an approved repayment of 100.00. */
    @BeforeEach
    void loadExample() throws SQLException {
        // Every table the step reads or writes is emptied first, because the in-memory database
        // keeps rows between tests.
        exec("DELETE FROM t_bd_currency", "DELETE FROM t_cfm_loanbill", "DELETE FROM t_cfm_loanbill_bond_vr",
                "DELETE FROM t_cfm_repaymentbill", "DELETE FROM t_cfm_repaymentbill_e",
                "DELETE FROM t_cfm_repaymentbill_loans", "DELETE FROM t_cfm_repaymentbill_buybk",
                "INSERT INTO t_bd_currency VALUES (1, 2)",
                "INSERT INTO t_cfm_loanbill VALUES (1, 1, 1000.00)",
                "INSERT INTO t_cfm_loanbill_bond_vr VALUES (1, 11, 'org', 'A', 101, 333.33, 333.33, 0, 0, 0),"
                        + " (1, 12, 'org', 'B', 102, 333.33, 333.33, 0, 0, 0),"
                        + " (1, 13, 'org', 'C', 103, 333.34, 333.34, 0, 0, 0)",
                "INSERT INTO t_cfm_repaymentbill VALUES (2, 'C')",
                "INSERT INTO t_cfm_repaymentbill_e VALUES (2, 'bond', '0', '0')",
                "INSERT INTO t_cfm_repaymentbill_loans VALUES (2, 1, 1, 100.00)");
    }

    private static void assertAmount(String expected, String query) throws SQLException {
        // compareTo ignores scale, so "300.00" matches a stored 300 or 300.0000. The query text
        // doubles as the failure message.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) value(query)), query);
    }

    private static void assertBuyback(long entryId, String expected) throws SQLException {
        assertAmount(expected, "SELECT fbuybackamt FROM t_cfm_repaymentbill_buybk WHERE fid = 2 AND finvestentryid = " + entryId);
    }

    private static void assertEntry(long entryId, String yetRepay, String availableInvest) throws SQLException {
        assertAmount(yetRepay, "SELECT fyetrepayamt FROM t_cfm_loanbill_bond_vr WHERE FEntryID = " + entryId);
        assertAmount(availableInvest, "SELECT favalinvestamt FROM t_cfm_loanbill_bond_vr WHERE FEntryID = " + entryId);
    }

    @Test
    void backfillSplitsRepaymentOverInvestorsAndLastEntryTakesTheTail() throws SQLException {
        service.batchInsertInvestor2RepayEntryData();
        // Three distinct fdetailid values show that each investor's row got its own id. The next
        // check shows the row carries the entry's bond, currency, investor name and investor id.
        assertEquals(3L, value("SELECT COUNT(DISTINCT fdetailid) FROM t_cfm_repaymentbill_buybk"));
        assertEquals(1L, value("SELECT COUNT(*) FROM t_cfm_repaymentbill_buybk WHERE finvestentryid = 11 "
                + "AND fbondbillid = 1 AND fbondcurrencyid = 1 AND finvestorname = 'A' AND finvestorid = 101"));
        // 100.00 x 333.33 / 1000.00 = 33.333, which rounds to 33.33 for A and for B. C takes the
        // tail 100.00 - 33.33 - 33.33 = 33.34, because the invest amounts add up to the draw
        // amount.
        assertBuyback(11, "33.33");
        assertBuyback(12, "33.33");
        assertBuyback(13, "33.34");
    }

    @Test
    void upgradeRollsBuybacksUpOntoInvestorEntriesOnce() throws SQLException {
        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "tmc", "upgrade.sql");
        assertTrue(result.isSuccess());
        assertEquals("warning", result.getEl());
        // Each available amount drops by its entry's share: 333.33 - 33.33 = 300.00, and 333.34 -
        // 33.34 = 300.00.
        assertEntry(11, "33.33", "300.00");
        assertEntry(12, "33.33", "300.00");
        assertEntry(13, "33.34", "300.00");

        // A further run leaves three buyback rows and entry 13 unchanged. A repayment that has
        // already been split is neither split nor rolled up again.
        assertTrue(service.beforeExecuteSqlWithResult("1.0", "2", "tmc", "upgrade.sql").isSuccess());
        assertEquals(3L, value("SELECT COUNT(*) FROM t_cfm_repaymentbill_buybk"));
        assertEntry(13, "33.34", "300.00");
    }

    @Test
    void noTailFixWhenInvestAmountsDoNotAddUpToDrawAmount() throws SQLException {
        // With a draw of 1200 the invest amounts sum to only 1000, so no entry takes the tail. B
        // gets 333.33 x 100 / 1200 = 27.7775, which rounds to 27.78. C gets 333.34 x 100 / 1200 =
        // 27.7783, which rounds to 27.78.
        exec("UPDATE t_cfm_loanbill SET fdrawamount = 1200");
        service.batchInsertInvestor2RepayEntryData();
        assertBuyback(12, "27.78");
        assertBuyback(13, "27.78");
    }

    @Test
    void buybackRepaymentsAndBoughtBackAmountsShrinkTheShareBase() throws SQLException {
        // Entry A has 133.33 already bought back, and bill 3, flagged '1', repays 200.00 by
        // buyback. That lowers the base to 800 and A's share amount to 200.00.
        exec("UPDATE t_cfm_loanbill_bond_vr SET fbuybackedamt = 133.33 WHERE FEntryID = 11",
                "INSERT INTO t_cfm_repaymentbill_e VALUES (3, 'bond', '1', '0')",
                "INSERT INTO t_cfm_repaymentbill_loans VALUES (3, 1, 1, 200.00)");
        service.batchInsertInvestor2RepayEntryData();
        // (333.33 - 133.33) * 100 / (1000 - 200) and 333.33 * 100 / 800 rounded HALF_UP
        assertBuyback(11, "25.00");
        assertBuyback(12, "41.67");
        // The count is still three, so bill 3, as a buyback repayment, gets no buyback rows of its
        // own.
        assertEquals(3L, value("SELECT COUNT(*) FROM t_cfm_repaymentbill_buybk"));
    }

    @Test
    void noPrecisionOrNoPositiveBaseGivesZero() throws SQLException {
        // With no currency row there is no precision. Rows are still written, since a SUM over no
        // rows would be null, but every amount is zero.
        exec("DELETE FROM t_bd_currency");
        service.batchInsertInvestor2RepayEntryData();
        assertAmount("0", "SELECT SUM(ABS(fbuybackamt)) FROM t_cfm_repaymentbill_buybk");

        // A buyback of the full 1000.00 leaves a base of 1000 - 1000 = 0. A base that is not
        // positive gives zero shares.
        exec("DELETE FROM t_cfm_repaymentbill_buybk", "INSERT INTO t_bd_currency VALUES (1, 2)",
                "INSERT INTO t_cfm_repaymentbill_e VALUES (3, 'bond', '1', '0')",
                "INSERT INTO t_cfm_repaymentbill_loans VALUES (3, 1, 1, 1000.00)");
        service.batchInsertInvestor2RepayEntryData();
        assertBuyback(11, "0");
        assertBuyback(12, "0");
    }

    @Test
    void rollUpSkipsUnapprovedBillsAndEntriesAlreadyRepaid() throws SQLException {
        // Entry A already shows 5 repaid, so the roll-up leaves it at 5 with 333.33 available,
        // while B is updated as usual.
        exec("UPDATE t_cfm_loanbill_bond_vr SET fyetrepayamt = 5 WHERE FEntryID = 11");
        assertTrue(service.beforeExecuteSqlWithResult("1.0", "1", "tmc", "upgrade.sql").isSuccess());
        assertEntry(11, "5", "333.33");
        assertEntry(12, "33.33", "300.00");

        // With bill 2 moved to status B, the backfill still writes its three rows, but the roll-up
        // leaves the reset entries at 0.
        exec("DELETE FROM t_cfm_repaymentbill_buybk", "UPDATE t_cfm_loanbill_bond_vr SET fyetrepayamt = 0, favalinvestamt = 0",
                "UPDATE t_cfm_repaymentbill SET fbillstatus = 'B'");
        assertTrue(service.beforeExecuteSqlWithResult("1.0", "1", "tmc", "upgrade.sql").isSuccess());
        assertEquals(3L, value("SELECT COUNT(*) FROM t_cfm_repaymentbill_buybk"));
        assertEntry(12, "0", "0");
    }

    @Test
    void failureInRollUpRollsBackTheBackfillAndReportsTheMessage() throws SQLException {
        // Without the repayment table the step fails. The finally renames it back so that later
        // tests find it. H2 reports unquoted names in upper case, hence the message check.
        exec("ALTER TABLE t_cfm_repaymentbill RENAME TO t_cfm_repaymentbill_away");
        try {
            UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "tmc", "upgrade.sql");
            assertFalse(result.isSuccess());
            assertTrue(result.getErrorInfo().contains("T_CFM_REPAYMENTBILL"), result.getErrorInfo());
        } finally {
            exec("ALTER TABLE t_cfm_repaymentbill_away RENAME TO t_cfm_repaymentbill");
        }
        // No buyback rows and A's untouched amounts show that the backfill was undone along with
        // the failed roll-up.
        assertEquals(0L, value("SELECT COUNT(*) FROM t_cfm_repaymentbill_buybk"));
        assertEntry(11, "0", "333.33");
    }
}
