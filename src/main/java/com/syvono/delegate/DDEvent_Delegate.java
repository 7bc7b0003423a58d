/*
 * Handlers that DDCallbackController calls, one for each approval event it recognises. Each
 * receives the process instance id and process code read from the decrypted event.
 */
package com.syvono.delegate;

/**
 * 钉钉审批事件的委托
 */
public interface DDEvent_Delegate {

    void executeEvent_Task_Finish(String processInstanceId, String processCode, boolean isAgree, String remark);

    void executeEvent_Task_Start(String processInstanceId, String processCode);

    void executeEvent_Task_Redirect(String processInstanceId, String processCode);

    void executeEvent_Instance_Start(String processInstanceId, String processCode);

    /**
     * isTerminate is true only for a terminate event, which always comes with isAgree false.
     */
    void executeEvent_Instance_Finish(String processInstanceId, String processCode, boolean isAgree, boolean isTerminate);
}
