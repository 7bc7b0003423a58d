/*
 * Approval-instance operations on the older DingTalk API, each posted through DDClient.post with
 * an access token supplied by the caller. Errors surface as McException from DDClient.check.
 */
package com.syvono.service.dingtalk;

import com.syvono.Util.UtilMap;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DDClient_Workflow {

    @Autowired
    private DDClient ddClient;

    /**
     * 发起审批实例, 返回 process_instance_id
     */
    public String doProcessInstances(String token, String userId, String processCode, List<Map> formValues, Map extInfo) {
        Map body = UtilMap.map("process_code, originator_user_id, form_component_values", processCode, userId, formValues);
        // extInfo entries override the three base keys when names collide. extInfo must not be
        // null, since putAll(null) throws.
        body.putAll(extInfo);
        return ddClient.post("/topapi/processinstance/create", token, body).getString("process_instance_id");
    }

    public Map getProcessInstanceId(String token, String processInstanceId) {
        // Returns the whole process_instance object, not only an id.
        return ddClient.post("/topapi/processinstance/get", token, UtilMap.map("process_instance_id", processInstanceId))
                .getJSONObject("process_instance");
    }

    public void terminateRunningApprove(String token, String processInstanceId, boolean isSystem, String remark, String operatingUserId) {
        // The fields are nested under a "request" key.
        ddClient.post("/topapi/process/instance/terminate", token, UtilMap.map("request", UtilMap.map(
                "process_instance_id, is_system, remark, operating_userid", processInstanceId, isSystem, remark, operatingUserId)));
    }
}
