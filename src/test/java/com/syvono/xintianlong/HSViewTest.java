/*
 * Checks the four HS view queries on the HJ and JT databases, and the /dd/status and /test record
 * queries. Rows are written into the HJ and JT tables through JdbcTemplate, then each endpoint is
 * queried for every combination of present and absent start and end times. page asserts the paging
 * fields and reduces an answer to its numbers and sum for comparison.
 */
package com.syvono.xintianlong;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.syvono.Util.UtilMap;
import com.syvono.xintianlong.repository.dao.primary.HSApproveRecordDao;
import com.syvono.xintianlong.repository.entity.primary.HSApproveRecordPo;

import java.util.Arrays;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HSViewTest extends ServiceTest {

    /**
     * The order matters: factors below is indexed the same way.
     */
    static final String[] VIEWS = {"/view/queryOrderPlan", "/view/queryStoreWarehouse", "/view/queryOrderPlan2", "/view/queryStoreWarehouse2"};
    /**
     * Boxed Long lets null stand for an open end in query.
     */
    static final Long JAN_1 = DateUtil.parse("2024-01-01").getTime();
    static final Long JAN_31 = DateUtil.parse("2024-01-31").getTime();

    @Autowired
    @Qualifier("primaryDataSource")
    DataSource hj;
    @Autowired
    @Qualifier("slaveDataSource")
    DataSource jt;
    @Autowired
    HSApproveRecordDao approveRecordDao;

    JSONObject query(String path, String number, Long startTime, Long endTime) {
        // Both sOrderNo and sStoreInNo carry the number, so one body fits order and store-in views
        // alike.
        return post(path, UtilMap.map("page, size, sOrderNo, sStoreInNo, startTime, endTime", 1, 10, number, number, startTime, endTime)).getJSONObject("data");
    }

    /**
     * HJ's views hold X-1 (2024-01-10, 5) and X-2 (2024-02-10 08:30, 7.25); JT's the same with ten times the quantities
     */
    @Test
    void viewQueriesAnswerEachTimeBranchOnTheirDatabase() {
        for (DataSource dataSource : Arrays.asList(hj, jt)) {
            for (String view : Arrays.asList("vwpbCommonDataOrderPlan", "vwmmSTInStoreQuery")) {
                // Each table is emptied first, since the databases outlive a single test.
                new JdbcTemplate(dataSource).update("delete from " + view);
                // HJ gets quantities 5 and 7.25, JT 50 and 72.5.
                new JdbcTemplate(dataSource).update("insert into " + view + " values ('X-1', '2024-01-10', ?), ('X-2', '2024-02-10 08:30', ?)",
                        dataSource == hj ? 5 : 50, dataSource == hj ? 7.25 : 72.5);
            }
        }
        // Each factor is the answer divided by HJ's quantity: queryStoreWarehouse2 reads JT's 50
        // and must answer 5000, which is 5 × 1000.
        double[] factors = {1, 100, 10, 1000};
        for (int i = 0; i < VIEWS.length; i++) {
            String number = VIEWS[i].contains("Order") ? "sOrderNo" : "sStoreInNo";
            // The January window picks only X-1 of 2024-01-10.
            assertEquals("[X-1] " + 5 * factors[i], page(query(VIEWS[i], "X", JAN_1, JAN_31), number));
            // Starting at Jan 31 with no end picks only X-2 of February.
            assertEquals("[X-2] " + 7.25 * factors[i], page(query(VIEWS[i], "X", JAN_31, null), number));
            assertEquals("[X-1] " + 5 * factors[i], page(query(VIEWS[i], "X", null, JAN_31), number));
            JSONObject all = query(VIEWS[i], "X", null, null);
            // With no bounds both rows come back, newest first, summing 5 + 7.25 = 12.25 before
            // the factor.
            assertEquals("[X-2, X-1] " + 12.25 * factors[i], page(all, number));
            // The time of the newest row is rendered with seconds.
            assertEquals("2024-02-10 08:30:00", all.getJSONArray("data").getJSONObject(0).getString(number.equals("sOrderNo") ? "dPlanDate" : "tStoreInTime"));
        }
    }

    static String page(JSONObject page, String number) {
        assertEquals(1, page.getIntValue("pageNumber"));
        // With at most two rows and page size 10, totalCount must equal the rows on the page.
        assertEquals(page.getJSONArray("data").size(), page.getIntValue("totalCount"));
        return page.getJSONArray("data").stream().map(row -> ((JSONObject) row).getString(number)).toList() + " " + page.getDouble("sum_total");
    }

    @Test
    void searchMatchingNothingAnswersEmptyPageAndZeroSum() {
        for (String view : VIEWS) {
            for (Long[] times : new Long[][]{{JAN_1, JAN_31}, {JAN_1, null}, {null, JAN_31}, {null, null}}) {
                // The sum must be 0.0, not absent, when nothing matches; the number key does not
                // matter for an empty list.
                assertEquals("[] 0.0", page(query(view, "NONE", times[0], times[1]), "sOrderNo"));
            }
        }
    }

    void record(String orderCode) {
        HSApproveRecordPo po = new HSApproveRecordPo();
        po.setOrderCode(orderCode);
        po.setApproveResult("agree");
        approveRecordDao.save(po);
    }

    @Test
    void statusAnswersTheRecordsOfTheOrdersAndNeedsOrders() {
        record("ST-1");
        record("ST-2");
        record("ST-3");
        JSONObject rsp = post("/dd/status", UtilMap.map("orders", Arrays.asList("ST-1", "ST-3")));
        assertEquals("[ST-1, ST-3]", rsp.getJSONArray("data").stream().map(po -> ((JSONObject) po).getString("orderCode")).toList().toString());
        // Without orders the service answers a missing-parameter message rather than every record.
        assertEquals("缺少参数: orders", post("/dd/status", new JSONObject()).getString("msg"));
    }

    @Test
    void testAnswersTheRecordsOfOrder2023_03_014() {
        record("2023-03-014");
        // /test takes no arguments and answers the records of order 2023-03-014.
        assertEquals("2023-03-014", post("/test", new JSONObject()).getJSONArray("data").getJSONObject(0).getString("orderCode"));
    }
}
