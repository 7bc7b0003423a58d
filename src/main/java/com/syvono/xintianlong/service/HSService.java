/*
 * Handles the HS side of approvals. validateAuthorization checks the header HS sends with its
 * requests. syncApproveResult2Hs pushes a finished approval's result to the company-specific HS
 * address and records the reply in the primary database.
 */
package com.syvono.xintianlong.service;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.syvono.Util.UtilMap;
import com.syvono.server.common.McException;
import com.syvono.xintianlong.repository.dao.primary.HSApproveRecordDao;
import com.syvono.xintianlong.repository.entity.primary.HSApproveRecordPo;
import com.syvono.xintianlong.server.HSConf;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class HSService {

    private final static Logger log = LoggerFactory.getLogger(HSService.class);

    @Autowired
    private HSApproveRecordDao hsApproveRecordDao;
    @Value("${hs.secret}")
    private String secret;

    /**
     * HS 推送的签名: Authorization = MD5(orderCode + corpType + secret)
     */
    public void validateAuthorization(HttpServletRequest request, String orderCode, String corpType) {
        // Hutool's md5 returns lowercase hex, so the header must match it exactly; a missing
        // header never matches and is rejected.
        String authorization = SecureUtil.md5(orderCode + corpType + secret);
        McException.assertAccessException(!authorization.equals(request.getHeader("Authorization")), "签名校验失败, 拒绝访问");
    }

    /**
     * 审批结果同步至 HS, 并记录 HS 的应答
     */
    public void syncApproveResult2Hs(String processInstanceId, String approveResult) {
        HSApproveRecordPo po = hsApproveRecordDao.findByProcessInstanceId(processInstanceId);
        // Instances without a record are skipped without error.
        if (po == null) return;
        Map body = UtilMap.map("orderCode, corpType, formType, processInstanceId, approveResult",
                po.getOrderCode(), po.getCorpType(), po.getFormType(), processInstanceId, approveResult);
        // The address depends on the record's corpType. A failed connection throws before the
        // record is updated, so the record keeps its previous result.
        String hsResponse = HttpUtil.post(HSConf.getApproveResultUrl(po.getCorpType()), JSON.toJSONString(body));
        log.info("审批结果同步至HS, {}, {}", body, hsResponse);
        hsApproveRecordDao.updateApproveResult(processInstanceId, approveResult, hsResponse);
    }
}
