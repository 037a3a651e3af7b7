package com.hp.mwlabs.j2ee.containers.ejb.mdb;

/**
 * Class implemented to use as a key for Message Driven Bean pools
 */
public class BeanPoolKey {
	private String m_applicationName = "";
	private String m_className = "";
	private int	m_hashCode = 0;

	/**
	 * Construct a new key instance of the object.
     *
	 * @param applicationName the name of the application using the MDBean
	 * @param className the name of the bean class
	 */
	public BeanPoolKey(String applicationName, String className)
	{
		// A null application name is stored as "", so getApplicationName never returns null and
		// callers can compare it directly.
		m_applicationName = (applicationName == null) ? "" : applicationName;
		m_className = className;
		StringBuffer buf = new StringBuffer();
		// The hash is computed once from the two names joined, e.g. ("app", "Bean") hashes
		// "appBean". ("ap", "pBean") gets the same hash, but equals still tells them apart.
		m_hashCode = buf.append(m_applicationName)
                        .append(m_className).toString().hashCode();
	}

	/**
	 * Get the name of the application where the Message Driven Bean will be deployed
	 *
	 * @return applicationName
	 */
	public String getApplicationName()
	{
		return m_applicationName;
	}

	/**
	 * Get the name of the Message Driven Bean class
	 *
	 * @return m_className
	 */
	public String getClassName()
	{
		return m_className;
	}

	/**
	 * Get the hashcode value for this key. Override Object hashCode().
	 *
	 * @return the hashcode value for this key
	 */
	public int hashCode()
	{
		// The fields never change after construction, so this precomputed value stays consistent
		// with equals.
		return m_hashCode;
	}

	/**
	 * Compare this key with another to determine if they match. Override Object equals().
	 *
	 * @param obj the object to compare to
	 * @return boolean
	 */
	public boolean equals(Object obj)
	{
		if ((obj == null) || !(obj instanceof BeanPoolKey))
			return false;

		BeanPoolKey poolObj = (BeanPoolKey)obj;
		return m_applicationName.equals(poolObj.getApplicationName()) && 
			   m_className.equals(poolObj.getClassName());
	}

	/**
	 * Get a string representation of this key. Override Object toString().
	 *
	 * @return the string representation of this key
	 */
	public String toString()
	{
		return new StringBuffer().append("BeanPoolKey[ application name=")
 	                             .append(m_applicationName).append(", class name=")
                                 .append(m_className).append("]").toString();
	}

}
