/*
 * Parses an ejb-jar.xml deployment descriptor, read from a jar's META-INF entry or from any
 * stream, into a DOM document and then into per-bean descriptor objects. The file factory opens
 * the zip and delegates to the stream factory. The stream factory parses with the builder from
 * ServiceRepository and then calls the Document constructor. That constructor runs loadBeans once,
 * filling three per-kind Vectors and one name-keyed map. Later queries either read those
 * collections or walk the DOM root directly for top-level text elements.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EjbJarDeploymentDescriptor implements Serializable, IDDConstants {
    /** The DOM representation of the deployment descriptor. */
    protected Document m_document;

    protected AssemblyDescriptor m_assemblyDescriptor;

    protected Vector m_sessionBeans = new Vector();

    protected Vector m_entityBeans = new Vector();

    protected Vector m_messageDrivenBeans = new Vector();

    /**
     * Maps ejb-name to the session, entity or message-driven descriptor built for it. A repeated
     * name overwrites the earlier entry here, while the per-kind Vectors keep both.
     */
    protected HashMap m_dds = new HashMap();

    private static Logger m_logger = LogChannelFactory.getChannel(
    "ejbContainer").getLogger();

    /**
     * Every failure, including a missing or unreadable jar and errors from the stream factory, is
     * wrapped in a new CannotCreateDescriptorException carrying the jar path and the cause text.
     * The stream and zip are closed in the finally block, and any error from closing is ignored.
     */
    public static EjbJarDeploymentDescriptor createDeploymentDescriptor(
	    File file) throws CannotCreateDescriptorException {
        ZipFile zip = null;
        InputStream stream = null;
        EjbJarDeploymentDescriptor descriptor = null;

        try {
            zip = new ZipFile(file);
            ZipEntry ze = zip.getEntry("META-INF/ejb-jar.xml");
            stream = zip.getInputStream(ze);

            descriptor = EjbJarDeploymentDescriptor
                    .createDeploymentDescriptor(stream);

        } catch (Exception e) {
            throw new CannotCreateDescriptorException(
                    "Error reading from jar " + file + " due to " + e);
        } finally {
            try {
                stream.close();
            } catch (Exception e2) {
            }
            try {
                zip.close();
            } catch (Exception e2) {
            }
        }
        return descriptor;
    }

    public static EjbJarDeploymentDescriptor createDeploymentDescriptor(
	    InputStream stream) throws CannotCreateDescriptorException {
        EjbJarDeploymentDescriptor descriptor = null;

        try {
            DocumentBuilder builder = null;
            builder = ServiceRepository.getDocumentBuilder();
            JarXMLErrorHandler errorHandler = new JarXMLErrorHandler();
            builder.setErrorHandler(errorHandler);
            Document document = builder.parse(stream);

            // Errors reported to the handler need not stop the parse, so the handler is checked
            // afterwards. This exception is itself caught below and rewrapped with the generic
            // reading message.
            if (errorHandler.encounteredError()) {
                throw new CannotCreateDescriptorException(
                        "Error parsing XML.");
            }
            descriptor = new EjbJarDeploymentDescriptor(document);

            return descriptor;
        } catch (Exception e) {
            throw new CannotCreateDescriptorException(
                    "Exception raised while reading ejb-jar.xml file: " + e);
        }
    }

    public EjbJarDeploymentDescriptor(Document document) {
        this.m_document = document;
        loadBeans();
    }

    /**
     * The assembly descriptor is built before the beans because each message-driven descriptor
     * takes it as a constructor argument; with no assembly-descriptor element it stays null.
     * Children of enterprise-beans are dispatched by element name, and names other than the three
     * kinds are skipped.
     */
    protected void loadBeans() {
	Element assemblyDescriptor = getAssemblyDescriptorNode();
	if (assemblyDescriptor != null) {
	    m_assemblyDescriptor = new AssemblyDescriptor(assemblyDescriptor);
	}
	Element enterprise = getEnterpriseBeans();
	Vector vBeans = DomUtils.getChildElements(enterprise);
	if (vBeans != null) {
	    Enumeration eBeans = vBeans.elements();
	    while (eBeans.hasMoreElements()) {
		Element bean = (Element) eBeans.nextElement();
		String type = bean.getNodeName();
		if (type.equals("session")) {
		    SessionDescriptor session = new SessionDescriptor(bean);
		    m_sessionBeans.addElement(session);
		    this.m_dds.put(session.getEjbName(), session);
		} else if (type.equals("entity")) {
		    EntityDescriptor entity = new EntityDescriptor(bean);
		    m_entityBeans.addElement(entity);
		    this.m_dds.put(entity.getEjbName(), entity);
		} else if (type.equals("message-driven")) {
		    MessageDrivenEjbDeploymentDescriptor descriptor = null;
		    try {
			descriptor = new MessageDrivenEjbDeploymentDescriptor(
			        bean, this.m_assemblyDescriptor);
			this.m_messageDrivenBeans.addElement(descriptor);
			this.m_dds.put(descriptor.getEjbName(), descriptor);
		    } catch (CannotCreateDescriptorException e) {
			m_logger.info("failedMdbDD", e.getMessage());
		    }
		}
	    }
	}
    }

    Element getEjbJar() {
	return this.m_document.getDocumentElement();
    }

    public String getDescription() {
	return DomUtils.getTextFromTagName(getEjbJar(), "description");
    }

    public String getDisplayName() {
	return DomUtils.getTextFromTagName(getEjbJar(), "display-name");
    }

    public String getSmallIcon() {
	return DomUtils.getTextFromTagName(getEjbJar(), "small-icon");
    }

    public String getLargeIcon() {
	return DomUtils.getTextFromTagName(getEjbJar(), "large-icon");
    }

    public String getEjbClientJar() {
	return DomUtils.getTextFromTagName(getEjbJar(), "ejb-client-jar");
    }

    Element getEnterpriseBeans() {
	return DomUtils.getFirstChildElementByTagName(getEjbJar(),
	        "enterprise-beans");
    }

    /**
     * Returns session descriptors followed by entity descriptors, each in document order.
     * Message-driven beans are not included, although getBeanDescriptor can return them.
     */
    public DeploymentDescriptor[] getBeanDescriptors() {
        ArrayList result = new ArrayList();

        Enumeration e = this.m_sessionBeans.elements();
        while (e.hasMoreElements()) {
            result.add(e.nextElement());
        }

        e = this.m_entityBeans.elements();
        while (e.hasMoreElements()) {
            result.add(e.nextElement());
        }

        return (DeploymentDescriptor[])result.toArray(new DeploymentDescriptor[result.size()]);
    }

    public boolean hasEntityBeans() {
	return this.m_entityBeans.size() > 0;
    }

    /**
     * Returns the live Vector itself, so changes made by a caller show up in this descriptor.
     */
    public Vector getEntityBeans() {
	return this.m_entityBeans;
    }

    /**
     * A linear scan that stops at the first entity whose ejb-name equals the argument. With
     * duplicate names this returns the first one in document order, whereas getBeanDescriptor
     * returns the last. Returns null when no entity matches.
     */
    public EntityDescriptor getEntityBean(String ejbname) {
	EntityDescriptor result = null;
	Enumeration eBeans = this.m_entityBeans.elements();

	while (eBeans.hasMoreElements() && result == null) {
	    EntityDescriptor entity = (EntityDescriptor) eBeans
		    .nextElement();
	    if (entity.getEjbName().equals(ejbname)) {
		result = entity;
	    }
	}
	return result;
    }

    public boolean hasMessageDrivenBeans() {
        return (this.m_messageDrivenBeans.size() > 0);
    }

    public Vector getMessageDrivenBeans() {
	return this.m_messageDrivenBeans;
    }

    public boolean hasSessionBeans() {
	return this.m_sessionBeans.size() > 0;
    }

    public Vector getSessionBeans() {
	return this.m_sessionBeans;
    }

    public SessionDescriptor getSessionBean(String ejbname) {
	SessionDescriptor result = null;
	Enumeration eBeans = this.m_sessionBeans.elements();

	while (eBeans.hasMoreElements() && result == null) {
	    SessionDescriptor session = (SessionDescriptor) eBeans
		    .nextElement();
	    if (session.getEjbName().equals(ejbname)) {
		result = session;
	    }
	}
	return result;
    }

    Element getAssemblyDescriptorNode() {
	return DomUtils.getFirstChildElementByTagName(getEjbJar(),
	        "assembly-descriptor");
    }

    public boolean hasAssemblyDescriptor() {
	return (m_assemblyDescriptor != null);
    }

    public AssemblyDescriptor getAssemblyDescriptor() {
	return m_assemblyDescriptor;
    }

    /**
     * Looks up the name map filled by loadBeans, so it covers all three bean kinds. Returns null
     * for an unknown name.
     */
    public DeploymentDescriptorCommon getBeanDescriptor(String ejbName) {
        return (DeploymentDescriptorCommon) this.m_dds.get(ejbName);
    }
}
