/*
 * At class initialization, reads the static PROVIDER_VERSION field of the ActiveMQ connection
 * metadata class by reflection. Any failure to load that class or read that field leaves the text
 * "unavailable" instead.
 */
package ch.vd.technical.esb.util;

public class EsbProviderVersion {
	public static String version;
	static{
		try {
			Class<?> activeMQConnectionMetaData = EsbProviderVersion.class.getClassLoader().loadClass("org.apache.activemq.ActiveMQConnectionMetaData");
			// The argument to get is null because PROVIDER_VERSION is read as a static field.
			version = (String)activeMQConnectionMetaData.getDeclaredField("PROVIDER_VERSION").get(null);
		}
		catch (Exception e) {
		   version = "unavailable";
		}
	}

	public static String getVersion(){
		return version;
	}
}
