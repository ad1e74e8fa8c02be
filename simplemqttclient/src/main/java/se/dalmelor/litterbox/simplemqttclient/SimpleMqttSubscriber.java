/*
 * Abstract base for a long-lived MQTT subscriber. subscribe connects lazily, reusing the client
 * while it stays connected, and records each "domain/topicString" filter so unsubscribeAll can
 * drop them. Paho delivers incoming messages to messageArrived, which splits the topic at its
 * first '/' and passes domain, remainder and payload to the subclass's newMessage. Subclasses also
 * handle connectionLost. A caller can block in setAndWaitforDisconnectLatch until the latch is
 * counted down or a timeout passes, after which the client disconnects. publishMessage sends
 * through a throwaway SimpleMqttPublisher that shares this object's broker settings and status
 * output.
 */
package se.dalmelor.litterbox.simplemqttclient;

import java.io.PrintStream;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public abstract class SimpleMqttSubscriber implements MqttCallback
{
    /**
     * Created in subscribe; unsubscribe, unsubscribeAll and disconnect use it directly, so
     * subscribe must run first.
     */
    private MqttClient mqttClient;
    private String brokerUrl = null;
    private String brokerKey = null;
    private String brokerSecret = null;
    private String clientID;
    
    private boolean printStatus = true;
    private PrintStream statusPrintStream = System.out;
    private int noBaseStatusTabs = 1;
    private String baseStatusTabby = "\t";
    
    /**
     * Starts at count zero, so awaiting it returns at once. setAndWaitforDisconnectLatch replaces
     * it with a count-one latch.
     */
    private CountDownLatch disconnectLatch = new CountDownLatch(0);
    /**
     * Holds the full filter strings. Subscribing to the same filter twice records it only once.
     */
    private HashSet<String> topicFilters = new HashSet<String>();
    
    public String getId()
    {
        return(this.clientID);
    }
    
    public PrintStream getStatusPrintStream()
    {
        return(this.statusPrintStream);
    }
    
    public int getNoBaseStatusTabs()
    {
        return(this.noBaseStatusTabs);
    }
    
    public CountDownLatch getDisconnectLatch()
    {
        return(this.disconnectLatch);
    }
    
    public boolean isPrintStatus()
    {
        return(this.printStatus);
    }
    
    public void setPrintStatus(boolean printStatus)
    {
        this.printStatus = printStatus;
    }

    public void setStatusPrintStream(PrintStream statusPrintStream)
    {
        this.statusPrintStream = statusPrintStream;
    }

    public void setDisconnectLatch(CountDownLatch disconnectLatch)
    {
        this.disconnectLatch = disconnectLatch;
    }
    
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
    
    public SimpleMqttSubscriber(String clientID, String brokerUrl, String brokerKey, String brokerSecret)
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
        this.statusPrintStream.println((new Date()).toString() + this.baseStatusTabby + status);
    }
    
    public void subscribe(String domain, String topicString, int qos) throws Exception
    {
        // Connect to the broker
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setCleanSession(true);
        mqttConnectOptions.setKeepAliveInterval(30);
        mqttConnectOptions.setUserName(this.brokerKey);
        mqttConnectOptions.setPassword(this.brokerSecret.toCharArray());

        // A new client is made only when none exists or it is disconnected; otherwise the options
        // built above go unused.
        if(this.mqttClient == null || !this.mqttClient.isConnected())
        {
            try
            {
                this.mqttClient = new MqttClient(this.brokerUrl, this.clientID);
                this.mqttClient.setCallback(this);
                this.mqttClient.connect(mqttConnectOptions);
            }
            catch (MqttException e)
            {
                throw(new Exception(e));
            }
            this.setStatus("Connected to " + brokerUrl);
        }
        
        this.setStatus("Subscribing to: " + domain + "/" + topicString);
        
        // Subscribing comes before recording, so a subscribe that throws leaves the filter
        // unrecorded.
        this.mqttClient.subscribe(domain + "/" + topicString, qos);
        this.topicFilters.add(domain + "/" + topicString);
    }
    
    public void unsubscribe(String domain, String topicString) throws Exception
    {
        // The filter must match exactly the string built in subscribe.
        this.mqttClient.unsubscribe(domain + "/" + topicString);
        this.topicFilters.remove(domain + "/" + topicString);
        this.setStatus("Unsubscribed from: " + domain + "/" + topicString);
    }
    
    public void unsubscribeAll() throws Exception
    {
        for(String topicFilter : this.topicFilters)
            this.mqttClient.unsubscribe(topicFilter);
        // The set is cleared only after the loop, so it is never modified while being iterated. If
        // an unsubscribe throws, the set is left unchanged.
        this.topicFilters.clear();
        this.setStatus("Unsubscribed from all topics");
    }
    
    public void disconnect() throws Exception
    {
        this.mqttClient.disconnect();
    }
    
    /**
     * The connect options do not turn on automatic reconnect, so subclasses decide what a lost
     * connection means.
     */
    @Override
    public abstract void connectionLost(Throwable cause);

    @Override
    public void deliveryComplete(IMqttDeliveryToken token)
    {
    }

    /**
     * Example: "home/kitchen/temp" gives domain "home" and topicString "kitchen/temp". "home" and
     * "home/" both give topicString "", because split drops trailing empty strings. "/a" gives an
     * empty domain and topicString "a".
     */
    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage)
    {
        String[] topicSplit = topic.split("/");
        String domain = topicSplit[0];
        String topicString = "";
        
        if(topicSplit.length > 1)
        {
            topicString = topicSplit[1];
            if(topicSplit.length > 2)
                for(int ii = 2; ii < topicSplit.length; ii++)
                    topicString += "/" + topicSplit[ii];
        }
        
        newMessage(domain, topicString, mqttMessage.getPayload());
    }
    
    public abstract void newMessage(String domain, String topicString, byte[] message);
    
    /**
     * publishClientID should differ from this subscriber's ID, because an MQTT broker drops an
     * existing connection when another client connects with the same ID.
     */
    public void publishMessage(String publishClientID, String domain, String topicString, byte[] message, int qos) throws Exception
    {
        SimpleMqttPublisher simpleMqttPublisher = new SimpleMqttPublisher(publishClientID, this.brokerUrl, this.brokerKey, this.brokerSecret);
        
        simpleMqttPublisher.setStatusPrintStream(this.getStatusPrintStream());
        simpleMqttPublisher.setPrintStatus(this.isPrintStatus());
        // One extra tab indents the publisher's status lines under this subscriber's.
        simpleMqttPublisher.setNoBaseStatusTabs(this.getNoBaseStatusTabs() + 1);
        simpleMqttPublisher.publishMessage(domain, topicString, message, qos);
    }
    
    /**
     * Above zero this waits up to that many seconds; zero or less waits with no limit. The latch
     * is replaced on entry, so any latch fetched earlier through getDisconnectLatch no longer
     * wakes this call. The client disconnects in every case that gets past the wait, and a timeout
     * then throws.
     */
    public void setAndWaitforDisconnectLatch(int numSecsToWait) throws Exception
    {
        // Set our disconnect notice latch
        this.disconnectLatch = new CountDownLatch(1);
        // Wait the time period...
        boolean gotDisconnectNotice = false;
        if(numSecsToWait > 0)
            gotDisconnectNotice = this.disconnectLatch.await(numSecsToWait, TimeUnit.SECONDS);
        else
        {
            this.disconnectLatch.await();
            gotDisconnectNotice = true;
        }
        this.disconnect();
        if(!gotDisconnectNotice)
            throw(new Exception("Did not get disconnect notice"));
    }
}
