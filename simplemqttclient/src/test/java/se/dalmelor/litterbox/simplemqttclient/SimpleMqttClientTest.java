/*
 * Exercises SimpleMqttPublisher and SimpleMqttSubscriber against an in-process Moquette broker,
 * started once for the class on a fixed local port and stopped after all tests. A subscriber
 * subclass turns each incoming message into a "domain|topic|payload" string on a queue, which
 * tests poll with a timeout, and counts down the disconnect latch when the payload is
 * "disconnect". The tests cover splitting domain from topic, status output and its tab
 * indentation, unsubscribing, waiting on the disconnect latch and failing without a broker. Each
 * test's subscriber uses its own client ID on the shared broker.
 */
package se.dalmelor.litterbox.simplemqttclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

public class SimpleMqttClientTest
{
    /**
     * The port here must match the one given to the broker in startBroker.
     */
    private static final String BROKER_URL = "tcp://127.0.0.1:18883";
    private static Server broker;

    private static class QueueSubscriber extends SimpleMqttSubscriber
    {
        /**
         * A blocking queue lets the test thread wait for messages that arrive asynchronously.
         */
        private BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

        public QueueSubscriber(String clientID)
        {
            super(clientID, BROKER_URL, "key", "secret");
            // Status output is off by default here; tests that check it switch it back on.
            this.setPrintStatus(false);
        }

        @Override
        public void connectionLost(Throwable cause)
        {
        }

        @Override
        public void newMessage(String domain, String topicString, byte[] message)
        {
            // For example, payload "hello, world" on domain dom, topic a/b becomes "dom|a/b|hello,
            // world".
            this.messages.add(domain + "|" + topicString + "|" + new String(message));
            // This countDown releases setAndWaitforDisconnectLatch.
            if(new String(message).equals("disconnect"))
                this.getDisconnectLatch().countDown();
        }

        public String nextMessage() throws InterruptedException
        {
            // Returns null after five seconds without a message, so a missing delivery fails an
            // assertion instead of hanging.
            return(this.messages.poll(5, TimeUnit.SECONDS));
        }
    }

    @BeforeClass
    public static void startBroker() throws Exception
    {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", "18883");
        // Anonymous access and no persistence, so nothing carries over between runs.
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(properties));
    }

    @AfterClass
    public static void stopBroker()
    {
        broker.stopServer();
    }

    /**
     * Opens a fresh publisher for each call, always on domain dom with qos 1 and status silenced.
     */
    private static void publish(String topicString, String message) throws Exception
    {
        SimpleMqttPublisher simpleMqttPublisher = new SimpleMqttPublisher("publisher", BROKER_URL, "key", "secret");
        simpleMqttPublisher.setPrintStatus(false);
        simpleMqttPublisher.publishMessage("dom", topicString, message.getBytes(), 1);
    }

    @Test
    public void publishedMessageArrivesSplitAtFirstSlashWithStatusLines() throws Exception
    {
        QueueSubscriber subscriber = new QueueSubscriber("subscriber-publish");
        // The wildcard a/# matches both a/b and a/c below.
        subscriber.subscribe("dom", "a/#", 1);
        ByteArrayOutputStream status = new ByteArrayOutputStream();
        SimpleMqttPublisher simpleMqttPublisher = new SimpleMqttPublisher("publisher", BROKER_URL, "key", "secret");
        simpleMqttPublisher.setStatusPrintStream(new PrintStream(status, true));
        // With two base tabs, the publishing status line carries two tabs after the digit that
        // ends its prefix.
        simpleMqttPublisher.setNoBaseStatusTabs(2);

        simpleMqttPublisher.publishMessage("dom", "a/b", "hello, world".getBytes(), 1);

        // The subscriber receives domain and topic split at the first slash, e.g. dom/a/b becomes
        // dom and a/b.
        assertEquals("dom|a/b|hello, world", subscriber.nextMessage());
        String[] lines = status.toString().split("\n");
        assertEquals(4, lines.length);
        assertTrue(lines[1].matches(".*\\d\t\tPublishing to topic \"dom/a/b\" qos 1"));

        simpleMqttPublisher.setPrintStatus(false);
        simpleMqttPublisher.publishMessage("dom", "a/c", "quiet".getBytes(), 1);
        assertEquals("dom|a/c|quiet", subscriber.nextMessage());
        // Still four lines: with status off, the second publish writes nothing.
        assertEquals(4, status.toString().split("\n").length);
        subscriber.disconnect();
    }

    @Test
    public void unsubscribeStopsOneTopicAndUnsubscribeAllStopsAll() throws Exception
    {
        QueueSubscriber subscriber = new QueueSubscriber("subscriber-unsubscribe");
        subscriber.subscribe("dom", "one", 1);
        subscriber.subscribe("dom", "two", 1);
        subscriber.subscribe("dom", "three", 1);

        subscriber.unsubscribe("dom", "one");
        publish("one", "1");
        publish("two", "2");
        // "one" was unsubscribed, so the first message to arrive comes from "two".
        assertEquals("dom|two|2", subscriber.nextMessage());

        subscriber.unsubscribeAll();
        publish("two", "2");
        publish("three", "3");
        // Waiting for the marker gives the two earlier publishes time to arrive; if they were
        // delivered, the queue would not be empty afterwards.
        subscriber.subscribe("dom", "marker", 1);
        publish("marker", "m");
        assertEquals("dom|marker|m", subscriber.nextMessage());
        assertNull(subscriber.messages.poll());
        subscriber.disconnect();
    }

    @Test
    public void subscriberPublishesWithStatusOneTabDeeper() throws Exception
    {
        QueueSubscriber subscriber = new QueueSubscriber("subscriber-publisher");
        ByteArrayOutputStream status = new ByteArrayOutputStream();
        subscriber.setStatusPrintStream(new PrintStream(status, true));
        // The constructor turned status off, so it is turned back on here to capture both
        // subscribe and publish lines.
        subscriber.setPrintStatus(true);
        subscriber.subscribe("dom", "echo", 1);

        subscriber.publishMessage("subscriber-publisher-out", "dom", "echo", "ping".getBytes(), 1);

        assertEquals("dom|echo|ping", subscriber.nextMessage());
        // Subscriber status lines carry one tab and its publishing lines two; (?s) lets .* span
        // newlines.
        assertTrue(status.toString().matches("(?s).*\\d\tSubscribing to: dom/echo\n.*\\d\t\tPublishing to topic \"dom/echo\" qos 1\n.*"));
        subscriber.disconnect();
    }

    /**
     * The timeout fails the test instead of hanging if the latch is never released.
     */
    @Test(timeout = 30000)
    public void disconnectLatchWaitsForNoticeThenDisconnects() throws Exception
    {
        final QueueSubscriber subscriber = new QueueSubscriber("subscriber-latch");
        subscriber.subscribe("dom", "control", 1);
        Executors.newSingleThreadExecutor().submit(() -> {
            // The notice is published only once the latch count is nonzero, i.e. after the wait
            // below has set it; counting down a latch already at zero has no effect.
            while(subscriber.getDisconnectLatch().getCount() == 0)
                Thread.sleep(10);
            publish("control", "disconnect");
            return(null);
        });

        subscriber.setAndWaitforDisconnectLatch(0);

        assertEquals("dom|control|disconnect", subscriber.nextMessage());
        try
        {
            // The wait above already disconnected, so a second disconnect must throw.
            subscriber.disconnect();
            fail("the subscriber must already be disconnected");
        }
        catch (Exception e)
        {
        }

        QueueSubscriber waiting = new QueueSubscriber("subscriber-no-notice");
        waiting.subscribe("dom", "control", 1);
        try
        {
            // Nothing publishes "disconnect" for this subscriber, so the wait ends with the
            // exception checked below.
            waiting.setAndWaitforDisconnectLatch(1);
            fail("no disconnect notice was sent");
        }
        catch (Exception e)
        {
            assertEquals("Did not get disconnect notice", e.getMessage());
        }
    }

    @Test(expected = Exception.class)
    public void publishingWithoutBrokerThrows() throws Exception
    {
        // Nothing listens on port 1, so the publish must throw.
        SimpleMqttPublisher simpleMqttPublisher = new SimpleMqttPublisher("publisher", "tcp://127.0.0.1:1", "key", "secret");
        simpleMqttPublisher.setPrintStatus(false);
        simpleMqttPublisher.publishMessage("dom", "a", "lost".getBytes(), 1);
    }
}
