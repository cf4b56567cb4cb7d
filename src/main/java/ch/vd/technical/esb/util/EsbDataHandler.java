/*
 * Pairs an activation DataHandler for some content with a string reference.
 */
package ch.vd.technical.esb.util;

import javax.activation.DataHandler;

public interface EsbDataHandler {

	DataHandler getDataHandler();

	String getRef();

}
