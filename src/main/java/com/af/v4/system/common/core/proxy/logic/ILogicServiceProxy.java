package com.af.v4.system.common.core.proxy.logic;

import org.json.JSONObject;

/**
 * Logic服务代理，由使用本模块的应用提供实现
 */
public interface ILogicServiceProxy {
    /**
     * 以JSON参数执行名为 logicName 的Logic，返回执行结果
     */
    Object run(String logicName, JSONObject params);

    /**
     * 以JSON字符串参数执行名为 logicName 的Logic，返回执行结果
     */
    Object run(String logicName, String params);
}
