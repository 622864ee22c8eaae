/*
 * Writes the lifecycle of a receipt bill back onto its source bill in cfm_loanbill_bond. Each hook
 * runs the parent logic first, then sets fields on the source bill and saves them with
 * DBTxBizUpdate. Save and submit link the receipt bill, receive sets the receive date,
 * cancel-receive clears that date, and delete clears all three.
 */
package kd.tmc.cfm.mservice.recwriteback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;

/**
 * 债券提款单的收款单回写服务
 */
public class LoanBillBondRecBillWriteBackService extends AbstractRecBillWriteBackService {

    /**
     * Every field that the hooks below read or set appears here; getSourceBill passes this list to
     * loadSingle.
     */
    private static final String SELECT_PROP =
            "id,billno,currency.id,receivedate,drawamount,payedintamount,payeebillno,recvbill.id,feedeductamt";

    @Override
    protected void doSaveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSaveExecute(param, sourceBill);
        // The number and id stored here are what doDeleteExecute later clears.
        sourceBill.set("payeebillno", param.getRecBill().getRecBillNo());
        sourceBill.set("recvbill", param.getRecBill().getRecBillId());
        DBTxBizUpdate(sourceBill);
    }

    @Override
    protected void doSubmitExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // Because doSaveExecute calls super.doSaveExecute, a submit also runs the parent's save
        // hook, and only the save path writes the record.
        super.doSubmitExecute(param, sourceBill);
        // 提交时也需要更新字段
        this.doSaveExecute(param, sourceBill);
    }

    @Override
    protected void doReceiveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doReceiveExecute(param, sourceBill);
        RecBillWriteBackParam.RecBillInfo recBill = param.getRecBill();
        // 收款日期为空时从收款单重新查询
        if (recBill.getPayeeDate() == null) {
            // Reads only payeedate by the receipt bill id, and caches the result on recBill so
            // that later readers of param also see it.
            DynamicObject receiveBill = QueryServiceHelper.queryOne("cas_recbill", "payeedate",
                    new QFilter("id", "=", recBill.getRecBillId()).toArray());
            recBill.setPayeeDate(receiveBill.getDate("payeedate"));
        }
        sourceBill.set("receivedate", recBill.getPayeeDate());
        DBTxBizUpdate(sourceBill);
    }

    @Override
    protected void doCancelReceiveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doCancelReceiveExecute(param, sourceBill);
        // Only the date is reset; the link to the receipt bill stays in place.
        sourceBill.set("receivedate", null);
        DBTxBizUpdate(sourceBill);
    }

    @Override
    protected void doDeleteExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doDeleteExecute(param, sourceBill);
        sourceBill.set("receivedate", null);
        sourceBill.set("payeebillno", null);
        sourceBill.set("recvbill", null);
        DBTxBizUpdate(sourceBill);
    }

    protected DynamicObject getSourceBill(RecBillWriteBackParam param) {
        // Loads the source bill using the id that the receipt bill carries.
        return TmcDataServiceHelper.loadSingle(param.getRecBill().getSourceBillId(), "cfm_loanbill_bond", SELECT_PROP);
    }

    protected Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill) {
        return sourceBill.getLong("currency.id");
    }

    protected BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // 债券贷款应收金额= 出账金额- 已付利息金额-融资成本抵扣金额
        return sourceBill.getBigDecimal("drawamount").subtract(sourceBill.getBigDecimal("payedintamount")).subtract(sourceBill.getBigDecimal("feedeductamt"));
    }

}
