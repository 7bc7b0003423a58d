/*
 * Spring Data JPA repository for HSApproveRecordPo rows keyed by Long. It offers derived lookups
 * by process instance, approve result, order code and corp type, plus a bulk update of a record's
 * result and response by instance id.
 */
package com.syvono.xintianlong.repository.dao.primary;

import com.syvono.xintianlong.repository.entity.primary.HSApproveRecordPo;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

@Primary
@Transactional
public interface HSApproveRecordDao extends JpaRepository<HSApproveRecordPo, Long> {
    /**
     * Parameters bind by position, so ?1 is instanceId even though it appears last in the
     * statement.
     */
    @Modifying
    @Query("update HSApproveRecordPo set approveResult = ?2, hsResponse = ?3 where processInstanceId = ?1")
    void updateApproveResult(String instanceId, String approveResult, String hsResponse);

    HSApproveRecordPo findByProcessInstanceId(String instanceId);

    List<HSApproveRecordPo> findAllByApproveResult(String approveResult);

    List<HSApproveRecordPo> findAllByOrderCodeIn(List<String> orderCode);

    HSApproveRecordPo findByOrderCodeAndApproveResultAndCorpType(String orderCode, String approveResult, String corpType);
}
