/*
 * Reads the proprietary hp-ejb-jar.xml from a jar and builds one ProprietaryEJBDescriptor for each
 * bean that also appears in the already parsed standard descriptor. The file factory opens the zip
 * and hands the entry to the stream factory, which parses it and runs the private constructor.
 * That constructor walks every enterprise-bean element and stores the results by ejb-name.
 * Defaults from the configuration repository are passed through to each per-bean descriptor.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfigurationRepository;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HpmwDeploymentDescriptor {
    private static final String DD_ENTRY_NAME = "META-INF/hp-ejb-jar.xml";

    public static final String CLASS = HpmwDeploymentDescriptor.class.getName();

    private Logger m_logger = LogChannelFactory.getChannel("ejbContainer")
            .getLogger();

    /** Proprietary bean descriptors keyed by ejb name. */
    private HashMap m_descriptors = new HashMap();

    private EjbConfigurationRepository m_defaults;

    private EjbJarDeploymentDescriptor m_standardDescriptor;

    /**
     * One shared instance with an empty map and a null standard descriptor and defaults. It is
     * returned for every jar without the proprietary entry, so getBeanDescriptor on it yields null
     * for any name.
     */
    private static final HpmwDeploymentDescriptor NO_DESCRIPTOR = new HpmwDeploymentDescriptor();

    /**
     * A missing entry is not an error and returns NO_DESCRIPTOR. Any exception, including one from
     * the stream factory, is rewrapped with the jar path and cause, and the stream and zip are
     * closed with close errors ignored.
     */
    public static HpmwDeploymentDescriptor createDeploymentDescriptor(File file,
            EjbJarDeploymentDescriptor standardDescriptor,
            EjbConfigurationRepository defaultValues)
            throws CannotCreateDescriptorException {
        ZipFile zip = null;
        InputStream stream = null;
        HpmwDeploymentDescriptor descriptor = null;

        try {
            zip = new ZipFile(file);
            ZipEntry ze = zip.getEntry(DD_ENTRY_NAME);
            if (ze == null) {
                return NO_DESCRIPTOR;
            } else {
                stream = zip.getInputStream(ze);

                descriptor = HpmwDeploymentDescriptor
                        .createDeploymentDescriptor(stream, standardDescriptor,
                                defaultValues);
            }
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

    public static HpmwDeploymentDescriptor createDeploymentDescriptor(
            InputStream stream,
            EjbJarDeploymentDescriptor standardDescriptor,
            EjbConfigurationRepository defaultValues)
            throws CannotCreateDescriptorException {
        HpmwDeploymentDescriptor descriptor = null;

        try {
            DocumentBuilder builder = null;
            builder = ServiceRepository.getDocumentBuilder();
            JarXMLErrorHandler errorHandler = new JarXMLErrorHandler();
            builder.setErrorHandler(errorHandler);
            Document document = builder.parse(stream);

            // Recoverable errors reported to the handler can still leave a parsed document, so
            // this check rejects it. The exception is caught below and rewrapped with the
            // resource-formatted cantCreateDescriptor message.
            if (errorHandler.encounteredError()) {
                throw new CannotCreateDescriptorException(
                        "Error parsing XML.");
            }
            descriptor = new HpmwDeploymentDescriptor(document,
                    standardDescriptor, defaultValues);

            return descriptor;
        } catch (Exception e) {
            throw new CannotCreateDescriptorException(ResourceManager
                    .formatString(CLASS, "cantCreateDescriptor", e));
        }
    }

    private HpmwDeploymentDescriptor() {
    }

    private HpmwDeploymentDescriptor(Document document,
            EjbJarDeploymentDescriptor standardDescriptor,
            EjbConfigurationRepository defaultValues) {
        this.m_defaults = defaultValues;
        this.m_standardDescriptor = standardDescriptor;

        // getElementsByTagName returns matches anywhere in the tree in document order, so a later
        // element with the same ejb-name replaces the earlier one in the map.
        NodeList nodeList = document.getElementsByTagName("enterprise-bean");
        int length = nodeList.getLength();

        for (int i = 0; i < length; i++) {
            extractEjbDescription((Element) nodeList.item(i));
        }
    }

    public final ProprietaryEJBDescriptor getBeanDescriptor(String ejbName) {
        return (ProprietaryEJBDescriptor) this.m_descriptors.get(ejbName);
    }

    /**
     * The name comes from an ejb-name attribute, not a child element. Beans unknown to the
     * standard descriptor are dropped silently, because each proprietary descriptor is built from
     * its matching standard one.
     */
    private void extractEjbDescription(Element enterpriseBeanNode) {
        String ejbName = DomUtils.getAttributeValue(enterpriseBeanNode,
                "ejb-name");

        if (this.m_standardDescriptor.getBeanDescriptor(ejbName) == null) {
            return;
        }

        ProprietaryEJBDescriptor pd = ProprietaryEJBDescriptor.newDescriptor(
                this.m_standardDescriptor.getBeanDescriptor(ejbName),
                enterpriseBeanNode, this.m_defaults);

        this.m_descriptors.put(ejbName, pd);
    }// end extractEjbDescription
}
