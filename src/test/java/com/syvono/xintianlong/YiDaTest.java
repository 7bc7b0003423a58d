/*
 * Checks /yd/supplier and /yd/order-list against YiDa form instances saved through DingTalkStub's
 * form API. Each test instance gets its own random supplier and order form ids, so instances saved
 * by other tests never match its queries. supplier builds the lookup body by code, and orders asks
 * for one supplier's orders and returns their instance ids after checking totalCount.
 */
package com.syvono.xintianlong;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvono.Util.UtilMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class YiDaTest extends ServiceTest {

    /**
     * JUnit builds a new instance for each test, so each test also gets new form ids.
     */
    final String supplierForm = "FORM-" + IdUtil.simpleUUID();
    final String orderForm = "FORM-" + IdUtil.simpleUUID();

    /**
     * Answers the id of the saved form instance, which the tests compare with the service's
     * answers.
     */
    static String save(String formUuid, Map formData) {
        return dingTalkCall("/v1.0/yida/forms/instances", UtilMap.map("appType, systemToken, userId, formUuid, formDataJson",
                "APP_XINTIANLONG", "yida-system-token", "yida-user", formUuid, JSON.toJSONString(formData))).getString("result");
    }

    Map supplier(String code) {
        // The lookup names the value sought, the form, and the field that holds the code.
        return UtilMap.map("condition, formUuid, compId", code, supplierForm, "textField_code");
    }

    @Test
    void supplierAnswersTheFormInstanceOfThatCode() {
        // A second supplier is saved first, so the lookup must filter by code rather than take the
        // only instance.
        save(supplierForm, UtilMap.map("textField_code", "SUP-2"));
        String id = save(supplierForm, UtilMap.map("textField_code", "SUP-1"));
        assertEquals(id, post("/yd/supplier", supplier("SUP-1")).getJSONObject("data").getString("formInstanceId"));
    }

    @Test
    void unknownOrMissingSupplierIsRefused() {
        save(supplierForm, UtilMap.map("textField_code", "SUP-1"));
        assertEquals("代码无效, 不在供应商库", post("/yd/supplier", supplier("SUP-9")).getString("msg"));
        // order-list checks the supplier before the order, so an empty order still gets the
        // supplier message.
        assertEquals("代码无效, 不在供应商库", post("/yd/order-list", UtilMap.map("supplier, order", supplier("SUP-9"), new JSONObject())).getString("msg"));
        Map missing = supplier("SUP-1");
        missing.remove("formUuid");
        assertEquals("缺少参数: formUuid", post("/yd/supplier", missing).getString("msg"));
    }

    @Test
    void orderListAnswersTheSupplierOrdersWithinTheDates() {
        save(supplierForm, UtilMap.map("textField_code", "SUP-1"));
        long march = DateUtil.parse("2024-03-10").getTime();
        String inMarch = save(orderForm, UtilMap.map("textField_sup, dateField_day", "SUP-1", march));
        String inMay = save(orderForm, UtilMap.map("textField_sup, dateField_day", "SUP-1", DateUtil.parse("2024-05-10").getTime()));
        save(orderForm, UtilMap.map("textField_sup, dateField_day", "SUP-2", march));
        // compId_code and condition_code filter by supplier field; compId_date names the date
        // field, which has no condition yet.
        Map order = UtilMap.map("formUuid, compId_code, condition_code, compId_date", orderForm, "textField_sup", "SUP-1", "dateField_day");
        // Without a date condition both SUP-1 orders come back in save order and the SUP-2 order
        // is left out.
        assertEquals(Arrays.asList(inMarch, inMay), orders(order));
        // A range of one second either side of March 10 keeps the March order and drops the May
        // one.
        order.put("condition_date", Arrays.asList(march - 1000, march + 1000));
        assertEquals(Arrays.asList(inMarch), orders(order));
    }

    List<String> orders(Map order) {
        JSONObject page = post("/yd/order-list", UtilMap.map("supplier, order", supplier("SUP-1"), order)).getJSONObject("data");
        assertEquals(page.getJSONArray("data").size(), page.getIntValue("totalCount"));
        return page.getJSONArray("data").stream().map(o -> ((JSONObject) o).getString("formInstanceId")).toList();
    }
}
