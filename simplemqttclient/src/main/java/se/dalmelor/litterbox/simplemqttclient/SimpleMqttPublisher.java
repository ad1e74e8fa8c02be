/*
 * Publishes one MQTT message per call through the Paho synchronous client, opening and closing a
 * new broker connection each time. publishMessage connects with a clean session and the stored key
 * and secret as username and password. It then sends a non-retained message to
 * "domain/topicString" at the given QoS, waits for delivery and disconnects. Status lines go to a
 * PrintStream unless printing is turned off; each is prefixed with a timestamp and a configurable
 * run of tabs. Paho errors, and interruption during the short pause, are wrapped in a plain
 * Exception.
 */
package se.dalmelor.litterbox.simplemqttclient;

import java.io.PrintStream;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;

public class SimpleMqttPublisher implements MqttCallback
{
    private String brokerUrl = null;
    private String brokerKey = null;
    private String brokerSecret = null;
    private String clientID;
    
    private boolean printStatus = true;
    private PrintStream statusPrintStream = System.out;
    /**
     * Kept in step with baseStatusTabby by setNoBaseStatusTabs; the default is one tab for both.
     */
    private int noBaseStatusTabs = 1;
    private String baseStatusTabby = "\t";
    
    public boolean isPrintStatus()
    {
        return(this.printStatus);
    }
    
    public int getNoBaseStatusTabs()
    {
        return(this.noBaseStatusTabs);
    }
    
    public String getId()
    {
        return(this.clientID);
    }

    public void setPrintStatus(boolean printStatus)
    {
        this.printStatus = printStatus;
    }

    public void setStatusPrintStream(PrintStream statusPrintStream)
    {
        this.statusPrintStream = statusPrintStream;
    }

    /**
     * A zero or negative count gives an empty prefix, but the raw count is still stored: 3 gives
     * three tabs, while -2 gives "" and getNoBaseStatusTabs returns -2.
     */
    public void setNoBaseStatusTabs(int noBaseStatusTabs)
    {
        this.noBaseStatusTabs = noBaseStatusTabs;
        this.baseStatusTabby = "";
        if(noBaseStatusTabs > 0)
        {
            for(int ii = 0; ii < noBaseStatusTabs; ii++)
                this.baseStatusTabby += "\t";
        }
    }
    
    public SimpleMqttPublisher(String clientID, String brokerUrl, String brokerKey, String brokerSecret)
    {
        this.clientID = clientID;
        this.brokerUrl = brokerUrl;
        this.brokerKey = brokerKey;
        this.brokerSecret = brokerSecret;
    }
    
    public void setStatus(String status)
    {
        if(!this.printStatus)
            return;
        // The timestamp comes from Date.toString, and the tab prefix sits between it and the
        // status text.
        this.statusPrintStream.println((new Date()).toString() + this.baseStatusTabby + status);
    }
    
    /**
     * No client is kept between calls, so every message pays for a full connect and disconnect.
     */
    public void publishMessage(String domain, String topicString, byte[] message, int qos) throws Exception
    {
        // Connect to the broker
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        // With a clean session the broker keeps no state for this client ID after it disconnects.
        // Keep-alive is 30 seconds.
        mqttConnectOptions.setCleanSession(true);
        mqttConnectOptions.setKeepAliveInterval(30);
        mqttConnectOptions.setUserName(this.brokerKey);
        mqttConnectOptions.setPassword(this.brokerSecret.toCharArray());

        MqttClient mqttClient;
        try
        {
            mqttClient = new MqttClient(this.brokerUrl, this.clientID);
            // Registers this object for Paho callbacks; the three callback methods below are
            // empty.
            mqttClient.setCallback(this);
            mqttClient.connect(mqttConnectOptions);
        }
        catch (MqttException e)
        {
            throw(new Exception(e));
        }
        this.setStatus("Connected to " + brokerUrl);
        
        // Get the particular topic we'll send on
        MqttTopic mqttTopic = mqttClient.getTopic(domain + "/" + topicString);
        // Construct the message to be send
        MqttMessage mqttMessage = new MqttMessage(message);
        // Paho's MqttMessage accepts only the MQTT levels 0, 1 and 2.
        mqttMessage.setQos(qos);
        mqttMessage.setRetained(false);
        this.setStatus("Publishing to topic \"" + domain + "/" + topicString + "\" qos " + qos);
        // Publish the message
        MqttDeliveryToken token = null;
        try
        {
            token = mqttTopic.publish(mqttMessage);
            // Blocks until the QoS handshake ends: for 0 once the message is sent, for 1 on
            // PUBACK, and for 2 on PUBCOMP. A 100 ms pause follows before the disconnect.
            token.waitForCompletion();
            Thread.sleep(100L);
        }
        catch (MqttException | InterruptedException e)
        {
            throw(new Exception(e));
        }
        this.setStatus("Topic \"" + domain + "/" + topicString + "\" qos " + qos + " published.");
        mqttClient.disconnect();
        this.setStatus("Disconnected from " + brokerUrl);
    }
    
    /**
     * Callbacks required by MqttCallback; a publish-only client ignores them.
     */
    @Override
    public void connectionLost(Throwable cause)
    {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token)
    {
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception
    {
    }
}
