/*
 * Bridges an external order system with an approval workflow service, a form-data service and two
 * database views. The dd/ endpoints check the caller through HSService, turn the posted map into
 * form component values with DDFormComponentDto, start a process instance with an access token
 * from DDClient, and save an HSApproveRecordPo holding the returned process instance id. dd/sync
 * and dd/terminate later find those records by their approveResult and that id. The yd/ endpoints
 * build search conditions for YDClient, and the view/ endpoints page through HSViewDao queries on
 * either of two data sources.
 */
package com.syvono.xintianlong.controller;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.syvono.Util.UtilMap;
import com.syvono.Util.UtilNumber;
import com.syvono.base.BaseDto;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.aliwork.YDR;
import com.syvono.server.common.McException;
import com.syvono.server.common.McR;
import com.syvono.server.dingtalk.DDFormComponentDto;
import com.syvono.server.dingtalk.DDR_New;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.dingtalk.DDClient;
import com.syvono.service.dingtalk.DDClient_Workflow;
import com.syvono.xintianlong.repository.dao.primary.HSApproveRecordDao;
import com.syvono.xintianlong.repository.dao.primary.HSViewDao;
import com.syvono.xintianlong.repository.entity.primary.HSApproveRecordPo;
import com.syvono.xintianlong.server.HSConf;
import com.syvono.xintianlong.service.HSService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping
public class HSController {
    private static final Logger log = LoggerFactory.getLogger(HSController.class);

    @Autowired
    private DDClient ddClient;
    @Autowired
    private DDClient_Workflow ddClient_workflow;
    @Autowired
    private HSApproveRecordDao approveRecordDao;
    @Autowired
    private HSService hsService;
    @Autowired
    HSApproveRecordDao hsApproveRecordDao;
    @Autowired
    private YDClient ydClient;

    /**
     * View DAO bound to the "primaryHJDao" bean; only queryOrderPlan and queryStoreWarehouse use
     * it.
     */
    @Qualifier("primaryHJDao")
    @Autowired
    private HSViewDao hsViewDao_HJ;

    /**
     * DAO of the same simple name from the slave package, bound to "slaveJTDao"; only the "2"
     * variants of the view endpoints use it.
     */
    @Qualifier("slaveJTDao")
    @Autowired
    private com.syvono.xintianlong.repository.dao.slave.HSViewDao hsViewDao_JT;


    /**
     * 生产申请采购单, HS 请求参数
     */
    @PostMapping("dd/sgd")
    McR purchaseApprove(@RequestBody Map data, HttpServletRequest request) {
        log.info("推送申购单审批, {}", data);
        // Authorization is checked before anything is sent or saved, using the order code and
        // corpType from the body; String.valueOf turns a missing key into the text "null" rather
        // than null.
        hsService.validateAuthorization(request, String.valueOf(data.get("orderCode")), String.valueOf(data.get("corpType")));
        // 【组件值】 公司主体, 申购单号, 请购日期, 采购类型, 采购明细(子单)
        data.put("corpTypeName", HSConf.SUB_CORP_DD.get(data.get("corpType")));
        // Each rule map pairs the comma-separated data keys with the form labels in the same
        // position, so orderCode goes to 请购单号; corpTypeName must already be in data here, which is
        // why it is looked up from HSConf.SUB_CORP_DD just above.
        Map ruleForm = UtilMap.map("corpTypeName, orderCode, proposerDate, purchaseType, goods",
                "公司主体, 请购单号, 请购日期, 采购类型, 采购明细");
        // Column rules for the rows of the goods child table that ruleForm labels 采购明细.
        Map ruleDetail = UtilMap.map("name, size, num, remark",
                "物品名称, 规格, 数量, 备注");
        List<Map> formValues = DDFormComponentDto.formatComponentValues(data, ruleForm, ruleDetail);

        // 【单据配置】 用户id, 部门id
        String userId = String.valueOf(data.get("proposerCode"));
        // Extra process settings passed with the instance; the department id is fixed at 1 for
        // every request.
        Map extInfo = UtilMap.map("dept_id", new Object[]{1L});
        // 单据发起
        String processInstanceId = ddClient_workflow.doProcessInstances(
                ddClient.getAccessToken(), userId, "PROC-1B5FC37C-6670-4FC9-BD55-403ADE516394", formValues, extInfo);
        // 单据保存
        HSApproveRecordPo po = JSON.parseObject(JSON.toJSONString(data), HSApproveRecordPo.class);
        // The record comes from a JSON round trip of the request map, so any key matching an
        // HSApproveRecordPo property, such as orderCode or corpType, is copied; the process
        // instance id is set afterwards because it only exists once the instance is started, and
        // dd/sync and dd/terminate rely on it to reach the remote instance.
        po.setProcessInstanceId(processInstanceId);
        po.setRemark("采购申请单");
        // Form type code that tells purchase records apart from the TS001 and SD001 records
        // written by the other two submit endpoints.
        po.setFormType("PU001");
        approveRecordDao.save(po);
        return McR.success(po);
    }


    /**
     * 发生结算单, HS 请求参数
     */
    @PostMapping("dd/jsd")
    McR settleApprove(@RequestBody Map data, HttpServletRequest request) {
        log.info("推送结算单审批, {}", data);
        // Same authorization check as the purchase endpoint, done before any field is rewritten.
        hsService.validateAuthorization(request, String.valueOf(data.get("orderCode")), String.valueOf(data.get("corpType")));
        // 【额外字段处理】 公司主体, 业务员, 出货日期, 调运单号
        data.put("corpTypeName", HSConf.SUB_CORP_DD.get(data.get("corpType")));
        // The salesman code is wrapped as a one-element JSON array string, so "S01" becomes
        // ["S01"].
        data.put("salesmanCodeDing", JSON.toJSONString(Arrays.asList(data.get("salesmanCode"))));
        // When a second transport code is present and not blank it is joined to the first with a
        // slash, so "T1" and "T2" become "T1/T2"; if transportationCode itself is missing, string
        // concatenation gives "null/T2".
        if (ObjectUtil.isNotNull(data.get("transportationCode2")) && StringUtils.isNotBlank(String.valueOf(data.get("transportationCode2")))) data.put("transportationCode", data.get("transportationCode") + "/" + data.get("transportationCode2"));
        // The same joining applies to a second shipment date, so two dates reach the form as one
        // text value such as "d1/d2".
        if (ObjectUtil.isNotNull(data.get("proposerDate2")) && StringUtils.isNotBlank(String.valueOf(data.get("proposerDate2")))) data.put("proposerDate", data.get("proposerDate") + "/" + data.get("proposerDate2"));
        // 【组件-文本/附件】 所属公司, 结算单号, 出货日期, 业务员, 要货单位, 发票号, 调运单号, 产品名称, 加工费详情, 实收加工费(元)
        Map ruleForm = UtilMap.map("corpTypeName, orderCode, proposerDate, salesmanCodeDing",
                "所属公司, 结算单号, 出货日期, 业务员");
        // Further labels are added one by one; the keys are matched as they stand, so the posted
        // field must be named productiionName to fill 产品名称.
        ruleForm.put("taskCode", "指定书号");
        ruleForm.put("purchaseCorp", "要货单位");
        ruleForm.put("invoiceNumber", "发票号");
        ruleForm.put("productiionName", "产品名称");
        ruleForm.put("transportationCode", "调运单号");
        ruleForm.put("processingCharges", "加工费详情");
        ruleForm.put("totalPrice", "实收加工费(元)");

        // 【组件-表格】投坯详情, 成品出货详情, 余坯款
        Map ruleDetail = UtilMap.map("casting", new Object[]{UtilMap.map("taskCode, groupCode, size, count, price, total, supplier, remark",
                "指定书号, 组号, 品名/规格, 数量(米), 单价, 金额（元）, 供坯商, 备注")});
        // A table component needs a label under its key in ruleForm and a column rule under the
        // same key in ruleDetail; casting, shipment and residue each follow that pairing.
        ruleForm.put("casting", "投坯详情");
        ruleDetail.put("shipment", UtilMap.map("taskCode, groupCode, constructCode, size, num, count, price, total, priceSpread, remark",
                "指定书号, 组号, 合同号, 品名/规格, 件数, 数量(米), 单价, 金额（元）, 辅料差价(元), 备注"));
        ruleForm.put("shipment", "成品出货详情");
        ruleDetail.put("residue", UtilMap.map("taskCode, groupCode, size, num, count, price, total, otherPrice, remark",
                "指定书号, 组号, 品名/规格, 件数, 数量(米), 单价, 金额（元）, 其他金额(元), 备注"));
        ruleForm.put("residue", "余坯款");
        // All joined fields and rules must be in place before this call, since the form values are
        // built from them in one pass.
        List<Map> formValues = DDFormComponentDto.formatComponentValues(data, ruleForm, ruleDetail);

        // 【单据配置】 用户id, 部门id
        String userId = String.valueOf(data.get("proposerCode"));
        // Same fixed department id as the purchase form.
        Map extInfo = UtilMap.map("dept_id", new Object[]{1L});
        // 单据发起
        String processInstanceId = ddClient_workflow.doProcessInstances(
                ddClient.getAccessToken(), userId, "PROC-6C8769AB-5EC2-4A8F-858B-D2C3FA7A0210", formValues, extInfo);
        // 单据保存
        HSApproveRecordPo po = JSON.parseObject(JSON.toJSONString(data), HSApproveRecordPo.class);
        po.setProcessInstanceId(processInstanceId);
        po.setRemark("结算申请单");
        // Form type code for settlement records.
        po.setFormType("TS001");
        approveRecordDao.save(po);
        return McR.success(po);
    }


    /**
     * 生产任务指定书, HS 请求参数
     */
    @PostMapping("dd/zds")
    McR assignmentLetter(@RequestBody Map data, HttpServletRequest request) {
        // Fixed value for the 单选框 component listed in ruleForm below; it is set before logging, so
        // it also appears in the log line.
        data.put("test", "是");
        log.info("推送指定书审批, {}", data);
        hsService.validateAuthorization(request, String.valueOf(data.get("orderCode")), String.valueOf(data.get("corpType")));
        // 【数据处理】 用户id, 指定书号, 公司主体名称, 制单人
        String userId = String.valueOf(data.get("proposerCode"));
        // Kept as a local because it names the uploaded attachment and builds its URL below.
        String orderCode = String.valueOf(data.get("orderCode"));
        data.put("corpTypeName", HSConf.SUB_CORP_DD.get(data.get("corpType")));
        // Submitter and salesman are both wrapped as one-element JSON array strings, as in the
        // settlement form.
        data.put("proposerCodeDing", JSON.toJSONString(Arrays.asList(userId)));
        data.put("salesmanCodeDing", JSON.toJSONString(Arrays.asList(data.get("salesmanCode"))));

        // 【种组件】 附件
        Map dentry = ddClient.uploadFileFormUrl(ddClient.getAccessToken(), userId, HSConf.getAttachmentUrl(orderCode, String.valueOf(data.get("corpType"))), orderCode);
        // The attachment is uploaded from a URL built from the order code and corpType under the
        // submitting user, and the returned file entry is formatted into attachmentId, which
        // ruleForm maps to 附件; the upload must finish before the form values are built.
        data.put("attachmentId", DDFormComponentDto.formatAttachment(dentry));

        // 【单据配置】 组件值-转换
        Map ruleForm = UtilMap.map("corpTypeName, orderCode, proposerCodeDing, proposerDate, consignee, salesmanCodeDing, attachmentId, test",
                "公司主体, 指定书号, 制单人, 制单日期, 要货单位, 业务员, 附件, 单选框");
        // Null detail rules, since this form has no child tables.
        List<Map> formValues = DDFormComponentDto.formatComponentValues(data, ruleForm, null);

        // A new access token is requested for each DDClient call, and the department id is again
        // fixed at 1.
        String processInstanceId = ddClient_workflow.doProcessInstances(
                ddClient.getAccessToken(), userId, "PROC-73D17253-4553-4F41-9DB4-E923C85842A0", formValues, UtilMap.map("dept_id", new Object[]{1L}));

        HSApproveRecordPo po = JSON.parseObject(JSON.toJSONString(data), HSApproveRecordPo.class);
        po.setProcessInstanceId(processInstanceId);
        po.setRemark("生产任务指定书");
        po.setFormType("SD001");
        approveRecordDao.save(po);
        return McR.success(po);
    }


    /**
     * 同步审批中记录的审批结果
     */
    @PostMapping("dd/sync")
    McR purchaseApproveCallback(@RequestBody Map<String, String> data) {
        log.info("###### [HS]开始同步审批中记录 ######");
        // Only records whose approveResult is still "process" are polled, each with one remote
        // lookup.
        List<HSApproveRecordPo> list = hsApproveRecordDao.findAllByApproveResult("process");
        log.info("同步数量, {}", list.size());
        for (HSApproveRecordPo po : list) {
            log.info("xxx, {}", po);
            // Reads the current state of the instance by the id stored at submit time.
            Map rsp = ddClient_workflow.getProcessInstanceId(ddClient.getAccessToken(), po.getProcessInstanceId());
            // Instances still RUNNING or NEW are left for a later sync.
            if (Arrays.asList("RUNNING", "NEW").contains(rsp.get("status"))) continue;
            // Terminated or cancelled instances are reported back as "terminated".
            if (Arrays.asList("TERMINATED", "CANCELED").contains(rsp.get("status"))) hsService.syncApproveResult2Hs(po.getProcessInstanceId(), "terminated");
            // A non-blank result is reported as "agree" when it equals "agree" and as "refuse" for
            // any other value; the cast requires result to be a String or null.
            if (StringUtils.isNotBlank((String) rsp.get("result"))) {
                hsService.syncApproveResult2Hs(po.getProcessInstanceId(), "agree".equals(String.valueOf(rsp.get("result")))? "agree":"refuse");
            }
        }
        return McR.success();
    }

    /**
     * 查询审批结果
     */
    @PostMapping("dd/status")
    McR queryApproveResult(@RequestBody Map<String, List<String>> data) {
        // The orders list is required; records of every listed order code are returned whatever
        // their approve result.
        McException.assertParamException_Null(data, "orders");
        return McR.success(approveRecordDao.findAllByOrderCodeIn(data.get("orders")));
    }

    /**
     * 审批作废
     */
    @PostMapping("dd/terminate")
    McR terminateApproveResult(@RequestBody Map<String, String> data, HttpServletRequest request) {
        // Both orderCode and corpType are required before they are used for the authorization
        // check.
        McException.assertParamException_Null(data, new String[]{"orderCode", "corpType"});
        hsService.validateAuthorization(request, data.get("orderCode"), data.get("corpType"));
        // Only a record still in "process" for this order code and corpType can be terminated.
        HSApproveRecordPo po = approveRecordDao.findByOrderCodeAndApproveResultAndCorpType(data.get("orderCode"), "process", data.get("corpType"));
        // A missing record ends the request with this message before the null record is used.
        McException.assertAccessException(ObjectUtil.isNull(po), "该单号下, 没有审批中的单据!");
        // The remote instance is terminated before the stored record is marked, so if the remote
        // call throws, the record stays in "process".
        ddClient_workflow.terminateRunningApprove(ddClient.getAccessToken(), po.getProcessInstanceId(), true,"环思取消送审", null);
        approveRecordDao.updateApproveResult(po.getProcessInstanceId(), "terminated", "环思取消送审");
        // updateApproveResult writes by process instance id and does not touch this entity, so po
        // is updated by hand so that the response shows the new state.
        po.setApproveResult("terminated");
        return McR.success(po);
    }

    // ############################################################################

    /**
     * yd-接口-供应商数据查询
     */
    @PostMapping("yd/supplier")
    McR querySupplier(@RequestBody Map<String, String> data) {
        log.info("供应商数据查询, {}", data);
        // condition, formUuid and compId are all required.
        McException.assertParamException_Null(data, new String[]{"condition", "formUuid", "compId"});
        // One equality condition that matches the text component compId against the value in
        // condition.
        List conditions = Arrays.asList(UtilMap.map("key, value, type, operator, componentName",
                data.get("compId"), data.get("condition"), "TEXT", "eq", "TextField"));
        YDParam ydParam = YDParam.builder()
                .formUuid(String.valueOf(data.get("formUuid")))
                .searchCondition(JSON.toJSONString(conditions)).build();
        DDR_New ddr_new = ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_list_all);
        // An empty result rejects the code as not in the supplier list; otherwise the first
        // matching row is returned and any further matches are ignored.
        McException.assertAccessException(ddr_new.getTotalCount() == 0, "代码无效, 不在供应商库");
        return McR.success(((List) ddr_new.getData()).get(0));
    }

    /**
     * yd-接口-订单数据查询
     */
    @PostMapping("yd/order-list")
    McR queryOrderStatus(@RequestBody Map<String, Map> data) {
        log.info("供应商下单数据, {}", data);
        // The supplier check runs first as a gate only: its result is discarded, and a supplier
        // that is not found stops the request before the order search.
        querySupplier(data.get("supplier"));
        Map param =  data.get("order");
        List<Map> conditions = new ArrayList<>();
        // The order code condition is always added; the date condition is added only when
        // condition_date is present, as a between condition on the date component.
        conditions.add(UtilMap.map("key, value, type, operator, componentName",
                param.get("compId_code"), param.get("condition_code"), "TEXT", "eq", "TextField"));
        if (ObjectUtil.isNotNull(param.get("condition_date"))) {
            conditions.add(UtilMap.map("key, value, type, operator, componentName",
                    param.get("compId_date"), param.get("condition_date"), "DOUBLE", "between", "DateField"));
        }
        YDParam ydParam = YDParam.builder()
                .formUuid(String.valueOf(param.get("formUuid")))
                .searchCondition(JSON.toJSONString(conditions)).build();
        // Unlike querySupplier, this uses the retrieve_search_process query and returns the whole
        // response rather than one row.
        DDR_New ddr_new = ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_search_process);
        return McR.success(ddr_new);
    }

    /**
     * view-查询生产计划
     */
    @PostMapping("view/queryOrderPlan")
    McR queryOrderPlan(@RequestBody Map data) {
        log.info("查询生产计划, {}", data);
        String sOrderNo = UtilMap.getString(data, "sOrderNo");
        // page is one-based in the request, so page 1 maps to index 0; PageRequest.of rejects a
        // negative index or a size below 1.
        Pageable pageable = PageRequest.of(UtilMap.getInt(data, "page") - 1, UtilMap.getInt(data, "size"));
        Page page;
        double total;
        // One of four DAO variants is chosen by which of startTime and endTime are non-blank:
        // both, start only, end only, or neither; each time is read as epoch milliseconds.
        if (UtilMap.isNotBlankString(data, "startTime") && UtilMap.isNotBlankString(data, "endTime")) {
            Date sTime = new Date(UtilMap.getLong(data, "startTime"));
            Date eTime = new Date(UtilMap.getLong(data, "endTime"));
            page = hsViewDao_HJ.queryOrderPlan(sTime, eTime, sOrderNo, pageable);
            // The sum query takes the same filters but no Pageable, so it is not limited to the
            // requested page.
            total = hsViewDao_HJ.queryOrderPlan_sum(sTime, eTime, sOrderNo);
        } else if (UtilMap.isNotBlankString(data, "startTime")) {
            Date sTime = new Date(UtilMap.getLong(data, "startTime"));
            page = hsViewDao_HJ.queryOrderPlan_start(sTime, sOrderNo, pageable);
            total = hsViewDao_HJ.queryOrderPlan_start_sum(sTime, sOrderNo);
        } else if (UtilMap.isNotBlankString(data, "endTime")) {
            Date eTime = new Date(UtilMap.getLong(data, "endTime"));
            page = hsViewDao_HJ.queryOrderPlan_end(eTime, sOrderNo, pageable);
            total = hsViewDao_HJ.queryOrderPlan_end_sum(eTime, sOrderNo);
        } else {
            page = hsViewDao_HJ.queryOrderPlan(sOrderNo, pageable);
            total = hsViewDao_HJ.queryOrderPlan_sum(sOrderNo);
        }
        // The page is formatted into a result map, and the total is added to it under sum_total.
        Map result = YDR.formatPage(page);
        result.put("sum_total", UtilNumber.formatPrecision(total));
        return McR.success(BaseDto.jsonFormatDateTime(result));
    }

    /**
     * view-查询成品库存
     */
    @PostMapping("view/queryStoreWarehouse")
    McR queryStoreWarehouse(@RequestBody Map data) {
        log.info("查询成品库存, {}", data);
        // sStoreInNo -> 入库单号
        String sStoreInNo = UtilMap.getString(data, "sStoreInNo");
        // One-based page number, handled as in queryOrderPlan.
        Pageable pageable = PageRequest.of(UtilMap.getInt(data, "page") - 1, UtilMap.getInt(data, "size"));
        Page page;
        double total;
        // Same four-way choice of filters as queryOrderPlan, using the queryStoreWarehouse
        // overloads; the overloads without a Pageable return the total.
        if (UtilMap.isNotBlankString(data, "startTime") && UtilMap.isNotBlankString(data, "endTime")) {
            Date sTime = new Date(UtilMap.getLong(data, "startTime"));
            Date eTime = new Date(UtilMap.getLong(data, "endTime"));
            page = hsViewDao_HJ.queryStoreWarehouse(sTime, eTime, sStoreInNo, pageable);
            total = hsViewDao_HJ.queryStoreWarehouse(sTime, eTime, sStoreInNo);
        } else if (UtilMap.isNotBlankString(data, "startTime")) {
            Date sTime = new Date(UtilMap.getLong(data, "startTime"));
            page = hsViewDao_HJ.queryStoreWarehouse_start(sTime, sStoreInNo, pageable);
            total = hsViewDao_HJ.queryStoreWarehouse_start(sTime, sStoreInNo);
        } else if (UtilMap.isNotBlankString(data, "endTime")) {
            Date eTime = new Date(UtilMap.getLong(data, "endTime"));
            page = hsViewDao_HJ.queryStoreWarehouse_end(eTime, sStoreInNo, pageable);
            total = hsViewDao_HJ.queryStoreWarehouse_end(eTime, sStoreInNo);
        } else {
            page = hsViewDao_HJ.queryStoreWarehouse(sStoreInNo, pageable);
            total = hsViewDao_HJ.queryStoreWarehouse(sStoreInNo);
        }
        Map result = YDR.formatPage(page);
        // The total is multiplied by 100 before formatting, so a sum of 1.25 is passed on as
        // 125.0; the order plan endpoints pass their total unscaled.
        result.put("sum_total", UtilNumber.formatPrecision(total * 100));
        return McR.success(BaseDto.jsonFormatDateTime(result));
    }

    /**
     * view-查询生产计划2
     */
    @PostMapping("view/queryOrderPlan2")
    McR queryOrderPlan2(@RequestBody Map data) {
        log.info("查询生产计划2, {}", data);
        String sOrderNo = UtilMap.getString(data, "sOrderNo");
        Pageable pageable = PageRequest.of(UtilMap.getInt(data, "page") - 1, UtilMap.getInt(data, "size"));
        Page page;
        double total;
        if (UtilMap.isNotBlankString(data, "startTime") && UtilMap.isNotBlankString(data, "endTime")) {
            Date sTime = new Date(UtilMap.getLong(data, "startTime"));
            Date eTime = new Date(UtilMap.getLong(data, "endTime"));
            // Same branches and filters as queryOrderPlan, but run against the slave-package DAO.
            page = hsViewDao_JT.queryOrderPlan(sTime, eTime, sOrderNo, pageable);
            total = hsViewDao_JT.queryOrderPlan_sum(sTime, eTime, sOrderNo);
        } else if (UtilMap.isNotBlankString(data, "startTime")) {
            Date sTime = new Date(UtilMap.getLong(data, "startTime"));
            page = hsViewDao_JT.queryOrderPlan_start(sTime, sOrderNo, pageable);
            total = hsViewDao_JT.queryOrderPlan_start_sum(sTime, sOrderNo);
        } else if (UtilMap.isNotBlankString(data, "endTime")) {
            Date eTime = new Date(UtilMap.getLong(data, "endTime"));
            page = hsViewDao_JT.queryOrderPlan_end(eTime, sOrderNo, pageable);
            total = hsViewDao_JT.queryOrderPlan_end_sum(eTime, sOrderNo);
        } else {
            page = hsViewDao_JT.queryOrderPlan(sOrderNo, pageable);
            total = hsViewDao_JT.queryOrderPlan_sum(sOrderNo);
        }
        Map result = YDR.formatPage(page);
        result.put("sum_total", UtilNumber.formatPrecision(total));
        return McR.success(BaseDto.jsonFormatDateTime(result));
    }

    /**
     * view-查询成品库存2
     */
    @PostMapping("view/queryStoreWarehouse2")
    McR queryStoreWarehouse2(@RequestBody Map data) {
        log.info("查询成品库存2, {}", data);
        // sStoreInNo -> 入库单号
        String sStoreInNo = UtilMap.getString(data, "sStoreInNo");
        Pageable pageable = PageRequest.of(UtilMap.getInt(data, "page") - 1, UtilMap.getInt(data, "size"));
        Page page;
        double total;
        if (UtilMap.isNotBlankString(data, "startTime") && UtilMap.isNotBlankString(data, "endTime")) {
            Date sTime = new Date(UtilMap.getLong(data, "startTime"));
            Date eTime = new Date(UtilMap.getLong(data, "endTime"));
            // Same branches as queryStoreWarehouse, including the factor of 100 below, but run
            // against the slave-package DAO.
            page = hsViewDao_JT.queryStoreWarehouse(sTime, eTime, sStoreInNo, pageable);
            total = hsViewDao_JT.queryStoreWarehouse(sTime, eTime, sStoreInNo);
        } else if (UtilMap.isNotBlankString(data, "startTime")) {
            Date sTime = new Date(UtilMap.getLong(data, "startTime"));
            page = hsViewDao_JT.queryStoreWarehouse_start(sTime, sStoreInNo, pageable);
            total = hsViewDao_JT.queryStoreWarehouse_start(sTime, sStoreInNo);
        } else if (UtilMap.isNotBlankString(data, "endTime")) {
            Date eTime = new Date(UtilMap.getLong(data, "endTime"));
            page = hsViewDao_JT.queryStoreWarehouse_end(eTime, sStoreInNo, pageable);
            total = hsViewDao_JT.queryStoreWarehouse_end(eTime, sStoreInNo);
        } else {
            page = hsViewDao_JT.queryStoreWarehouse(sStoreInNo, pageable);
            total = hsViewDao_JT.queryStoreWarehouse(sStoreInNo);
        }
        Map result = YDR.formatPage(page);
        result.put("sum_total", UtilNumber.formatPrecision(total * 100));
        return McR.success(BaseDto.jsonFormatDateTime(result));
    }


    @PostMapping("test")
    McR test() {
        // Returns the approval records of one fixed order code.
        return McR.success(approveRecordDao.findAllByOrderCodeIn(Arrays.asList("2023-03-014")));
    }
}
