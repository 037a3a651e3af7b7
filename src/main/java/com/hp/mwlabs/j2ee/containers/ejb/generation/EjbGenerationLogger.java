package com.hp.mwlabs.j2ee.containers.ejb.generation;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

/**
 * Class to create a unique logger object for use with the {EjbContainer} module.
 *
 */
public class EjbGenerationLogger
{
	// The logger for this channel
	private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger(EjbGenerationLogger.class.getName());

	/**
	 * Every caller shares this one logger on the ejbContainer channel, created when the class is
	 * loaded.
	 */
	public static Logger getLogger() { return m_logger; }
}
