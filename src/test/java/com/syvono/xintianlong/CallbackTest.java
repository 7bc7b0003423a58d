/*
 * Checks that approval outcomes reach HS by three routes: an approver acting on DingTalkStub, a
 * DingTalk event, and a /dd/sync sweep. awaitSynced polls the saved record until its approveResult
 * matches, then checks that the stored hsResponse is the reply HSStub gives for that order and
 * result. A purchase is started through the signed push of ApproveTest for each instance the tests
 * need.
 */
package com.syvono.xintianlong;

import com.alibaba.fastjson.JSONObject;
import com.syvono.Util.UtilMap;
import com.syvono.xintianlong.repository.dao.primary.HSApproveRecordDao;
import com.syvono.xintianlong.repository.entity.primary.HSApproveRecordPo;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CallbackTest extends ServiceTest {

    @Autowired
    HSApproveRecordDao approveRecordDao;

    String startPurchase() {
        return push("/dd/sgd", ApproveTest.purchase()).getJSONObject("data").getString("processInstanceId");
    }

    void awaitSynced(String instanceId, String approveResult) throws InterruptedException {
        await(() -> approveResult.equals(approveRecordDao.findByProcessInstanceId(instanceId).getApproveResult()));
        HSApproveRecordPo po = approveRecordDao.findByProcessInstanceId(instanceId);
        // HSStub answers "已接收 <orderCode> <approveResult>", so a match shows the record keeps HS's
        // own reply.
        assertEquals("已接收 " + po.getOrderCode() + " " + approveResult, JSONObject.parseObject(po.getHsResponse()).getString("msg"));
    }

    @Test
    void approverDecisionOnDingTalkReachesHS() throws InterruptedException {
        for (String result : new String[]{"agree", "refuse"}) {
            String instanceId = startPurchase();
            // The approver acts through DingTalkStub's API, and the service hears of it only
            // through the callback at the URL set in ServiceTest; both agree and refuse must
            // arrive.
            dingTalkCall("/topapi/process/instance/execute", UtilMap.map("request", UtilMap.map(
                    "process_instance_id, actioner_userid, result, remark", instanceId, "approver", result, "ok")));
            awaitSynced(instanceId, result);
        }
    }

    @Test
    void eventWithWrongSignatureIsRefused() throws InterruptedException {
        // A check_url event sent with the stub's token is answered "success", showing the callback
        // accepts that token.
        assertEquals("success", dingTalk.sendMessage("{\"EventType\":\"check_url\"}", dingTalk.token));
        String instanceId = startPurchase();
        JSONObject event = new JSONObject().fluentPut("EventType", "bpms_instance_change").fluentPut("processInstanceId", instanceId)
                .fluentPut("processCode", "PROC-1B5FC37C-6670-4FC9-BD55-403ADE516394").fluentPut("type", "finish").fluentPut("result", "agree");
        // With a forged token the test expects sendMessage to give null.
        assertNull(dingTalk.sendMessage(event.toJSONString(), "forged-token"));
        // There is no change to wait for, so a fixed pause gives any wrongly accepted event time
        // to show before the record is checked.
        Thread.sleep(500);
        assertEquals("process", approveRecordDao.findByProcessInstanceId(instanceId).getApproveResult());
    }

    @Test
    void syncPushesFinishedInstancesAndLeavesRunningOnes() throws InterruptedException {
        String finished = startPurchase();
        String running = startPurchase();
        String terminated = startPurchase();
        // DingTalk's events for these instances were lost: they ended without the service hearing of it
        dingTalk.instances.get(finished).fluentPut("status", "COMPLETED").put("result", "agree");
        // Removing result leaves the terminated instance with only its status, from which sync
        // must still derive "terminated".
        dingTalk.instances.get(terminated).fluentPut("status", "TERMINATED").remove("result");
        assertEquals(0, post("/dd/sync", new JSONObject()).getIntValue("code"));
        awaitSynced(finished, "agree");
        awaitSynced(terminated, "terminated");
        // The instance still RUNNING keeps its record in "process".
        assertEquals("process", approveRecordDao.findByProcessInstanceId(running).getApproveResult());
    }
}
