-- Tables that the plug-ins read and write, with just the columns they name.
CREATE TABLE IF NOT EXISTS t_cfm_loanbill (fid BIGINT, fcurrencyid BIGINT, fdrawamount DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS t_cfm_loanbill_bond_vr (fid BIGINT, FEntryID BIGINT, finvestortype VARCHAR(36),
    finvestorname VARCHAR(255), finvestorid BIGINT, finvestamount DECIMAL(23,10), favalinvestamt DECIMAL(23,10),
    fbuybackedamt DECIMAL(23,10), fyetrepayamt DECIMAL(23,10), fyetredeemamt DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS t_cfm_repaymentbill (fid BIGINT, fbillstatus CHAR(1));
CREATE TABLE IF NOT EXISTS t_cfm_repaymentbill_e (fid BIGINT, floantype VARCHAR(36), fisbuyback CHAR(1), fisredeem CHAR(1));
CREATE TABLE IF NOT EXISTS t_cfm_repaymentbill_loans (fid BIGINT, floanbillid BIGINT, fcurrencyid BIGINT,
    frepayamount DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS t_cfm_repaymentbill_buybk (fid BIGINT, fbondbillid BIGINT, fbondcurrencyid BIGINT,
    finvestortype VARCHAR(36), finvestorname VARCHAR(255), finvestorid BIGINT, finvestamount DECIMAL(23,10),
    favalinvestamt DECIMAL(23,10), finvestentryid BIGINT, fdetailid BIGINT, fbuybackamt DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS t_bd_currency (fid BIGINT, FAmtPrecision INT);
CREATE TABLE IF NOT EXISTS cfm_loanbill_bond (id BIGINT, billno VARCHAR(80), currency BIGINT, receivedate DATE,
    drawamount DECIMAL(23,10) DEFAULT 0, payedintamount DECIMAL(23,10) DEFAULT 0, payeebillno VARCHAR(80),
    recvbill BIGINT, feedeductamt DECIMAL(23,10) DEFAULT 0);
CREATE TABLE IF NOT EXISTS cas_recbill (id BIGINT, payeedate DATE);
