package ch.vd.technical.esb.jms;

import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * Container JMS écoutant la queue de réponse du template synchrone
 *
 */
public class EsbMessageListenerContainer extends DefaultMessageListenerContainer {
}
