/*
 * Lists business operation categories for log entries; LOGIC is the only constant.
 */
package com.af.v4.system.common.log.enums;

/**
 * 业务操作类型
 */
public enum BusinessType {
    LOGIC
}
