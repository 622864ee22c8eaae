/*
 * Stand-in for the treasury base library's write-back param: the receipt bill that the platform
 * hands to the write-back service.
 */
package kd.tmc.fbp.service.recwriteback;

import java.math.BigDecimal;
import java.util.Date;

public class RecBillWriteBackParam {

    private final RecBillInfo recBill;

    public RecBillWriteBackParam(RecBillInfo recBill) {
        this.recBill = recBill;
    }

    public RecBillInfo getRecBill() {
        return recBill;
    }

    /**
     * The receipt bill: its id and number, its source bill, currency, amount and payee date.
     */
    public static class RecBillInfo {

        private final Long recBillId;
        private final String recBillNo;
        private final Long sourceBillId;
        private final Long currencyId;
        private final BigDecimal amount;
        private Date payeeDate;

        public RecBillInfo(Long recBillId, String recBillNo, Long sourceBillId, Long currencyId, BigDecimal amount,
                Date payeeDate) {
            this.recBillId = recBillId;
            this.recBillNo = recBillNo;
            this.sourceBillId = sourceBillId;
            this.currencyId = currencyId;
            this.amount = amount;
            this.payeeDate = payeeDate;
        }

        public Long getRecBillId() {
            return recBillId;
        }

        public String getRecBillNo() {
            return recBillNo;
        }

        public Long getSourceBillId() {
            return sourceBillId;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public Date getPayeeDate() {
            return payeeDate;
        }

        public void setPayeeDate(Date payeeDate) {
            this.payeeDate = payeeDate;
        }
    }
}
