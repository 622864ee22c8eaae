/*
 * The README's example: plays the platform, on the H2 database of kd.db.url.
 *   upgrade    runs the upgrade step as the upgrade runner does and prints its result
 *   <operation> <sourceBillId> <recBillId> <recBillNo> <currencyId> <amount> [payeeDate]
 *              writes a receipt bill's operation (save, submit, receive, cancelreceive, delete)
 *              back onto its bond draw bill
 */
package kd.bos.example;

import java.math.BigDecimal;
import java.sql.Date;

import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.cfm.mservice.recwriteback.LoanBillBondRecBillWriteBackService;
import kd.tmc.cfm.mservice.upgrade.CfmBillInvestEntryUpgradeService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;

public class Platform {

    public static void main(String[] args) {
        if ("upgrade".equals(args[0])) {
            UpgradeResult result = new CfmBillInvestEntryUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "tmc", "");
            System.out.println("success: " + result.isSuccess() + ", el: " + result.getEl() + ", error: " + result.getErrorInfo());
            return;
        }
        RecBillWriteBackParam param = new RecBillWriteBackParam(new RecBillWriteBackParam.RecBillInfo(Long.valueOf(args[2]),
                args[3], Long.valueOf(args[1]), Long.valueOf(args[4]), new BigDecimal(args[5]),
                args.length > 6 ? Date.valueOf(args[6]) : null));
        try {
            new LoanBillBondRecBillWriteBackService().execute(args[0], param);
            System.out.println(args[0] + " written back onto bond bill " + args[1]);
        } catch (IllegalArgumentException e) {
            System.out.println("refused: " + e.getMessage());
        }
    }
}
