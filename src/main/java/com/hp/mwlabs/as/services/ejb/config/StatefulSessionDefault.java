/*
 * Reads the default stateful-session passivation settings and session timeout from the first
 * matching elements of a DOM document, keeps them in fields that start out as defaults, and copies
 * them into an EjbConfiguration as properties. Until init runs, the getters return the defaults:
 * passivation off, threshold 1000, and a twenty-minute ISO 8601 timeout. toString writes only the
 * passivation settings back out as XML.
 */
package com.hp.mwlabs.as.services.ejb.config;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.SchemaTypeUtil;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StatefulSessionDefault implements Cloneable {

    public static final String ENABLED = "enabled";
    public static final String THRESHOLD = "threshold";
    public static final String SESSION = "session";
    public static final String TIMEOUT = "timeout";
    public static final String REAPER_INTERVAL = "reaper-interval";

    private boolean m_passivationEnabled = false;
    private int m_passivationThreshold = 1000;
    private long m_sessionTimeout = SchemaTypeUtil.durationToMillis("PT20M");

    private static final String CLASS = StatefulSessionDefault.class.getName();
    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

    /**
     * Synchronized so that concurrent calls cannot interleave their field writes. Only the first
     * match of each tag name is used. The "session" lookup matches an element of that name
     * anywhere in the document.
     */
    public synchronized void init(Document doc, EjbConfiguration ejbConfig) {
        NodeList nodeList = doc.getElementsByTagName("stateful-session-passivation");
        Element element = (Element) nodeList.item(0);
        loadPassivationSettings(element, ejbConfig);

        nodeList = doc.getElementsByTagName("session");
        element = (Element) nodeList.item(0);
        // DOM getAttribute returns an empty string for an absent attribute, so a missing attribute
        // and an empty one both keep the current timeout and log it.
        if (element != null && !element.getAttribute("timeout").equalsIgnoreCase(""))
        {
            try
            {
                m_sessionTimeout = SchemaTypeUtil.durationToMillis(element.getAttribute("timeout"));
            } catch (Exception e)
            {
                // A value that cannot be parsed leaves the previous timeout in place.
                m_logger.warn("numberFormatError", "timeout");
            }
        } else {
            m_logger.warn("missingConfigValue", "session", String.valueOf(m_sessionTimeout));
        }
        // Runs on every path, so the default or previous timeout is published even when the
        // document gives none.
        ejbConfig.setProperty("sessionTimeout",new Long(m_sessionTimeout));
    }

    private void loadPassivationSettings(Element element, EjbConfiguration ejbConfig) {
        if (element != null) {
            // The current value is passed to the helper as its fallback.
            m_passivationEnabled = SchemaTypeUtil.booleanValue(element.getAttribute("enabled"),m_passivationEnabled,m_logger,CLASS,"missingPassivationSetting");
            // An empty or absent threshold keeps the current value, which is 1000 on first use.
            if (!element.getAttribute("threshold").equalsIgnoreCase(""))
                m_passivationThreshold = SchemaTypeUtil.intValue(element.getAttribute("threshold"),m_passivationThreshold,m_logger,CLASS,"passivationThreshold");
        } else {
            m_logger.warn("threshold", "threshold");
        }
        // Both properties are set even when the element is missing, so the configuration always
        // receives the current values.
        ejbConfig.setProperty("passivationEnabled", m_passivationEnabled);
        ejbConfig.setProperty("passivationThreshold", m_passivationThreshold);
    }

    public boolean getPassivationEnabled() {
        return m_passivationEnabled;
    }

    public int getPassivationThreshold() {
        return m_passivationThreshold;
    }


    /**
     * A shallow copy is enough because every instance field is a primitive. The class implements
     * Cloneable, so the null branch cannot be reached.
     */
    public Object clone()
    {
    	try
        {
            return super.clone();
        }
        catch(CloneNotSupportedException ex)
        {
            return null;
        }
    }

    /**
     * Returns an XML representation of this configuration object.
     *
     * @return <code>String</code> XML representation.
     */
    public String toString()
    {
        return new String(
            "<stateful-session-default>" +
                "<stateful-session-passivation " + ENABLED + "=\"" + m_passivationEnabled + "\" " + THRESHOLD + "=\"" + m_passivationThreshold + "\"/>" +
            "</stateful-session-default>"
        );
    }

}
