/*
 * Row linking an HS order to the DingTalk process instance started for it. HSService finds it by
 * processInstanceId and writes back the approval result and HS's raw reply.
 */
package com.syvono.xintianlong.repository.entity.primary;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;

/**
 * HS 单据的钉钉审批记录
 */
@Data
@Entity
public class HSApproveRecordPo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String orderCode;
    private String corpType;
    private String formType;
    private String proposerCode;
    private String processInstanceId;
    /**
     * New records start as "process" until a result is synced.
     */
    private String approveResult = "process";
    private String remark;
    private String hsResponse;
}
