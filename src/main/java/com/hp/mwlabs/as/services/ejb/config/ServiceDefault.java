package com.hp.mwlabs.as.services.ejb.config;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.SchemaTypeUtil;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 *      ServiceDefault gives access to our specified configuration parameters
 *      in containers.
 * </p>
 *	
 */

public class ServiceDefault implements Cloneable
{
	/**
	 * constants to look for
	 */
	public static final int USE_CORBA_TRANSPORT = 0;
	/**
	 * getTransportType returns one of these two values. Only the transport setup below assigns it.
	 */
	public static final int USE_LOCAL_TRANSPORT = 1;

	/**
	 * transport type to use
	 */
	private int m_transportType = USE_CORBA_TRANSPORT; 

	/**
	 * if true parameters are marshalled; if false,
	 * then beans executing in the same JVM can have references passed
	 * to them as direct references to the caller's objects
	 */
	private boolean m_marshalParameters = false;
	
	/**
	 * LBB support
	 */
	private boolean m_supportLbb = false;

	/**
	 * ORB product to use in the server
	 */
	private String m_orbName = "Orbix2000"; 

	/**
	 * ORB product version to use in the server
	 */
	private String m_orbVersion = "1.2";

	/**
	 * Have we been asked for security restrictions in the VM
	 */
	private boolean m_vmSecurityEnabled = false;
	
	/**
	 * Have we been asked for container-specific security?
	 */
	private boolean m_containerSecurityEnabled = false;

	/**
	 * If container-specific security is enabled, what role name should 
	 * be used for "Allow all"?
	 */
	private String m_defaultUserRoleName = "guest";
   
	/**
	 * Register ourselves with an external name service or not?  
	 */
	private boolean m_registerWithExternalNameService = false;

	/**
	 * do we support hot re-deployment?
	 */
	private boolean m_hotReDeploymentEnabled = true;



	//
	// ---------------------------- some statics to support logging 
	//
	private static final String CLASS = loadClass("com.hp.mwlabs.as.services.ejb.config.ServiceDefault").getName();

	/**
	 * It is esential that this is set here otherwise there will be not logging at all
	 */
	protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

	/**
	 * Initialise from the document
	 */
	public synchronized void init(final Document doc, EjbConfiguration config)
	{
		// doc must not be null; both steps dereference it without a check. Neither step reads
		// fields set by the other, so their order does not change the result.
		setupSecurityConfiguration(doc);
		setupTransportConfiguration(doc);
	}

	/*
	 * Routine that attempts to process all of the defined security mechanisms
	 */
	private void setupSecurityConfiguration(final Document doc)
	{
		setupVMSecurityConfiguration(doc);
		setupContainerSecurityConfiguration(doc);
	}// end of setupSecurityConfiguration()

	/*
	 * Value for a flag indicating whether the runtime manager should
	 * set security restrictions in the finalise method 
	 */
	private void setupVMSecurityConfiguration(final Document doc)
	{
		//as usual this is pretty ugly
		Element serviceDefElement = null; 
		NodeList nl = doc.getElementsByTagName("vm-security-restrictions");

		serviceDefElement = (Element)nl.item(0);

		if (serviceDefElement != null)
		{			
			// use the shared utility to simplify this 
			m_vmSecurityEnabled = SchemaTypeUtil.booleanValue(serviceDefElement.getAttribute("enabled"),
															  m_vmSecurityEnabled,
															  m_logger,
															  CLASS,
															  "missingVMSecurityEnabled");
		}
		else
		{
			// log a warning message 
			m_logger.warn("missingConfigValue",
						  "vm-security-restrictions",
						  String.valueOf(m_vmSecurityEnabled));
		}
		
	}// end of setupVMSecurityConfiguration()

	/**
	 * Values for the container level security set up
	 */
	private void setupContainerSecurityConfiguration(final Document doc)
	{
		// values are acquired and set
		Element serviceDefElement = null; 
	    // Only the first container-security element anywhere in the document is read.
	    NodeList nl = doc.getElementsByTagName("container-security");
		serviceDefElement = (Element)nl.item(0);

		if (serviceDefElement != null)
		{
			// now get the values

			// "enable" attribute for the container-level auth - don't change val if unset
			m_containerSecurityEnabled = SchemaTypeUtil.booleanValue(serviceDefElement.getAttribute("enabled"),
																	 m_containerSecurityEnabled,
																	 m_logger,
																	 CLASS,
																	 "missingSecurityEnabled");

			// "Allow all" role if not set don't change val
			if (serviceDefElement.getAttribute("default-user-role-name").equalsIgnoreCase(""))
			{
			}
			else
			{
				// Only a non-empty role name replaces the default "guest". An absent attribute
				// reads as an empty string and keeps it.
				m_defaultUserRoleName = serviceDefElement.getAttribute("default-user-role-name");
			}
		}
		else
		{
			// the container-security has been missed - log message
			m_logger.warn("missingSecurityConfig",
						  "container-security",
						  String.valueOf(m_containerSecurityEnabled),
						  m_defaultUserRoleName); 
		}
	}// end of setupContainerSecurityConfiguration()

	/*
	 * Helper routine to set up config elements used in the run and hence in 
	 * setting up the container runtime
	 */
	private void setupTransportConfiguration(final Document doc)
	{
		//now this is pretty ugly
		Element transportElement = null;

		// set up the hot re-deployment 
	    NodeList nl = doc.getElementsByTagName("hot-redeployment");

		// Hot re-deployment is read regardless of which transport is chosen, and it falls back to
		// the field default true.
		transportElement = (Element)nl.item(0);
		if (transportElement != null)
		{
			// use the shared utility to simplify this 
			m_hotReDeploymentEnabled = SchemaTypeUtil.booleanValue(transportElement.getAttribute("enabled"),
																   m_hotReDeploymentEnabled,
																   m_logger,
																   CLASS,
																   "missingSecurityEnabled");
			
		}
		else
		{
			// missing hot re-deployment element
			m_logger.warn("missingConfigValue",
						  "hot-redeployment",
						  String.valueOf(m_hotReDeploymentEnabled));
		}
	
		// A local element anywhere in the document takes precedence. When one is present, any
		// corba section is ignored entirely and the transport is local.
		transportElement = getElementForLocalTransport(doc);

		// local transport has been specified 
		if (transportElement != null)
		{
			processLocalTransportNode(transportElement);
		}
		else
		{
			// do the corba 
			processCORBATransportNode(doc);
		}
	}// end of setupTransportConfiguration()

	/**
	 * set up the CORBA transport  
	 **/
	private void processCORBATransportNode(final Document doc)
	{

		// go looking for corba elements as that is what we should be doing
		NodeList nl = null; 
		Element transportElement = null;

		// This is set explicitly so the transport type is CORBA even when no corba element exists.
		m_transportType = USE_CORBA_TRANSPORT;

		nl = doc.getElementsByTagName("corba");
    
		transportElement = (Element) nl.item(0);

		if (transportElement != null)
		{
			// support-lbb and register-external-names are read only when a corba element exists.
			// Each falls back to its current field value.
			m_supportLbb = SchemaTypeUtil.booleanValue(transportElement.getAttribute("support-lbb"),
													   m_supportLbb,
													   m_logger,
													   CLASS,
													   "missingSupportLBB");
			
			m_registerWithExternalNameService = SchemaTypeUtil.booleanValue(transportElement.getAttribute("register-external-names"),
																			m_registerWithExternalNameService,
																			m_logger,
																			CLASS,
																			"missingRegisterExternalNames");
			
			// The third-party lookup runs over the whole document, not inside the corba element,
			// so the first third-party element anywhere is taken. It is reached only when a corba
			// element exists.
			nl = doc.getElementsByTagName("third-party");
			if (nl.getLength() > 0)
			{
				transportElement = (Element) nl.item(0);
				if ( transportElement != null)
				{
					// The version is copied as-is once product is non-empty, so a product without
					// a version sets m_orbVersion to an empty string. An empty product keeps both
					// defaults.
					if (!transportElement.getAttribute("product").equalsIgnoreCase("") )
					{
						m_orbName = transportElement.getAttribute("product");
						m_orbVersion = transportElement.getAttribute("version");
					}
				}			
			}
			else
			{
				// there is a default for this,  so this will just be a warning  
				m_logger.warn("missingConfigValue",
							  "third-party ORB ");
			}
		}
		else
		{
			// there is no transport element in the configuration file - we use the defaults
			m_logger.warn("missingCorbaConfig");
		}
    
	}// end of processCORBATransportNode()

	/**
	 * set the local transport options
	 */
	private void processLocalTransportNode(final Element node)
	{
		// just set the transport and carry on
		m_transportType = USE_LOCAL_TRANSPORT;
		// marshal-parameters is read only on the local path. Under CORBA, m_marshalParameters
		// keeps its current value, which is false by default.
		m_marshalParameters = SchemaTypeUtil.booleanValue(node.getAttribute("marshal-parameters"),
														  m_marshalParameters,
														  m_logger,
														  CLASS,
														  "missingMarshalParameters"); 
		
	}// end of processLocalTransportNode

	/**
	 * Check for "local" Element
	 *
	 * @return the Element if present, or null if not
	 **/
	private Element getElementForLocalTransport(final Document node)
	{
		NodeList nl = node.getElementsByTagName("local");
        // item(0) returns null for an empty list, and the caller takes null as the signal to use
        // CORBA.
        Element transportElement = (Element) nl.item(0);
        return transportElement;
	}// end of getElementForLocalTransport

	//-------------------------- accessor -------------
	public boolean isVmSecurityEnabled()
	{
		return m_vmSecurityEnabled;
	}// end of isVmSecurityEnabled()
	
	public boolean isContainerSecurityEnabled()
	{
		return m_containerSecurityEnabled;
	}// end of isContainerSecurityEnabled()

	public String getDefaultUserRoleName()
	{
		return m_defaultUserRoleName;
	}// end of getDefaultUserRoleName
	
	public int getTransportType()
	{
		return m_transportType;
	}// end of getTransportType()

	public boolean marshalParameters()
	{
		return m_marshalParameters;
	}// end of marshalParameters()

	public String getOrbName()
	{
		return m_orbName;
	}// end of getOrbName()

	public String getOrbVersion()
	{
		return m_orbVersion;
	}// end of getOrbVersion()

	public boolean getSupportLbb()
	{
		return m_supportLbb;
	}// end of getSupportLbb()

	public boolean supportsHotReDeployment()
	{
		return m_hotReDeploymentEnabled;
	}

	public boolean isRegisterWithExternalNameService()
	{

		return m_registerWithExternalNameService;
	}// end of isRegisterWithExternalNameService
	
	public Object clone()
	{
		try
		{
			// All fields are primitives or immutable Strings, so the shallow copy is independent
			// of the original. The catch exists only for the checked exception.
			return super.clone();
		}
		catch (CloneNotSupportedException cnse)
		{
			m_logger.error("cloneError");
			return null;
		}
	}// end of clone()

	// -------- class loader if class is missing
		
	static Class loadClass(final String className)
	{
		// A missing class becomes an Error, so the static CLASS initialiser fails instead of
		// continuing.
		try
		{
			// load up the class
			return (Class.forName(className));
		}
		catch (ClassNotFoundException ex)
		{
			// pass this up to the stack so we stop
			throw new NoClassDefFoundError(ex.getMessage());
		}	
	}

	
}// end of ServiceDefaultClass
