/*
 * Publishes string payloads to RocketMQ through a RocketMQTemplate in three ways: blocking,
 * callback-based, and one-way. Each send encodes the value as UTF-8, attaches a fresh UUID as the
 * message key, and addresses the template with a "topic:tags" destination. The logic-name variant
 * of asyncSend adapts the send outcome into JSON and runs the named logic through
 * ILogicServiceProxy. The bean is registered only when the rocketmq.name-server property is
 * present and not false.
 */
package com.af.v4.system.common.mq;

import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.core.utils.uuid.IdUtils;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;

import java.nio.charset.StandardCharsets;

import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * RocketMQ消息发送器
 * 提供消息发送
 * 三种发送方式：同步、异步、单向，消息的发送，需要用到Topic和tags，都是由客户端设置的，tags的作用是规定接收的消费者节点调用哪个logic处理逻辑
 */
@Component
@ConditionalOnProperty(prefix = "rocketmq", name = "name-server")
public class RocketMQProducer {
    public static final String DEFAULT_LOGIC_TOPIC = "AF_LOGIC_TOPIC";
    private static final Logger LOGGER = LoggerFactory.getLogger(RocketMQProducer.class);
    private final RocketMQTemplate rocketMQTemplate;
    private final ILogicServiceProxy logicService;

    public RocketMQProducer(RocketMQTemplate rocketMQTemplate, ILogicServiceProxy logicService) {
        this.rocketMQTemplate = rocketMQTemplate;
        this.logicService = logicService;
    }

    /**
     * 以同步模式发送消息，不论发送消息的结果如何，都要等到发送消息结果完成后再进行下一步的操作
     * 属于阻塞式调用，效率较低，可靠性高
     * 返回信息msgId
     * 关于响应结果sendStatus，队列：
     * SEND_OK：发送成功状态码。
     * FLUSH_DISK_TIMEOUT：将消息发送给broker，但没能及时将消息刷进磁盘状态码。
     * FLUSH_SLAVE_TIMEOUT：将消息发送给broker，master与slave复制时，没能及时同步给slave。
     * SLAVE_NOT_AVAILABLE：将消息发送给broker，但master在同步给slave时，发现slave的状态不可用。
     */
    public JSONObject syncSend(String topic, String tags, String value) {
        Message msg = new Message(topic, tags, value.getBytes(StandardCharsets.UTF_8));
        // A new random key is generated per call, so resending the same value yields distinct keys
        // that can each be looked up on the broker.
        msg.setKeys(IdUtils.fastSimpleUUID());
        msg.setDeliverTimeMs(0L);
        // Destination is topic and tags joined by a colon, e.g. topic "ORDER" and tags "pay" give
        // "ORDER:pay"; the call blocks until the broker answers, and any send exception propagates
        // to the caller.
        SendResult sendResult = rocketMQTemplate.syncSend(topic + ":" + tags, msg);
        JSONObject result = new JSONObject();
        result.put("msgId", sendResult.getMsgId());
        // The status enum is reported by name, e.g. "SEND_OK", so callers compare plain strings.
        result.put("sendStatus", sendResult.getSendStatus().name());
        return result;
    }

    /**
     * 以异步模式发送消息，发送方在发送消息时，指定回调对象，当服务器返回发送结果时会回调该对象
     * 这里发送成功后调用指定的回调Logic，并把发送结果（msgId、sendStatus）传给它，失败时传给它error
     *
     * @param topic             MQ主题
     * @param tags              消息标签，消费端据此调用对应的Logic
     * @param value             消息内容
     * @param callbackLogicName 回调Logic的名字，消费发送消息的结果
     */
    @Log(title = "MQ调用Logic", businessType = BusinessType.LOGIC)
    public void asyncSend(String topic, String tags, String value, String callbackLogicName) {
        asyncSend(topic, tags, value, new Function() {
            @Override
            public void callback(SendResult sendResult) {
                // On success the logic receives the msgId/sendStatus JSON as a string.
                logicService.run(callbackLogicName, parseMsgResult(sendResult).toString());
            }

            @Override
            public void onException(Throwable e) {
                // On failure the logic receives a JSONObject holding only "error", not a string,
                // so it must handle both shapes.
                logicService.run(callbackLogicName, new JSONObject().put("error", e.toString()));
            }
        });
    }

    /**
     * Returns without waiting; the callbacks later run on the client's callback thread, not the
     * caller's.
     */
    public void asyncSend(String topic, String tags, String value, Function callbackFunction) {
        Message msg = new Message(topic, tags, value.getBytes(StandardCharsets.UTF_8));
        msg.setKeys(IdUtils.fastSimpleUUID());
        msg.setDeliverTimeMs(0L);
        rocketMQTemplate.asyncSend(topic + ":" + tags, msg, new SendCallback() {
            @Override
            public void onSuccess(SendResult sendResult) {
                callbackFunction.callback(sendResult);
            }

            @Override
            public void onException(Throwable e) {
                // Logged before delegating, so failures are recorded even when the Function keeps
                // its default empty onException.
                LOGGER.error("队列消息发送失败", e);
                callbackFunction.onException(e);
            }
        });
    }

    /**
     * 以单向（one-way）模式发送消息，这种方式主要用在不特别关心发送结果的场景，例如日志发送。
     * 发送方向队列里以one way形式发送信息，至于信息是否发送成功并不关心
     * 发送方为每个消息生成一个唯一键
     */
    public void sendOneway(String topic, String tags, String value) {
        Message msg = new Message(topic, tags, value.getBytes(StandardCharsets.UTF_8));
        msg.setKeys(IdUtils.fastSimpleUUID());
        msg.setDeliverTimeMs(0L);
        rocketMQTemplate.sendOneWay(topic + ":" + tags, msg);
    }

    /**
     * Builds the same msgId/sendStatus shape that syncSend returns, so both paths report results
     * alike.
     */
    private JSONObject parseMsgResult(SendResult sendResult) {
        JSONObject result = new JSONObject();
        result.put("msgId", sendResult.getMsgId());
        result.put("sendStatus", sendResult.getSendStatus().name());
        return result;
    }

    /**
     * Only callback must be implemented; onException is optional and ignores errors by default.
     */
    public interface Function {
        void callback(SendResult sendResult);

        /**
         * 发送失败时回调
         */
        default void onException(Throwable e) {
        }
    }
}
