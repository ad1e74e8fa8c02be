package se.dalmelor.litterbox.simplemqttclient;

/**
 * This class stores the basic information about an MQTT message.
 * Its object relies on the user to correctly fill it. It does not do any checks on the data.
 */
public class MqttMessageInfo
{
	private String	domain;
	private String	topicString;
	/**
	 * Not range checked, although MQTT only defines levels 0, 1 and 2.
	 */
	private int		qos;

	public String getDomain() {
		return domain;
	}

	public String getTopicString() {
		return topicString;
	}

	public int getQos() {
		return qos;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setTopicString(String topicString) {
		this.topicString = topicString;
	}

	public void setQos(int qos) {
		this.qos = qos;
	}

	public MqttMessageInfo(String domain, String topicString, int qos) {
		this.domain = domain;
		this.topicString = topicString;
		this.qos = qos;
	}

	/**
	 * Copies field by field and shares the strings, which is harmless since String is immutable. A
	 * null argument throws NullPointerException.
	 */
	public MqttMessageInfo(MqttMessageInfo mqttMessageInfo)
	{
		this.domain = mqttMessageInfo.domain;
		this.topicString = mqttMessageInfo.topicString;
		this.qos = mqttMessageInfo.qos;
	}
}
