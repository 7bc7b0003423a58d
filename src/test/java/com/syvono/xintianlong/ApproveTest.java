package com.syvono.xintianlong;

import cn.hutool.core.util.IdUtil;
import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvono.Util.UtilMap;
import com.syvono.xintianlong.repository.dao.primary.HSApproveRecordDao;
import com.syvono.xintianlong.repository.entity.primary.HSApproveRecordPo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import standin.HSStub;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ApproveTest extends ServiceTest {

    @Autowired
    HSApproveRecordDao approveRecordDao;

    static JSONObject purchase() {
        return JSON.parseObject("{'corpType':'HJ','proposerCode':'u1','proposerDate':'2024-03-01','purchaseType':'原料',"
                + "'goods':[{'name':'纱线','size':'40S','num':10,'remark':'急'}]}").fluentPut("orderCode", "SG-" + IdUtil.simpleUUID());
    }

    JSONObject startedInstance(JSONObject record, String processCode) {
        assertEquals(0, record.getIntValue("code"));
        JSONObject po = record.getJSONObject("data");
        HSApproveRecordPo saved = approveRecordDao.findByProcessInstanceId(po.getString("processInstanceId"));
        assertEquals("process", saved.getApproveResult());
        JSONObject instance = dingTalk.instances.get(saved.getProcessInstanceId());
        assertEquals(processCode, instance.getString("process_code"));
        assertEquals(1, instance.getIntValue("dept_id"));
        return instance;
    }

    static Map<String, String> formValues(JSONObject instance) {
        JSONObject values = new JSONObject(true);
        instance.getJSONArray("form_component_values").forEach(v -> values.put(((JSONObject) v).getString("name"), ((JSONObject) v).getString("value")));
        return (Map) values;
    }

    @Test
    void purchaseStartsApprovalWithGoodsTable() {
        JSONObject data = purchase();
        JSONObject rsp = push("/dd/sgd", data);
        assertEquals("PU001", rsp.getJSONObject("data").getString("formType"));
        JSONObject instance = startedInstance(rsp, "PROC-1B5FC37C-6670-4FC9-BD55-403ADE516394");
        assertEquals("u1", instance.getString("originator_user_id"));
        assertEquals(JSON.parse("[{'name':'公司主体','value':'HJ公司'},{'name':'请购单号','value':'" + data.getString("orderCode") + "'},"
                + "{'name':'请购日期','value':'2024-03-01'},{'name':'采购类型','value':'原料'},{'name':'采购明细','value':"
                + "'[[{\"name\":\"物品名称\",\"value\":\"纱线\"},{\"name\":\"规格\",\"value\":\"40S\"},{\"name\":\"数量\",\"value\":\"10\"},"
                + "{\"name\":\"备注\",\"value\":\"急\"}]]'}]"), instance.getJSONArray("form_component_values"));
    }

    @Test
    void settlementStartsApprovalWithItsThreeTables() {
        JSONObject data = JSON.parseObject("{'corpType':'JT','proposerCode':'u2','salesmanCode':'s1','proposerDate':'2024-03-01',"
                + "'proposerDate2':'2024-03-05','transportationCode':'T1','transportationCode2':'T2','totalPrice':'100',"
                + "'casting':[{'taskCode':'Z1','supplier':'坯商'}],'shipment':[{'constructCode':'C1'}],'residue':[{'otherPrice':'3'}]}")
                .fluentPut("orderCode", "JS-" + IdUtil.simpleUUID());
        JSONObject rsp = push("/dd/jsd", data);
        assertEquals("TS001", rsp.getJSONObject("data").getString("formType"));
        Map<String, String> values = formValues(startedInstance(rsp, "PROC-6C8769AB-5EC2-4A8F-858B-D2C3FA7A0210"));
        assertEquals(Arrays.asList("所属公司", "结算单号", "出货日期", "业务员", "指定书号", "要货单位", "发票号", "产品名称", "调运单号",
                "加工费详情", "实收加工费(元)", "投坯详情", "成品出货详情", "余坯款"), Arrays.asList(values.keySet().toArray()));
        assertEquals("JT公司", values.get("所属公司"));
        assertEquals("2024-03-01/2024-03-05", values.get("出货日期"));
        assertEquals("T1/T2", values.get("调运单号"));
        assertEquals("[\"s1\"]", values.get("业务员"));
        JSONArray casting = JSON.parseArray(values.get("投坯详情")).getJSONArray(0);
        assertEquals(8, casting.size());
        assertEquals(UtilMap.map("name, value", "供坯商", "坯商"), casting.getJSONObject(6));
        assertEquals(UtilMap.map("name, value", "合同号", "C1"), JSON.parseArray(values.get("成品出货详情")).getJSONArray(0).getJSONObject(2));
        assertEquals(UtilMap.map("name, value", "其他金额(元)", "3"), JSON.parseArray(values.get("余坯款")).getJSONArray(0).getJSONObject(7));
    }

    @Test
    void assignmentLetterStartsApprovalWithHSDocumentAttached() {
        JSONObject data = JSON.parseObject("{'corpType':'HJ','proposerCode':'u3','salesmanCode':'s3','proposerDate':'2024-03-01','consignee':'某厂'}")
                .fluentPut("orderCode", "ZD-" + IdUtil.simpleUUID());
        JSONObject rsp = push("/dd/zds", data);
        assertEquals("SD001", rsp.getJSONObject("data").getString("formType"));
        Map<String, String> values = formValues(startedInstance(rsp, "PROC-73D17253-4553-4F41-9DB4-E923C85842A0"));
        assertEquals("[\"u3\"]", values.get("制单人"));
        assertEquals("是", values.get("单选框"));
        JSONObject attachment = JSON.parseArray(values.get("附件")).getJSONObject(0);
        assertEquals(data.getString("orderCode"), attachment.getString("fileName"));
        assertEquals("space-u3", attachment.getString("spaceId"));
        assertArrayEquals(HSStub.document("HJ", data.getString("orderCode")).getBytes(StandardCharsets.UTF_8),
                dingTalk.files.get(attachment.getString("fileId")));
    }

    @Test
    void pushWithWrongSignatureIsRefusedBeforeDingTalk() {
        int instances = dingTalk.instances.size();
        JSONObject rsp = JSON.parseObject(HttpRequest.post("http://localhost:" + port + "/dd/sgd").header("Authorization", "forged")
                .body(purchase().toJSONString()).execute().body());
        assertEquals("签名校验失败, 拒绝访问", rsp.getString("msg"));
        assertEquals(instances, dingTalk.instances.size());
    }

    @Test
    void terminateEndsTheRunningInstanceAndHSGetsTerminated() throws InterruptedException {
        JSONObject data = purchase();
        String instanceId = push("/dd/sgd", data).getJSONObject("data").getString("processInstanceId");
        Map order = UtilMap.map("orderCode, corpType", data.getString("orderCode"), "HJ");
        JSONObject rsp = post("/dd/terminate", order);
        assertEquals("terminated", rsp.getJSONObject("data").getString("approveResult"));
        assertEquals("TERMINATED", dingTalk.instances.get(instanceId).getString("status"));
        await(() -> hs.results.stream().anyMatch(r -> instanceId.equals(r.getString("processInstanceId"))
                && "terminated".equals(r.getString("approveResult")) && "/HJ/approve-result".equals(r.getString("path"))));
        assertEquals("terminated", approveRecordDao.findByProcessInstanceId(instanceId).getApproveResult());

        assertEquals("该单号下, 没有审批中的单据!", post("/dd/terminate", order).getString("msg"));
    }
}
