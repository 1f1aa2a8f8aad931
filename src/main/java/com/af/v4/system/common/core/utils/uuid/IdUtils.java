/*
 * Produces random identifiers of 32 lowercase hexadecimal characters by stripping the hyphens from
 * a random UUID.
 */
package com.af.v4.system.common.core.utils.uuid;

import java.util.UUID;

/**
 * ID生成工具
 */
public class IdUtils {
    /**
     * 生成去掉横线的随机UUID（32位十六进制）
     */
    public static String fastSimpleUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
