package com.hp.mwlabs.as.services.ejb.config;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StatelessSessionDefault implements Cloneable {
    PoolSettings m_poolSettings;
    private int m_initialSize = 0;
    private int m_cacheLimit = 0;
    private boolean m_useReaper = false;
    private boolean m_reapAsynch = false;

    private static final String CLASS = EntityDefault.class.getName();

    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

    /**
     * Each call replaces the pool settings. The element passed on is null when the document has no
     * stateless-session tag.
     */
    public synchronized void init(Document doc, EjbConfiguration ejbConfig) {
        NodeList nodeList = doc.getElementsByTagName("stateless-session");
        Element element = (Element) nodeList.item(0);
        m_poolSettings = new PoolSettings(element, ejbConfig);
    }

    public PoolSettings getPoolSettings() {

        // Note that we return the object, not a copy.

        return m_poolSettings;
    }

    /**
     * init must have run first, or dereferencing m_poolSettings throws a NullPointerException.
     */
    public Object clone() {
        try
        {
            StatelessSessionDefault other = (StatelessSessionDefault) super.clone();

            // The pool settings are cloned so the copy does not
            // share the same object. The primitive fields need no fixing.

            other.m_poolSettings = (PoolSettings) m_poolSettings.clone();

            return other;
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
        // Before init this yields "null" between the tags, since string concatenation prints a
        // null reference that way.
        return new String(
            "<stateless-session-default>" +
            m_poolSettings +
            "</stateless-session-default>"
        );
    }

}
