-- Example bills: bond 1 of 1000.00 (currency 1, precision 2) with three investors and one
-- approved repayment of 100.00; bond draw bill 10 with its receipt bill 20.
INSERT INTO t_bd_currency (fid, FAmtPrecision) VALUES (1, 2);
INSERT INTO t_cfm_loanbill (fid, fcurrencyid, fdrawamount) VALUES (1, 1, 1000.00);
INSERT INTO t_cfm_loanbill_bond_vr (fid, FEntryID, finvestortype, finvestorname, finvestorid, finvestamount,
    favalinvestamt, fbuybackedamt, fyetrepayamt, fyetredeemamt) VALUES
    (1, 11, 'org', 'Investor A', 101, 333.33, 333.33, 0, 0, 0),
    (1, 12, 'org', 'Investor B', 102, 333.33, 333.33, 0, 0, 0),
    (1, 13, 'org', 'Investor C', 103, 333.34, 333.34, 0, 0, 0);
INSERT INTO t_cfm_repaymentbill (fid, fbillstatus) VALUES (2, 'C');
INSERT INTO t_cfm_repaymentbill_e (fid, floantype, fisbuyback, fisredeem) VALUES (2, 'bond', '0', '0');
INSERT INTO t_cfm_repaymentbill_loans (fid, floanbillid, fcurrencyid, frepayamount) VALUES (2, 1, 1, 100.00);
INSERT INTO cfm_loanbill_bond (id, billno, currency, drawamount, payedintamount, feedeductamt)
    VALUES (10, 'BOND-10', 1, 1000.00, 20.00, 30.00);
INSERT INTO cas_recbill (id, payeedate) VALUES (20, DATE '2026-12-01');
