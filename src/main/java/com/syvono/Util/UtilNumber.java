/*
 * Rounds a double to two decimal places with Hutool's half-up rounding, e.g. 3.14159 to 3.14.
 */
package com.syvono.Util;

import cn.hutool.core.util.NumberUtil;

public class UtilNumber {

    /**
     * 保留两位小数
     */
    public static double formatPrecision(double value) {
        return NumberUtil.round(value, 2).doubleValue();
    }
}
