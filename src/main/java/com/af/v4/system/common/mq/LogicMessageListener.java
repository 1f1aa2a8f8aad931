/*
 * Consumes messages from the logic topic and runs the logic named by each message's tags. The
 * message body is JSON whose "body" field holds an encoded string. That string goes through
 * ConvertTools.base64Decode, is read as UTF-8, and is parsed into the JSON argument passed to
 * ILogicServiceProxy.run. Failures in the logic are logged and rethrown.
 */
package com.af.v4.system.common.mq;

import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.plugins.core.ConvertTools;

import java.nio.charset.StandardCharsets;

import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * RocketMQ消息监听器
 * 1、该组件仅在配置了 rocketmq.name-server 时注册成组件
 * 2、该组件消费 AF_LOGIC_TOPIC 的消息，以消息的tags作为Logic名称调用
 */
@Component
@ConditionalOnProperty(prefix = "rocketmq", name = "name-server")
@RocketMQMessageListener(topic = RocketMQProducer.DEFAULT_LOGIC_TOPIC, consumerGroup = "${spring.application.name:}-GROUP")
public class LogicMessageListener implements RocketMQListener<MessageExt> {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicMessageListener.class);
    private final ILogicServiceProxy logicService;

    public LogicMessageListener(ILogicServiceProxy logicService) {
        this.logicService = logicService;
    }

    @Log(title = "MQ调用Logic", businessType = BusinessType.LOGIC)
    @Override
    public void onMessage(MessageExt message) {
        String logicName = message.getTags();
        String body = new String(message.getBody(), StandardCharsets.UTF_8);
        // A body without a "body" key, or decoded text that is not a JSON object, throws here
        // before any logic runs.
        JSONObject content = new JSONObject(new String(ConvertTools.base64Decode(new JSONObject(body).getString("body")
                .getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        // 执行失败，抛出异常
        try {
            logicService.run(logicName, content);
        } catch (Exception e) {
            LOGGER.error("【{}】出现异常：", logicName, e);
            // Rethrowing lets the failure leave onMessage, so the listener container counts the
            // message as not consumed. This compiles because only unchecked exceptions can reach
            // this catch.
            throw e;
        }
    }
}
