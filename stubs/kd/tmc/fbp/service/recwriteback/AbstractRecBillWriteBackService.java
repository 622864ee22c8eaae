/*
 * Stand-in for the treasury base library's receipt bill write-back framework. The platform calls
 * execute with the receipt bill's operation; it loads the source bill and calls the matching hook.
 * Its own save hook refuses a receipt bill in another currency or above the receivable amount.
 */
package kd.tmc.fbp.service.recwriteback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.tmc.fbp.common.constant.DBRouteConst;

public abstract class AbstractRecBillWriteBackService {

    public void execute(String operation, RecBillWriteBackParam param) {
        DynamicObject sourceBill = getSourceBill(param);
        switch (operation) {
            case "save":
                doSaveExecute(param, sourceBill);
                break;
            case "submit":
                doSubmitExecute(param, sourceBill);
                break;
            case "receive":
                doReceiveExecute(param, sourceBill);
                break;
            case "cancelreceive":
                doCancelReceiveExecute(param, sourceBill);
                break;
            case "delete":
                doDeleteExecute(param, sourceBill);
                break;
            default:
                throw new IllegalArgumentException("unknown operation: " + operation);
        }
    }

    protected void doSaveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        RecBillWriteBackParam.RecBillInfo recBill = param.getRecBill();
        if (!getSourceBillCurrencyId(param, sourceBill).equals(recBill.getCurrencyId())) {
            throw new IllegalArgumentException("the receipt bill's currency differs from the source bill's");
        }
        BigDecimal recAmount = getSourceBillRecAmount(param, sourceBill);
        if (recBill.getAmount().compareTo(recAmount) > 0) {
            throw new IllegalArgumentException("the receipt bill's amount exceeds the receivable amount " + recAmount);
        }
    }

    protected void doSubmitExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doReceiveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doCancelReceiveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doDeleteExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected abstract DynamicObject getSourceBill(RecBillWriteBackParam param);

    protected abstract Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill);

    /**
     * Saves the bill's fields onto its row in one transaction.
     */
    protected void DBTxBizUpdate(DynamicObject bill) {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> value : bill.getValues().entrySet()) {
            columns.add(value.getKey() + " = ?");
            params.add(value.getValue());
        }
        params.add(bill.get("id"));
        String sql = "UPDATE " + bill.getEntityName() + " SET " + String.join(", ", columns) + " WHERE id = ?";
        try (TXHandle txHandle = TX.requiresNew()) {
            DB.executeBatch(DBRouteConst.TMC, sql, Collections.singletonList(params.toArray()));
        }
    }
}
