-- Stand-in for HS's SQL Server views (HJ and JT alike), made as tables in H2 (MODE=MSSQLServer).
CREATE TABLE IF NOT EXISTS vwpbCommonDataOrderPlan (sOrderNo VARCHAR(50), dPlanDate DATETIME, trnQty DECIMAL(18, 2));
CREATE TABLE IF NOT EXISTS vwmmSTInStoreQuery (sStoreInNo VARCHAR(50), tStoreInTime DATETIME, nInQty DECIMAL(18, 2));
