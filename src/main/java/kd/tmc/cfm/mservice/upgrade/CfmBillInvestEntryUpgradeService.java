/*
 * Backfills per-investor buyback detail rows for bond repayment bills, then rolls their amounts up
 * onto the bond issuance investor entries. beforeExecuteSqlWithResult runs both passes in one new
 * transaction. First, batchInsertInvestor2RepayEntryData reads repayment lines that have no detail
 * rows yet. It splits each line's frepayamount across the bond's investor entries, rounds each
 * share to the currency precision, and fixes the rounding leftover on the last entry before
 * batch-inserting into t_cfm_repaymentbill_buybk. Then batchUpdateBondInvestorEntryData sums those
 * fbuybackamt values per investor entry and writes fyetrepayamt and a recomputed favalinvestamt
 * back to t_cfm_loanbill_bond_vr.
 */
package kd.tmc.cfm.mservice.upgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Holds no state apart from constants. Each call re-reads the database, so another run only picks
 * up repayment lines that still lack detail rows.
 */
public class CfmBillInvestEntryUpgradeService implements IUpgradeService  {

    private static final Log logger = LogFactory.getLog(CfmBillInvestEntryUpgradeService.class);

    /**
     * Returns one row per investor entry of each bond loan bill that a repayment line references,
     * limited to repayment entries with floantype 'bond' and fisbuyback '0'. The NOT EXISTS clause
     * skips repayment bills that already have any t_cfm_repaymentbill_buybk row, which keeps a
     * rerun from inserting duplicates. rl.fid becomes repayid and lbv.FEntryID becomes
     * finvestentryid.
     */
    private static final String QUERY_NEED_INSERT_DATA = "SELECT " +
            "            rl.fid AS repayid, " +
            "            lbv.fid AS fbondbillid, " +
            "            rl.fcurrencyid, " +
            "            lbv.finvestortype, " +
            "            lbv.finvestorname, " +
            "            lbv.finvestorid, " +
            "            lbv.finvestamount, " +
            "            lbv.favalinvestamt, " +
            "            lbv.FEntryID AS finvestentryid " +
            "        FROM t_cfm_loanbill_bond_vr lbv " +
            "        JOIN t_cfm_repaymentbill_loans rl ON lbv.fid = rl.floanbillid " +
            "        JOIN t_cfm_repaymentbill_e re ON rl.fid = re.fid " +
            "        WHERE re.floantype = 'bond'  AND re.fisbuyback = '0' " +
            "        AND NOT EXISTS ( " +
            "            SELECT 1 FROM t_cfm_repaymentbill_buybk rbb " +
            "            WHERE rbb.fid = rl.fid " +
            "        )";

    // 创建buybackentry数据
    private static final String INSERT_SQL = "INSERT INTO t_cfm_repaymentbill_buybk (" +
            "    fid, fbondbillid, fbondcurrencyid, finvestortype, finvestorname, " +
            "    finvestorid, finvestamount, favalinvestamt, finvestentryid,fdetailid,fbuybackamt " +
            ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?,?,?)";

    /**
     * HALF_UP is applied to each investor's share in calcBizAmt. Whatever rounding leaves over is
     * absorbed by the last entry of each group in buildBatchParamsWithTailAdjust.
     */
    private static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_UP;


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        // The insert must run before the update, because the update's aggregate reads the rows the
        // insert writes. markRollback in the catch undoes both passes, so a failure never leaves
        // detail rows without matching entry totals.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                logger.info("start upgrade cfmbill_investentry");
                batchInsertInvestor2RepayEntryData();
                batchUpdateBondInvestorEntryData();
                logger.info("end upgrade cfmbill_investentry");
                result.setSuccess(true);
            } catch (Exception exception) {
                result.setSuccess(false);
                // A failure is reported through the result rather than thrown, and it carries only
                // the exception message.
                result.setErrorInfo(exception.getMessage());
                logger.error("升级失败", exception);
                txHandle.markRollback();
            }
        }
        return result;
    }

    /**
     * 更新发行单投资人分录统计数据
     */
    private void batchUpdateBondInvestorEntryData () {
        // Sums fbuybackamt per bond bill and investor entry. Only detail rows with a positive
        // finvestentryid count, on repayment bills with fbillstatus 'C' whose bond entry has both
        // fisbuyback and fisredeem '0'. Entries that already hold a nonzero fyetrepayamt are
        // excluded, so a value written by an earlier run is not overwritten.
        String entryAmtSql = "SELECT " +
                "        rb.fbondbillid, " +
                "        rb.finvestentryid, " +
                "        SUM(rb.fbuybackamt) AS frepayamountsum " +
                "FROM t_cfm_repaymentbill_buybk rb " +
                "JOIN t_cfm_loanbill_bond_vr vr ON vr.fid = rb.fbondbillid and vr.fentryid = rb.finvestentryid " +
                "JOIN t_cfm_repaymentbill_e e ON e.fid = rb.fid " +
                "JOIN t_cfm_repaymentbill a ON a.fid = rb.fid " +
                "WHERE e.fisbuyback = '0' and e.fisredeem ='0'  AND e.floantype = 'bond' " +
                "  AND (vr.fyetrepayamt IS NULL OR vr.fyetrepayamt = 0) "+
                " AND rb.finvestentryid > 0 and a.fbillstatus ='C' " +
                " GROUP BY rb.fbondbillid, rb.finvestentryid";

        try (DataSet entryAmtDo = DB.queryDataSet("repay_investInfo", DBRouteConst.TMC, entryAmtSql)) {
            if (entryAmtDo == null || entryAmtDo.isEmpty()) {
                logger.info("没有符合条件的待更新的数据");
                return;
            }
            // 准备批量参数
            String updateSql = "UPDATE t_cfm_loanbill_bond_vr " +
                    "SET fyetrepayamt = ?," +
                    "    favalinvestamt = (CASE WHEN finvestamount IS NULL THEN 0 ELSE finvestamount END) " +
                    "                   - ? " +
                    "                   - (CASE WHEN fyetredeemamt IS NULL THEN 0 ELSE fyetredeemamt END) " +
                    "                   - (CASE WHEN fbuybackedamt IS NULL THEN 0 ELSE fbuybackedamt END)" +
                    " WHERE fid = ? AND FEntryID = ?";
            // Each parameter array follows the placeholders in order, and the sum is bound twice:
            // once as fyetrepayamt and once as the amount subtracted in favalinvestamt. Example:
            // finvestamount 1000, sum 200, fyetredeemamt null and fbuybackedamt 50 give
            // favalinvestamt 1000 - 200 - 0 - 50 = 750.
            List<Object[]> batchParams = new ArrayList<>();
            for (Row row : entryAmtDo) {
                BigDecimal repaySumAmount = row.getBigDecimal("frepayamountsum");
                Long bondBillId = row.getLong("fbondbillid");
                Long investEntryId = row.getLong("finvestentryid");
                // 检查必要字段
                if (repaySumAmount != null && bondBillId != null && investEntryId != null) {
                    batchParams.add(new Object[] {
                            repaySumAmount,   // 更新投资人分录的已还金额
                            repaySumAmount,   // 计算可用投资金额 = 投资金额 - 已还金额 - 赎回金额 - 回购金额
                            bondBillId,          // WHERE 条件 fid
                            investEntryId        // WHERE 条件 FEntryID
                    });
                } else {
                    // A row with a null key or a null sum is logged, and its entry is left
                    // unchanged.
                    logger.warn("跳过无效数据: repayAmount={}, bondBillId={}, investEntryId={}",
                            repaySumAmount, bondBillId, investEntryId);
                }
            }
            // 批量执行更新
            if (!batchParams.isEmpty()) {
                // All entries go in one batch statement. Nothing is sent when every row was
                // skipped.
                DB.executeBatch(DBRouteConst.TMC, updateSql, batchParams);
                logger.info("成功批量更新 {} 条发行单投资人分录数据", batchParams.size());
            } else {
                logger.info("没有有效的待更新数据");
            }
        }
    }

    /**
     * 批量插入债券和投资人组数据（使用批量SQL而非单条插入）
     */
    public void batchInsertInvestor2RepayEntryData() {
        // The data set holds one row per repayment line and investor entry. An empty result ends
        // the pass with nothing inserted.
        try (DataSet needInsertData = queryNeedInsertData()) {
            if (needInsertData == null || needInsertData.isEmpty()) {
                logger.info("没有符合条件的待插入数据");
                return;
            }
            // Counting and bond-id extraction work on copy(), leaving needInsertData itself for
            // the row pass in buildBatchParamsWithTailAdjust. That pass takes one pre-generated id
            // per row, in order, as fdetailid.
            int totalCount = needInsertData.copy().count("finvestentryid", false);
            logger.info("开始处理 {} 条待插入数据", totalCount);
            //生成id
            long[] detailIds = DB.genLongIds("t_cfm_repaymentbill_buybk", totalCount);
            //计算实还本金
            Map<String, RepayAmtInfo> investEntryBizAmtMap = calculateInvestEntryBizAmt(needInsertData);
            // 构建参数并处理尾差
            List<Object[]> batchParam = buildBatchParamsWithTailAdjust(needInsertData, detailIds, investEntryBizAmtMap);
            logger.info("开始批量插入 {} 条债券投资人分录数据", batchParam.size());
            // 执行批量插入
            DB.executeBatch(DBRouteConst.TMC, INSERT_SQL, batchParam);
            logger.info("成功批量插入 {} 条债券投资人分录数据", batchParam.size());
        }
    }

    // ================================ 工具方法 ================================

    /**
     * 构建参数组列表并修正尾差。
     * 对于 (repayId, bondBillId) 相同但 investEntryId 不同的行：
     * - 校验 Sum(finvestamount) == drawAmt
     * - 前面分录按规则金额落库，最后一条分录用 repayAmount - sum(前面) 得到尾差
     * @param needInsertData  原始数据集
     * @param detailIds       预生成的明细ID数组
     * @param bizAmtMap       计算好的回购金额映射 (key = repayId_investEntryId_bondBillId)
     * @return 构建好的参数列表
     */
    private List<Object[]> buildBatchParamsWithTailAdjust(
            DataSet needInsertData,
            long[] detailIds,
            Map<String, RepayAmtInfo> bizAmtMap) {
        // 初始容量设为 detailIds.length 避免扩容
        List<Object[]> batchParam = new ArrayList<>(detailIds.length);
        // 尾差处理：key = repayId_bondBillId。列表内多个索引对应多个明细行
        Map<String, List<Integer>> groupIndexMap = new HashMap<>();
        // Per-group state is keyed by repayId_bondBillId. The repayment amount and draw amount are
        // taken once per group, from its first row, while finvestamount is summed over all of the
        // group's rows.
        Map<String, BigDecimal> groupRepayAmountMap = new HashMap<>();
        Map<String, BigDecimal> groupInvestAmtSumMap = new HashMap<>();
        Map<String, BigDecimal> groupDrawAmtMap = new HashMap<>();
        int index = 0;
        for (Row row : needInsertData) {
            // 构建每条记录的参数
            Object[] params = buildParam(row, detailIds[index++], bizAmtMap);
            batchParam.add(params);
            //收集尾差分组信息
            Long repayId = row.getLong("repayid");
            Long bondBillId = row.getLong("fbondbillid");
            Long investEntryId = row.getLong("finvestentryid");
            // A row missing any key is still inserted with its computed amount but takes no part
            // in tail correction.
            if (repayId == null || bondBillId == null || investEntryId == null) {
                logger.info("跳过尾差分组：repayId={}, bondBillId={}, investEntryId={}",repayId, bondBillId, investEntryId);
                continue;
            }
            String groupKey = repayId + "_" + bondBillId;
            String key = repayId + "_" + investEntryId + "_" + bondBillId;
            // When no share was computed, for example because the currency has no precision, zero
            // amounts are used. This matches what buildParam already put into the row.
            RepayAmtInfo bizAmt = bizAmtMap.getOrDefault(key, new RepayAmtInfo(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
            // Records where the row just added sits, so the correction below can patch its
            // fbuybackamt in place.
            groupIndexMap.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(batchParam.size() - 1);
            groupRepayAmountMap.putIfAbsent(groupKey, bizAmt.getRepayAmt()); // 每组只需设置一次
            groupDrawAmtMap.putIfAbsent(groupKey, bizAmt.getDrawAmt()); // 每组只需设置一次
            // finvestamount 求和时，处理空值为 ZERO
            BigDecimal investAmt = row.getBigDecimal("finvestamount");
            groupInvestAmtSumMap.merge(groupKey, getOrZero(investAmt),BigDecimal::add);
        }
        //应用尾差修正
        // 遍历分组，修正尾差
        for (Map.Entry<String, List<Integer>> entry : groupIndexMap.entrySet()) {
            List<Integer> indices = entry.getValue();
            BigDecimal repayAmount = groupRepayAmountMap.get(entry.getKey());
            // A single-entry group keeps its rounded share; it is not replaced by the full
            // repayment amount.
            if (indices.size() <= 1 || repayAmount == null) {
                continue;
            }
            // 校验分母（drawAmt)
            BigDecimal investAmtSum = groupInvestAmtSumMap.get(entry.getKey());
            BigDecimal drawAmt = groupDrawAmtMap.get(entry.getKey());
            // Correction applies only when the investor amounts add up exactly to fdrawamount.
            // compareTo ignores scale, so 100.00 equals 100. Otherwise the rounded shares stay as
            // computed.
            if (investAmtSum == null || drawAmt == null || investAmtSum.compareTo(drawAmt) != 0) {
                logger.warn("分组 [{}] finvestamount之和={} 不等于 drawAmt={}，跳过尾差修正",
                        entry.getKey(), investAmtSum, drawAmt);
                continue;
            }
            // 前面分录按规则金额保留，最后一条用尾差修正落库。
            // 例：repayAmount=0.06, j=0.01, j=0.02, j=0.03 → 前两条 0.01+0.02=0.03，尾差=0.06-0.03=0.03
            BigDecimal sumBizAmt = BigDecimal.ZERO;
            // Index 10 is fbuybackamt, as laid out by buildParam. Example: a repayAmount of 100.00
            // over three entries each rounded to 33.33 gives the last entry 100.00 - 66.66 =
            // 33.34.
            for (int i = 0; i < indices.size() - 1; i++) {
                sumBizAmt = sumBizAmt.add((BigDecimal) batchParam.get(indices.get(i))[10]);
            }
            // The last entry is simply the group's last row in data set order, not any particular
            // investor.
            int lastIndex = indices.get(indices.size() - 1);
            batchParam.get(lastIndex)[10] = repayAmount.subtract(sumBizAmt);
        }
        return batchParam;
    }

    /**
     * Looks up all investor entries and repayment lines of the distinct bond bills, plus each
     * bill's total repaid through buyback repayment bills, and turns them into per-entry shares.
     * With no bond ids the map is empty, so every row falls back to zero amounts.
     */
    private Map<String, RepayAmtInfo> calculateInvestEntryBizAmt(DataSet needInsertData) {
        List<Long> bondBillIds = extractBondBillIds(needInsertData.copy());
        if (bondBillIds.isEmpty()) {
            return Collections.emptyMap();
        }
        String idParams = getCharParams(bondBillIds);
        String investInfoSql = buildInvestInfoSql(idParams);
        String sumBuyBackSql = buildSumBuyBackSql(idParams);
        try (DataSet investInfoDo = DB.queryDataSet("investInfo", DBRouteConst.TMC, investInfoSql);
             DataSet sumBuyBackAmtDo = DB.queryDataSet("sumBuyBack", DBRouteConst.TMC, sumBuyBackSql)) {
            return calculateBizAmtMap(investInfoDo, sumBuyBackAmtDo);
        }
    }

    /**
     * Builds the comma-joined id list for the IN clauses. Callers only pass non-empty collections,
     * so the clause never becomes IN ().
     */
    private String getCharParams(Collection<Long> bondBillIds) {
        return bondBillIds.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    private List<Long> extractBondBillIds(DataSet needInsertData) {
        // LinkedHashSet drops duplicate and null ids while keeping first-seen order.
        Set<Long> bondBillIdSet = new LinkedHashSet<>();
        for (Row row : needInsertData) {
            Long id = row.getLong("fbondbillid");
            if (id != null) {
                bondBillIdSet.add(id);
            }
        }
        return new ArrayList<>(bondBillIdSet);
    }

    private String buildInvestInfoSql(String idParams) {
        // Pairs each of a bond bill's investor entries with every repayment line that references
        // the bill. Each (repayid, FEntryID, fbondbillid) combination yields one row carrying the
        // bill's fdrawamount and the line's frepayamount.
        return "SELECT b.FEntryID, b.fid AS fbondbillid, ra.fid AS repayid, a.fcurrencyid ," +
                "a.fdrawamount, b.finvestamount, b.fbuybackedamt, ra.frepayamount FROM t_cfm_loanbill_bond_vr b " +
                "JOIN t_cfm_loanbill a ON a.fid = b.fid JOIN t_cfm_repaymentbill_loans ra ON ra.floanbillid = a.fid " +
                "WHERE a.fid IN (" + idParams + ")";
    }

    private String buildSumBuyBackSql(String idParams) {
        // Totals frepayamount per bond bill over bond repayment entries flagged fisbuyback '1'.
        // The total reduces the draw amount that shares are measured against.
        return "SELECT ra.floanbillid, SUM(ra.frepayamount) AS frepayamountsum " +
                "FROM t_cfm_repaymentbill_loans ra JOIN t_cfm_repaymentbill_e e ON e.fid = ra.fid " +
                "WHERE e.fisbuyback = '1' and e.floantype = 'bond' AND ra.floanbillid IN (" + idParams + ") " +
                "GROUP BY ra.floanbillid";
    }

    /**
     * 回购金额信息
     */
    private static class RepayAmtInfo {
        /**
         * The entry's rounded share, which becomes its fbuybackamt.
         */
        private final BigDecimal rowRepayAmt;
        /**
         * The whole repayment line amount, which the tail correction makes a group's shares add up
         * to.
         */
        private final BigDecimal repayAmt;
        /**
         * The bond bill's fdrawamount, compared against the summed finvestamount before any
         * correction.
         */
        private final BigDecimal drawAmt;
        public RepayAmtInfo(BigDecimal rowRepayAmt, BigDecimal repayAmt, BigDecimal drawAmt) {
            this.rowRepayAmt = rowRepayAmt;
            this.repayAmt = repayAmt;
            this.drawAmt = drawAmt;
        }
        public BigDecimal getRowRepayAmt() { return rowRepayAmt; }
        public BigDecimal getRepayAmt() { return repayAmt; }
        public BigDecimal getDrawAmt() { return drawAmt; }
    }

    /**
     * 计算回购金额映射：bizAmt = (finvestamount-fbuybackedamt) * frepayamount / (fdrawamount-回购还款金额合计)
     *
     * @param investInfoDo      信息集合
     * @param sumBuyBackAmtDo   回购还款金额合计
     * @return 计算后的映射
     */
    private Map<String, RepayAmtInfo> calculateBizAmtMap(DataSet investInfoDo, DataSet sumBuyBackAmtDo) {
        // The left join keeps bills that have no buyback repayments; their null frepayamountsum
        // counts as 0 in Y. X is the investor amount net of fbuybackedamt, Y is the draw amount
        // net of buybacks, and Z is the repayment line amount.
        Map<String,RepayAmtInfo> bizAmtMap = new HashMap<>();
        // 连接数据
        DataSet resultDos = investInfoDo.leftJoin(sumBuyBackAmtDo)
                .on("fbondbillid", "floanbillid")
                .select(new String[]{"FEntryID", "fbondbillid", "fcurrencyid", "repayid", "finvestamount", "fdrawamount",
                        "(finvestamount - CASE WHEN fbuybackedamt IS NULL THEN 0 ELSE fbuybackedamt END) AS X",
                        "(fdrawamount-case  when frepayamountsum is null then 0 else frepayamountsum end) AS Y", "frepayamount AS Z"})
                .finish();
        try {
            // 收集所有币种ID并缓存数据
            Set<Long> currencyIds = new HashSet<>();
            // Rows are cached first because every currency precision is fetched in one query
            // before any share can be rounded.
            List<Map<String, Object>> rowCache = new ArrayList<>();
            // 缓存行数据并收集币种ID
            for (Row row : resultDos) {
                Long fcurrencyid = row.getLong("fcurrencyid");
                if (EmptyUtil.isNoEmpty(fcurrencyid)) {
                    currencyIds.add(fcurrencyid);
                }
                Map<String, Object> rowData = new HashMap<>(8);
                rowData.put("fcurrencyid", fcurrencyid);
                rowData.put("repayid", row.get("repayid"));
                rowData.put("FEntryID", row.get("FEntryID"));
                rowData.put("fbondbillid", row.get("fbondbillid"));
                rowData.put("X", row.getBigDecimal("X"));
                rowData.put("Y", row.getBigDecimal("Y"));
                rowData.put("Z", row.getBigDecimal("Z"));
                rowData.put("fdrawamount", row.getBigDecimal("fdrawamount"));
                rowCache.add(rowData);
            }
            // With no currency on any row no share can be rounded, so the map stays empty and
            // every row inserts zero.
            if (currencyIds.isEmpty()) {
                return bizAmtMap;
            }
            // 批量查询币种精度
            String currencySql = "select fid,FAmtPrecision from t_bd_currency where fid in (" + getCharParams(currencyIds) + ")";
            HashMap<Long, Integer> currencyPrecisionMap = new HashMap<>();
            // Precision is read on the BASE route rather than TMC. A currency missing there leaves
            // its rows out of the map.
            try (DataSet currencyDo = DB.queryDataSet("currency", DBRouteConst.BASE, currencySql)) {
                if (currencyDo != null) {
                    currencyDo.forEach(currencyRow ->
                            currencyPrecisionMap.put(currencyRow.getLong("fid"), currencyRow.getInteger("FAmtPrecision")));
                }
            }
            // 基于缓存的行数据批量计算
            for (Map<String, Object> rowData : rowCache) {
                Long fcurrencyid = (Long) rowData.get("fcurrencyid");
                Integer precision = currencyPrecisionMap.get(fcurrencyid);
                if (EmptyUtil.isNoEmpty(precision)) {
                    BigDecimal x = getOrZero((BigDecimal) rowData.get("X"));
                    BigDecimal y = getOrZero((BigDecimal) rowData.get("Y"));
                    BigDecimal frepayamount = getOrZero((BigDecimal) rowData.get("Z"));
                    BigDecimal rowRepayAmt = calcBizAmt(x, y, frepayamount, precision);
                    // This key format must match buildParam and buildBatchParamsWithTailAdjust:
                    // repayid, entry id and bond bill id joined by underscores.
                    String key = rowData.get("repayid") + "_" + rowData.get("FEntryID") + "_" + rowData.get("fbondbillid");
                    bizAmtMap.put(key, new RepayAmtInfo(rowRepayAmt, frepayamount, (BigDecimal) rowData.get("fdrawamount")));
                }
            }
        } finally {
            if (resultDos != null) {
                // The joined set is closed here, since the try-with-resources in
                // calculateInvestEntryBizAmt covers only its two inputs.
                resultDos.close();
            }
        }
        return bizAmtMap;
    }

    private BigDecimal getOrZero(BigDecimal value) {
        return value != null ? value : BigDecimal.ZERO;
    }

    // 计算实还本金
    private BigDecimal calcBizAmt(BigDecimal x, BigDecimal y,BigDecimal z, Integer precision) {
        // A Y of zero or less yields zero instead of dividing by zero or by a negative base.
        if (y.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        // Example: x 300, z 100, y 1000 and precision 2 give 300 * 100 / 1000 = 30.00. Multiplying
        // before dividing keeps the only rounding at the final scale.
        return x.multiply(z).divide(y, precision, ROUNDING_MODE);
    }

    // 构建插入参数
    private Object[] buildParam(Row row, long detailId, Map<String, RepayAmtInfo> bizAmtMap) {
        // Values follow INSERT_SQL column order, so fid receives repayid and fdetailid receives
        // the new id. The trailing fbuybackamt may later be replaced by the tail correction.
        String key = row.get("repayid") + "_" + row.get("finvestentryid") + "_" + row.get("fbondbillid");
        RepayAmtInfo bizAmt = bizAmtMap.getOrDefault(key, new RepayAmtInfo(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
        return new Object[] {
                row.get("repayid"),
                row.get("fbondbillid"),
                row.get("fcurrencyid"),
                row.get("finvestortype"),
                row.get("finvestorname"),
                row.get("finvestorid"),
                row.get("finvestamount"),
                row.get("favalinvestamt"),
                row.get("finvestentryid"),
                detailId,
                bizAmt.getRowRepayAmt()
        };
    }

    // ================================ 数据库操作 ================================

    // 需要插入的数据
    private DataSet queryNeedInsertData() {
        // Reads on the TMC route. The order of the rows decides which entry of each group counts
        // as last in the tail correction.
        return DB.queryDataSet("needInsertData", DBRouteConst.TMC, QUERY_NEED_INSERT_DATA);
    }

}
