/*
 * Drives an end-to-end run: main boots the local RocketMQ and the Spring application, then sends
 * through the producer bean in three modes. The App bean's logic service pushes every parameter
 * string it receives into a queue kept per logic name. main drains those queues, waiting up to 30
 * seconds for each expected call.
 */
package com.af.v4.system.common.mq;

import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

/**
 * 示例：启动本机RocketMQ与应用，把JSON（args[1]）以同步、异步、单向方式发给Logic（args[0]），打印结果与Logic收到的参数
 */
public class MqExample {
    public static void main(String[] args) throws Exception {
        String logicName = args[0];
        String value = args[1];
        LocalRocketMQ.start();
        try (ConfigurableApplicationContext context = SpringApplication.run(App.class)) {
            RocketMQProducer producer = context.getBean(RocketMQProducer.class);
            System.out.println("syncSend返回：" + producer.syncSend(RocketMQProducer.DEFAULT_LOGIC_TOPIC, logicName, value));
            producer.asyncSend(RocketMQProducer.DEFAULT_LOGIC_TOPIC, logicName, value, logicName + "Callback");
            producer.sendOneway(RocketMQProducer.DEFAULT_LOGIC_TOPIC, logicName, value);
            // The three awaits for logicName match the three sends, and the fourth waits for the
            // callback logic that asyncSend names. A timed-out await returns null, which is
            // ignored here.
            for (String name : new String[]{logicName, logicName, logicName, logicName + "Callback"}) {
                App.await(name);
            }
        }
        // The NameServer and Broker started above are never shut down, so the process is ended
        // explicitly after the context closes.
        System.exit(0);
    }

    /**
     * 调用方应用：扫描 com.af.v4，其Logic服务打印并记录每次调用
     */
    @EnableAutoConfiguration
    @ComponentScan("com.af.v4")
    public static class App {
        /**
         * Static and concurrent because the logic service fills it from whichever thread invokes
         * it while main and the tests read it; computeIfAbsent gives both sides the same queue,
         * whichever side arrives first.
         */
        private static final Map<String, BlockingQueue<String>> CALLS = new ConcurrentHashMap<>();

        /**
         * 等待名为 logicName 的Logic被调用，返回其参数，30秒未调用返回null
         */
        public static String await(String logicName) throws InterruptedException {
            return calls(logicName).poll(30, TimeUnit.SECONDS);
        }

        private static BlockingQueue<String> calls(String logicName) {
            return CALLS.computeIfAbsent(logicName, k -> new LinkedBlockingQueue<>());
        }

        @Bean
        public ILogicServiceProxy logicService() {
            return new ILogicServiceProxy() {
                @Override
                public Object run(String logicName, JSONObject params) {
                    // JSON parameters are turned into their string form, so both overloads record
                    // the same kind of value.
                    return run(logicName, params.toString());
                }

                @Override
                public Object run(String logicName, String params) {
                    System.out.println("Logic【" + logicName + "】收到：" + params);
                    calls(logicName).add(params);
                    return null;
                }
            };
        }
    }
}
