/*
 * Tests that signed HS pushes to /dd/sgd, /dd/jsd and /dd/zds start DingTalk approval instances
 * with the expected process code, department 1 and form values, and that each saves a record in
 * "process" state. Every order gets a fresh orderCode, so records and instances from different
 * tests never share a key. started checks the saved record and the instance held by DingTalkStub,
 * then turns its form_component_values into a label-to-value map. Further tests cover a push
 * refused for its signature and termination, which ends the instance and reports "terminated" to
 * HS in the background.
 */
package com.syvono.xintianlong;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvono.Util.UtilMap;
import com.syvono.xintianlong.repository.dao.primary.HSApproveRecordDao;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import standin.HSStub;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ApproveTest extends ServiceTest {

    @Autowired
    HSApproveRecordDao approveRecordDao;

    static JSONObject order(String json) {
        // The orderCode is added here, before push signs the order, because the signature is
        // computed from orderCode and corpType.
        return JSON.parseObject(json).fluentPut("orderCode", IdUtil.simpleUUID());
    }

    static JSONObject purchase() {
        return order("{'corpType':'HJ','proposerCode':'u1','proposerDate':'2024-03-01','purchaseType':'原料','goods':[{'name':'纱线','num':10}]}");
    }

    /**
     * The form values of the instance that the saved record names, by label
     */
    Map<String, String> started(JSONObject rsp, String formType, String processCode) {
        JSONObject po = rsp.getJSONObject("data");
        assertEquals(formType, po.getString("formType"));
        assertEquals("process", approveRecordDao.findByProcessInstanceId(po.getString("processInstanceId")).getApproveResult());
        JSONObject instance = dingTalk.instances.get(po.getString("processInstanceId"));
        assertEquals(processCode, instance.getString("process_code"));
        assertEquals(1, instance.getIntValue("dept_id"));
        // The ordered JSONObject keeps labels in the order the instance lists them, which the
        // settlement test relies on when it compares keySet().toString().
        JSONObject values = new JSONObject(true);
        instance.getJSONArray("form_component_values").forEach(v -> values.put(((JSONObject) v).getString("name"), ((JSONObject) v).getString("value")));
        return (Map) values;
    }

    @Test
    void purchaseStartsApprovalWithGoodsTable() {
        JSONObject data = purchase();
        Map<String, String> values = started(push("/dd/sgd", data), "PU001", "PROC-1B5FC37C-6670-4FC9-BD55-403ADE516394");
        // corpType HJ is shown as "HJ公司"; the goods table is an array of rows, each a list of
        // name/value cells, so num 10 becomes "10" and the absent spec and remark fields become
        // empty strings.
        assertEquals(UtilMap.map("公司主体, 请购单号, 请购日期, 采购类型, 采购明细", "HJ公司", data.getString("orderCode"), "2024-03-01", "原料",
                "[[{\"name\":\"物品名称\",\"value\":\"纱线\"},{\"name\":\"规格\",\"value\":\"\"},{\"name\":\"数量\",\"value\":\"10\"},{\"name\":\"备注\",\"value\":\"\"}]]"), values);
    }

    @Test
    void settlementStartsApprovalWithItsThreeTables() {
        JSONObject data = order("{'corpType':'JT','salesmanCode':'s1','proposerDate':'2024-03-01','proposerDate2':'2024-03-05','transportationCode':'T1',"
                + "'transportationCode2':'T2','casting':[{'supplier':'坯商'}],'shipment':[{'constructCode':'C1'}],'residue':[{'otherPrice':'3'}]}");
        Map<String, String> values = started(push("/dd/jsd", data), "TS001", "PROC-6C8769AB-5EC2-4A8F-858B-D2C3FA7A0210");
        assertEquals("[所属公司, 结算单号, 出货日期, 业务员, 指定书号, 要货单位, 发票号, 产品名称, 调运单号, 加工费详情, 实收加工费(元), 投坯详情, 成品出货详情, 余坯款]",
                values.keySet().toString());
        // The two dates are joined with "/", as are the two transport codes, and the salesman code
        // is sent as a JSON array of user ids.
        assertEquals("2024-03-01/2024-03-05 T1/T2 [\"s1\"]", values.get("出货日期") + " " + values.get("调运单号") + " " + values.get("业务员"));
        // get(6) is the seventh cell of the first casting row; the other two checks likewise pick
        // one cell from their tables' first rows.
        assertEquals(UtilMap.map("name, value", "供坯商", "坯商"), JSON.parseArray(values.get("投坯详情")).getJSONArray(0).get(6));
        assertEquals(UtilMap.map("name, value", "合同号", "C1"), JSON.parseArray(values.get("成品出货详情")).getJSONArray(0).get(2));
        assertEquals(UtilMap.map("name, value", "其他金额(元)", "3"), JSON.parseArray(values.get("余坯款")).getJSONArray(0).get(7));
    }

    @Test
    void assignmentLetterStartsApprovalWithHSDocumentAttached() {
        JSONObject data = order("{'corpType':'HJ','proposerCode':'u3','proposerDate':'2024-03-01'}");
        Map<String, String> values = started(push("/dd/zds", data), "SD001", "PROC-73D17253-4553-4F41-9DB4-E923C85842A0");
        assertEquals("[\"u3\"] 是", values.get("制单人") + " " + values.get("单选框"));
        JSONObject attachment = JSON.parseArray(values.get("附件")).getJSONObject(0);
        assertEquals("space-u3 " + data.getString("orderCode"), attachment.getString("spaceId") + " " + attachment.getString("fileName"));
        // The uploaded file's bytes equal the text HSStub.document gives for this corp type and
        // order, so the service fetched the document from HS before attaching it.
        assertArrayEquals(HSStub.document("HJ", data.getString("orderCode")).getBytes(), dingTalk.files.get(attachment.getString("fileId")));
    }

    @Test
    void pushWithWrongSignatureIsRefusedBeforeDingTalk() {
        // Counting instances first shows that the refused push started none.
        int instances = dingTalk.instances.size();
        assertEquals("签名校验失败, 拒绝访问", post("/dd/sgd", purchase(), "forged").getString("msg"));
        assertEquals(instances, dingTalk.instances.size());
    }

    @Test
    void terminateEndsTheRunningInstanceAndHSGetsTerminated() throws InterruptedException {
        JSONObject data = purchase();
        String instanceId = push("/dd/sgd", data).getJSONObject("data").getString("processInstanceId");
        JSONObject order = new JSONObject(UtilMap.map("orderCode, corpType", data.getString("orderCode"), "HJ"));
        // An unsigned terminate is refused and leaves the instance RUNNING.
        assertEquals("签名校验失败, 拒绝访问", post("/dd/terminate", order).getString("msg"));
        assertEquals("RUNNING", dingTalk.instances.get(instanceId).getString("status"));
        assertEquals("terminated", push("/dd/terminate", order).getJSONObject("data").getString("approveResult"));
        assertEquals("TERMINATED", dingTalk.instances.get(instanceId).getString("status"));
        // HS learns of the termination in the background, so the test polls; the path
        // /HJ/approve-result follows from corpType HJ and the hs.approve-result-url.HJ property.
        await(() -> hs.results.stream().anyMatch(r -> instanceId.equals(r.getString("processInstanceId"))
                && "terminated".equals(r.getString("approveResult")) && "/HJ/approve-result".equals(r.getString("path"))));
        assertEquals("terminated", approveRecordDao.findByProcessInstanceId(instanceId).getApproveResult());
        // Once terminated, the order has no record in "process" state, so a second terminate is
        // turned down.
        assertEquals("该单号下, 没有审批中的单据!", push("/dd/terminate", order).getString("msg"));
    }
}
