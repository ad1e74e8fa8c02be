package se.dalmelor.litterbox.simplemqttclient;

import java.util.Arrays;

/**
 * A short example of the library: subscribes to one topic, publishes the messages given on the command line
 * to it through the subscriber, prints each one as it arrives and ends after the last one.
 * Arguments: [brokerUrl [message ...]], the broker defaulting to tcp://localhost:1883.
 */
public class SimpleMqttExample extends SimpleMqttSubscriber
{
    /**
     * Each arrival counts down; the one reaching zero unsubscribes and releases the latch. Any
     * other message on the topic counts too.
     */
    private int messagesLeft;

    public SimpleMqttExample(String brokerUrl, int messagesLeft)
    {
        super("simple-mqtt-example", brokerUrl, "key", "secret");
        this.messagesLeft = messagesLeft;
    }

    @Override
    public void connectionLost(Throwable cause)
    {
        this.setStatus("Connection lost: " + cause);
    }

    @Override
    public void newMessage(String domain, String topicString, byte[] message)
    {
        System.out.println("Received on domain \"" + domain + "\" topic \"" + topicString + "\": " + new String(message));
        if(--this.messagesLeft == 0)
        {
            try
            {
                // A failed unsubscribe is only reported, so the latch is still released.
                this.unsubscribe(domain, topicString);
            }
            catch (Exception e)
            {
                this.setStatus("Could not unsubscribe: " + e);
            }
            this.getDisconnectLatch().countDown();
        }
    }

    public static void main(String[] args) throws Exception
    {
        String brokerUrl = (args.length > 0) ? args[0] : "tcp://localhost:1883";
        String[] messages = (args.length > 1) ? Arrays.copyOfRange(args, 1, args.length) : new String[] {"hello", "world"};
        MqttMessageInfo mqttMessageInfo = new MqttMessageInfo("litterbox", "example/messages", 1);

        SimpleMqttExample simpleMqttExample = new SimpleMqttExample(brokerUrl, messages.length);
        simpleMqttExample.subscribe(mqttMessageInfo.getDomain(), mqttMessageInfo.getTopicString(), mqttMessageInfo.getQos());
        Thread publisher = new Thread(() -> {
            try
            {
                // Publish once the disconnect latch is set, so that the last message counts it down
                while(simpleMqttExample.getDisconnectLatch().getCount() == 0)
                    Thread.sleep(10);
                for(String message : messages)
                    simpleMqttExample.publishMessage("simple-mqtt-example-publisher", mqttMessageInfo.getDomain(),
                            mqttMessageInfo.getTopicString(), message.getBytes(), mqttMessageInfo.getQos());
            }
            catch (Exception e)
            {
                simpleMqttExample.setStatus("Could not publish: " + e);
            }
        });
        publisher.start();
        // Waits 30 seconds at most. If not all messages arrived, it disconnects and throws, and
        // the last status line is never printed.
        simpleMqttExample.setAndWaitforDisconnectLatch(30);
        simpleMqttExample.setStatus("Disconnected");
    }
}
