/*
 * Receives DD approval workflow events as the primary DDEvent_Delegate, and Spring's @Async runs
 * each handler asynchronously. The task finish, task start, task redirect and instance start
 * events are only logged. Instance finish turns the agree and terminate flags into one result
 * string. For three fixed process codes, it passes that result and the instance id to
 * HSService.syncApproveResult2Hs.
 */
package com.syvono.xintianlong.delegate;

import com.syvono.delegate.DDEvent_Delegate;
import com.syvono.xintianlong.service.HSService;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
@Primary
public class DDDelegate implements DDEvent_Delegate {

    private final static Logger log = LoggerFactory.getLogger(DDDelegate.class);

    @Autowired
    private HSService hsService;

    /*
     *  钉钉任务审批结果事件委托任务
     *
     * @param processInstanceId 审批实例id
     * @param processCode 审批模板id
     * @param isAgree 审批结果
     * @param remark 审批意见
     */
    @Async
    @Override
    public void executeEvent_Task_Finish(String processInstanceId, String processCode, boolean isAgree, String remark) {
        log.info("executeEvent_Task_Finish");
    }

    /*
     *  钉钉任务开始事件委托任务
     *
     * @param processInstanceId 审批实例id
     * @param processCode 审批模板id
     */
    @Async
    @Override
    public void executeEvent_Task_Start(String processInstanceId, String processCode) {
        log.info("executeEvent_Task_Start");
    }

    /*
     *  转交任务事件委托任务
     *
     * @param processInstanceId 审批实例id
     * @param processCode 审批模板id
     */
    @Async
    @Override
    public void executeEvent_Task_Redirect(String processInstanceId, String processCode) {
        log.info("executeEvent_Task_Redirect");
    }

    /*
     *  审批实例开始事件委托任务
     *
     * @param processInstanceId 审批实例id
     * @param processCode 审批模板id
     */
    @Async
    @Override
    public void executeEvent_Instance_Start(String processInstanceId, String processCode) {
        log.info("executeEvent_Instance_Start");
    }

    /*
     *  钉钉审批实例结束事件委托任务
     *
     * @param processInstanceId 审批实例id
     * @param processCode 审批模板id
     * @param isAgree 审批结果
     * @param isTerminate 是否已终止
     */
    @Async
    @Override
    public void executeEvent_Instance_Finish(String processInstanceId, String processCode, boolean isAgree, boolean isTerminate) {
        log.info("executeEvent_Instance_Finish");

        // isAgree first picks agree or refuse, and the termination check after it then overrides
        // either choice, so isAgree=true with isTerminate=true yields "terminated".
        String approveResult;

        if (isAgree) {
            approveResult = "agree";
        } else {
            approveResult = "refuse";
        }

        if (isTerminate) {
            approveResult = "terminated";
        }

        // 仅同步这几个审批模板的结果
        if (Arrays.asList("PROC-73D17253-4553-4F41-9DB4-E923C85842A0", "PROC-1B5FC37C-6670-4FC9-BD55-403ADE516394", "PROC-6C8769AB-5EC2-4A8F-858B-D2C3FA7A0210").contains(processCode)) {
            // The method is @Async and returns void, so an exception from this sync call does not
            // reach the event's caller, and process codes outside the list are dropped without any
            // sync.
            hsService.syncApproveResult2Hs(processInstanceId, approveResult);
        }
    }
}
