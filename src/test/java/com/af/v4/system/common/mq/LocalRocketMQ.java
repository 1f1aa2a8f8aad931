/*
 * Starts a real NameServer and Broker inside the current JVM, so tests and the example can send
 * and consume without outside infrastructure. start brings up the NameServer first and then a
 * Broker pointed at it. The logic topic is registered before the Broker starts, and the Broker
 * then re-registers until the NameServer can route that topic. The ports are fixed, so a second
 * start in the same process would clash.
 */
package com.af.v4.system.common.mq;

import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * 本机RocketMQ（测试与示例用）：在本进程内启动真实的 NameServer（9876端口）与 Broker（10911端口，存储在临时目录），并创建 AF_LOGIC_TOPIC
 */
public class LocalRocketMQ {
    public static void start() throws Exception {
        // 与官方启动类一致，否则Broker不会向NameServer注册Topic
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        NettyServerConfig namesrvServer = new NettyServerConfig();
        namesrvServer.setListenPort(9876);
        NamesrvController namesrv = new NamesrvController(new NamesrvConfig(), namesrvServer, new NettyClientConfig());
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr("127.0.0.1:9876");
        NettyServerConfig brokerServer = new NettyServerConfig();
        brokerServer.setListenPort(10911);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        String storeDir = Files.createTempDirectory("rocketmq-store").toString();
        storeConfig.setStorePathRootDir(storeDir);
        storeConfig.setStorePathCommitLog(storeDir + "/commitlog");
        // A 16 MiB commit-log file keeps the temporary store small.
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        BrokerController broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), storeConfig);
        broker.initialize();
        // Created before broker.start so the first registration already carries the topic, with 4
        // read and 4 write queues.
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(RocketMQProducer.DEFAULT_LOGIC_TOPIC, 4, 4));
        broker.start();
        // 启动时的注册可能早于Broker连上NameServer，重新注册直到路由可查
        for (int i = 0; i < 100 && namesrv.getRouteInfoManager().pickupTopicRouteData(RocketMQProducer.DEFAULT_LOGIC_TOPIC) == null; i++) {
            Thread.sleep(100);
            broker.registerBrokerAll(true, false, true);
        }
    }
}
