/*
 * Size limits and excluded JMS property names shared by the HTTP and JMS marshalers, which check
 * the body size against both limits when sending and drop listed properties when receiving.
 */
package ch.vd.technical.esb.marshaler;

import java.util.Arrays;
import java.util.List;

public final class Constants {

    /**
     * 307200; a body above this is still sent, but only after a warning is logged.
     */
    public static final long        WARN_LIMIT_SIZE     = 300 * 1024;

    /**
     * A body above this is rejected with an exception before anything is written.
     */
    public static final long        MAX_LIMIT_SIZE      = 10000000;

    public static final String      BODY_SIZE_PROPERTY  = "bodySize";

    /**
     * List of properties have to be excluded from the message
     */
    public static final List<String> blackListProperties = Arrays.asList("JMSCorrelationID", "JMSDeliveryMode", "JMSExpires",
                                                                        "JMSMessageID", "JMSPriority", "JMSTimestamp", "JMSType", "JMSReplyTo",
                                                                        "JMSDestination", "JMSExpiration", "JMSXGroupID", "JMSRedelivered");
}
