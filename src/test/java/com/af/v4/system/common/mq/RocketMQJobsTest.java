/*
 * Three tests go through the in-process broker, started once before all tests, and read the
 * deliveries from MqExample.App's recorded calls. The remaining tests build components by hand
 * with Mockito mocks to force failures. Each broker test uses its own logic names, so a call
 * queued by one test cannot satisfy another test's await.
 */
package com.af.v4.system.common.mq;

import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.*;

/**
 * 经本机RocketMQ运行各项发送与消费，以及发送失败、Logic异常、未配置 rocketmq.name-server 时的处理
 */
@SpringBootTest(classes = MqExample.App.class)
class RocketMQJobsTest {
    private static final String TOPIC = RocketMQProducer.DEFAULT_LOGIC_TOPIC;
    private static final String VALUE = "{\"name\":\"茶\"}";

    @Autowired
    private RocketMQProducer producer;

    @BeforeAll
    static void startRocketMQ() throws Exception {
        LocalRocketMQ.start();
    }

    @Test
    void syncSendReturnsResultAndRunsTagLogic() throws Exception {
        JSONObject result = producer.syncSend(TOPIC, "syncLogic", VALUE);
        assertEquals("SEND_OK", result.getString("sendStatus"));
        assertFalse(result.getString("msgId").isEmpty());
        // The tag's logic should receive the original body unchanged; after 30 seconds await
        // yields null and the assertion fails.
        assertEquals(VALUE, MqExample.App.await("syncLogic"));
    }

    @Test
    void asyncSendRunsCallbackLogicWithSendResult() throws Exception {
        producer.asyncSend(TOPIC, "asyncLogic", VALUE, "asyncCallback");
        // The callback logic gets the send result as a JSON string, so it is parsed back here.
        // Each name has its own buffered queue, so it does not matter whether the callback or the
        // message arrives first.
        JSONObject result = new JSONObject(MqExample.App.await("asyncCallback"));
        assertEquals("SEND_OK", result.getString("sendStatus"));
        assertFalse(result.getString("msgId").isEmpty());
        assertEquals(VALUE, MqExample.App.await("asyncLogic"));
    }

    @Test
    void sendOnewayRunsTagLogic() throws Exception {
        producer.sendOneway(TOPIC, "onewayLogic", VALUE);
        assertEquals(VALUE, MqExample.App.await("onewayLogic"));
    }

    @Test
    void listenerRethrowsWhatLogicThrows() {
        ILogicServiceProxy logicService = mock(ILogicServiceProxy.class);
        IllegalStateException failure = new IllegalStateException("Logic失败");
        when(logicService.run(eq("failLogic"), any(JSONObject.class))).thenThrow(failure);
        MessageExt message = new MessageExt();
        message.setTags("failLogic");
        String body = Base64.getEncoder().encodeToString(VALUE.getBytes(StandardCharsets.UTF_8));
        // Builds the message shape the listener is expected to read: a JSON object whose body
        // field holds the Base64 of the UTF-8 payload, with the tag naming the logic.
        message.setBody(new JSONObject().put("body", body).toString().getBytes(StandardCharsets.UTF_8));
        // assertSame proves the exception reaches the caller as the same object, not wrapped.
        assertSame(failure, assertThrows(IllegalStateException.class,
                () -> new LogicMessageListener(logicService).onMessage(message)));
    }

    @Test
    void asyncSendFailureRunsCallbackLogicWithError() {
        RocketMQTemplate template = mock(RocketMQTemplate.class);
        ILogicServiceProxy logicService = mock(ILogicServiceProxy.class);
        new RocketMQProducer(template, logicService).asyncSend(TOPIC, "asyncLogic", VALUE, "asyncCallback");
        ArgumentCaptor<SendCallback> callback = ArgumentCaptor.forClass(SendCallback.class);
        // The destination is the topic and tag joined by a colon. The captured callback lets the
        // test simulate a send failure without any broker.
        verify(template).asyncSend(eq(TOPIC + ":asyncLogic"), any(Object.class), callback.capture());
        callback.getValue().onException(new RuntimeException("发送超时"));
        // The callback logic must get a JSON object whose error text carries the exception
        // message.
        verify(logicService).run(eq("asyncCallback"), argThat((JSONObject p) -> p.getString("error").contains("发送超时")));
    }

    @Test
    void noComponentWithoutNameServer() {
        // A bare runner sets no rocketmq.name-server, so the context must still start yet contain
        // neither component.
        new ApplicationContextRunner().withUserConfiguration(MqExample.App.class).run(context -> assertThat(context)
                .hasNotFailed().doesNotHaveBean(RocketMQProducer.class).doesNotHaveBean(LogicMessageListener.class));
    }
}
