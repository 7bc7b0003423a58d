/*
 * Turns map data into DingTalk approval component values. ruleForm chooses which data keys to send
 * and the component name for each, and list values are converted row by row into JSON strings for
 * table components.
 */
package com.syvono.server.dingtalk;

import com.alibaba.fastjson.JSON;
import com.syvono.Util.UtilMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DDFormComponentDto {

    /**
     * 按 ruleForm 的顺序转为审批组件值 {name: 组件名, value}; 列表值为表格, 其列取 ruleDetail.get(key), 不是 Map 时取 ruleDetail
     */
    public static List<Map> formatComponentValues(Map data, Map<String, String> ruleForm, Map ruleDetail) {
        List<Map> values = new ArrayList<>();
        // Output order follows ruleForm's iteration order. Keys absent from data still produce an
        // entry, with an empty-string value.
        ruleForm.forEach((key, name) -> {
            Object value = data.get(key);
            if (value instanceof List) {
                Map rule = ruleDetail.get(key) instanceof Map ? (Map) ruleDetail.get(key) : ruleDetail;
                List<List<Map>> rows = new ArrayList<>();
                for (Object row : (List) value) {
                    // Each row becomes its own list of {name, value}. For example, rows [{qty:2}]
                    // with rule {qty: 数量} give the value [[{"name":"数量","value":"2"}]].
                    rows.add(formatComponentValues((Map) row, rule, null));
                }
                value = JSON.toJSONString(rows);
            }
            values.add(UtilMap.map("name, value", name, value == null ? "" : value.toString()));
        });
        return values;
    }

    /**
     * 钉盘 dentry 转为附件组件值
     */
    public static String formatAttachment(Map dentry) {
        // Renames the dentry's snake_case keys to the camelCase keys of the attachment value and
        // wraps the single file in a JSON array.
        return JSON.toJSONString(Arrays.asList(UtilMap.map("spaceId, fileName, fileSize, fileType, fileId",
                dentry.get("space_id"), dentry.get("file_name"), dentry.get("file_size"), dentry.get("file_type"), dentry.get("file_id"))));
    }
}
