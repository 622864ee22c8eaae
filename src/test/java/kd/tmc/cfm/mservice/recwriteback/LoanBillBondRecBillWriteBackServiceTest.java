/*
 * Drives the bond draw bill's receipt write-back by calling execute with each operation name, then
 * reads the bill row back with SQL. The link is held in the payeebillno, recvbill and receivedate
 * columns of cfm_loanbill_bond. Save and submit set the first two columns, receive sets the date,
 * cancelreceive clears only the date, and delete clears all three. A refused save or submit leaves
 * the bill untouched. Every test starts from bond bill 10 and receipt bill 20, reloaded before
 * each test, so no test depends on another's order.
 */
package kd.tmc.cfm.mservice.recwriteback;

import static kd.tmc.cfm.mservice.TestDb.exec;
import static kd.tmc.cfm.mservice.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam.RecBillInfo;

class LoanBillBondRecBillWriteBackServiceTest {

    private final LoanBillBondRecBillWriteBackService service = new LoanBillBondRecBillWriteBackService();

    /** Bond draw bill 10, receivable 1000.00 - 20.00 - 30.00 = 950.00, and its receipt bill 20. */
    @BeforeEach
    void loadBills() throws SQLException {
        // Deleting first wipes what the previous test wrote, because the in-memory database
        // outlives each test. The cas_recbill row carries the payee date that receive falls back
        // on.
        exec("DELETE FROM cfm_loanbill_bond", "DELETE FROM cas_recbill",
                "INSERT INTO cfm_loanbill_bond (id, billno, currency, drawamount, payedintamount, feedeductamt)"
                        + " VALUES (10, 'BOND-10', 1, 1000.00, 20.00, 30.00)",
                "INSERT INTO cas_recbill VALUES (20, DATE '2026-12-01')");
    }

    /**
     * Receipt bill 20, numbered REC-20, written back onto source bill 10. Only the currency, the
     * amount and the payee date vary between tests.
     */
    private static RecBillWriteBackParam param(long currencyId, String amount, Date payeeDate) {
        return new RecBillWriteBackParam(new RecBillInfo(20L, "REC-20", 10L, currencyId, new BigDecimal(amount), payeeDate));
    }

    private static Object field(String column) throws SQLException {
        return value("SELECT " + column + " FROM cfm_loanbill_bond WHERE id = 10");
    }

    private static void assertLinked(Object receiveDate) throws SQLException {
        assertEquals("REC-20", field("payeebillno"));
        assertEquals(20L, field("recvbill"));
        assertEquals(receiveDate, field("receivedate"));
    }

    @Test
    void saveLinksTheReceiptBill() throws SQLException {
        // 950.00 equals the receivable amount exactly, so the upper bound is inclusive.
        service.execute("save", param(1, "950.00", null));
        assertLinked(null);
    }

    @Test
    void submitLinksTheReceiptBill() throws SQLException {
        service.execute("submit", param(1, "100", null));
        assertLinked(null);
    }

    @Test
    void receiveTakesThePayeeDateOfTheParamOrOfTheReceiptBill() throws SQLException {
        service.execute("receive", param(1, "100", Date.valueOf("2026-12-05")));
        assertEquals(Date.valueOf("2026-12-05"), field("receivedate"));

        // With no payee date on the param, the service takes the receipt bill's own date from
        // cas_recbill. It also writes that date back into the param, as the last assertion shows.
        RecBillWriteBackParam withoutDate = param(1, "100", null);
        service.execute("receive", withoutDate);
        assertEquals(Date.valueOf("2026-12-01"), field("receivedate"));
        assertEquals(Date.valueOf("2026-12-01"), withoutDate.getRecBill().getPayeeDate());
    }

    @Test
    void cancelReceiveClearsOnlyTheDate() throws SQLException {
        service.execute("save", param(1, "100", null));
        // Saving first sets the link, so the test can show that cancelreceive keeps payeebillno
        // and recvbill while dropping the date.
        service.execute("receive", param(1, "100", null));
        service.execute("cancelreceive", param(1, "100", null));
        assertLinked(null);
    }

    @Test
    void deleteClearsDateNumberAndLink() throws SQLException {
        service.execute("save", param(1, "100", null));
        service.execute("receive", param(1, "100", null));
        service.execute("delete", param(1, "100", null));
        assertNull(field("payeebillno"));
        assertNull(field("recvbill"));
        assertNull(field("receivedate"));
    }

    @Test
    void saveRefusesOtherCurrencyAndMoreThanTheReceivableAmount() throws SQLException {
        // Currency 2 differs from the bill's currency 1, and 950.01 is one cent over 950.00. Both
        // calls throw, so submit is checked like save, and the bill is left unlinked.
        assertThrows(IllegalArgumentException.class, () -> service.execute("save", param(2, "100", null)));
        assertThrows(IllegalArgumentException.class, () -> service.execute("submit", param(1, "950.01", null)));
        assertNull(field("payeebillno"));
        assertNull(field("recvbill"));
    }
}
