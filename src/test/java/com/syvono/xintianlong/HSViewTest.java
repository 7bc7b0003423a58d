package com.syvono.xintianlong;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.syvono.Util.UtilMap;
import com.syvono.xintianlong.repository.dao.primary.HSApproveRecordDao;
import com.syvono.xintianlong.repository.entity.primary.HSApproveRecordPo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HSViewTest extends ServiceTest {

    @Autowired
    @Qualifier("primaryDataSource")
    DataSource hj;
    @Autowired
    @Qualifier("slaveDataSource")
    DataSource jt;
    @Autowired
    HSApproveRecordDao approveRecordDao;

    final long jan1 = DateUtil.parse("2024-01-01").getTime();
    final long jan31 = DateUtil.parse("2024-01-31").getTime();
    final long feb1 = DateUtil.parse("2024-02-01").getTime();

    @BeforeEach
    void rows() {
        fill(hj, "HJ", 1);
        fill(jt, "JT", 10);
    }

    void fill(DataSource dataSource, String prefix, int factor) {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        jdbc.update("delete from vwpbCommonDataOrderPlan");
        jdbc.update("delete from vwmmSTInStoreQuery");
        for (String table : Arrays.asList("vwpbCommonDataOrderPlan", "vwmmSTInStoreQuery")) {
            jdbc.update("insert into " + table + " values (?, '2024-01-10', ?), (?, '2024-02-10 08:30:00', ?)",
                    prefix + "-1", 5 * factor, prefix + "-2", 7.25 * factor);
        }
    }

    JSONObject query(String path, Object... times) {
        Map body = UtilMap.map("page, size, sOrderNo, sStoreInNo, startTime, endTime", 1, 10, "", "", times[0], times[1]);
        return post(path, body).getJSONObject("data");
    }

    @Test
    void viewQueriesAnswerEachTimeBranchOnTheirDatabase() {
        for (Object[] view : new Object[][]{{"/view/queryOrderPlan", "HJ", "sOrderNo", 1}, {"/view/queryStoreWarehouse", "HJ", "sStoreInNo", 100},
                {"/view/queryOrderPlan2", "JT", "sOrderNo", 10}, {"/view/queryStoreWarehouse2", "JT", "sStoreInNo", 1000}}) {
            String path = (String) view[0];
            String corp = (String) view[1];
            int factor = (int) view[3];
            assertPage(query(path, jan1, jan31), (String) view[2], factor * 5.0, corp + "-1");
            assertPage(query(path, feb1, null), (String) view[2], factor * 7.25, corp + "-2");
            assertPage(query(path, null, jan31), (String) view[2], factor * 5.0, corp + "-1");
            JSONObject all = query(path, null, null);
            assertPage(all, (String) view[2], factor * 12.25, corp + "-2", corp + "-1");
            assertEquals("2024-02-10 08:30:00", all.getJSONArray("data").getJSONObject(0).values().stream()
                    .filter(value -> String.valueOf(value).startsWith("2024")).findFirst().orElse(null));
        }
    }

    void assertPage(JSONObject page, String noField, double sum, String... numbers) {
        List<String> found = page.getJSONArray("data").stream().map(row -> ((JSONObject) row).getString(noField)).collect(Collectors.toList());
        assertEquals(Arrays.asList(numbers), found);
        assertEquals(numbers.length, page.getIntValue("totalCount"));
        assertEquals(1, page.getIntValue("pageNumber"));
        assertEquals(sum, page.getDoubleValue("sum_total"));
    }

    @Test
    void searchMatchingNothingAnswersEmptyPageAndZeroSum() {
        for (String path : Arrays.asList("/view/queryOrderPlan", "/view/queryStoreWarehouse", "/view/queryOrderPlan2", "/view/queryStoreWarehouse2")) {
            for (Object[] times : new Object[][]{{jan1, jan31}, {jan1, null}, {null, jan31}, {null, null}}) {
                Map body = UtilMap.map("page, size, sOrderNo, sStoreInNo, startTime, endTime", 1, 10, "NONE", "NONE", times[0], times[1]);
                JSONObject page = post(path, body).getJSONObject("data");
                assertEquals(0, page.getJSONArray("data").size());
                assertEquals(0.0, page.getDoubleValue("sum_total"));
            }
        }
    }

    HSApproveRecordPo record(String orderCode) {
        HSApproveRecordPo po = new HSApproveRecordPo();
        po.setOrderCode(orderCode);
        po.setCorpType("HJ");
        return approveRecordDao.save(po);
    }

    @Test
    void statusAnswersTheRecordsOfTheOrders() {
        record("ST-1");
        record("ST-2");
        record("ST-3");
        JSONObject rsp = post("/dd/status", UtilMap.map("orders", Arrays.asList("ST-1", "ST-3")));
        List<Object> orders = rsp.getJSONArray("data").stream().map(po -> ((JSONObject) po).getString("orderCode")).collect(Collectors.toList());
        assertEquals(Arrays.asList("ST-1", "ST-3"), orders);
    }

    @Test
    void statusWithoutOrdersAnswersTheParamMessage() {
        JSONObject rsp = post("/dd/status", new JSONObject());
        assertEquals(1, rsp.getIntValue("code"));
        assertEquals("缺少参数: orders", rsp.getString("msg"));
    }

    @Test
    void testAnswersTheRecordsOfOrder2023_03_014() {
        HSApproveRecordPo po = record("2023-03-014");
        JSONObject rsp = post("/test", UtilMap.map("x", 1));
        assertEquals(po.getId(), rsp.getJSONArray("data").getJSONObject(0).getLong("id"));
    }
}
