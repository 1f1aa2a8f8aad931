/*
 * Decodes standard Base64 bytes with the JDK decoder, which throws IllegalArgumentException on
 * malformed input.
 */
package com.af.v4.system.common.plugins.core;

import java.util.Base64;

/**
 * 转换工具
 */
public class ConvertTools {
    /**
     * Base64解码
     */
    public static byte[] base64Decode(byte[] data) {
        return Base64.getDecoder().decode(data);
    }
}
