/*
 * Turns an engine output document into bean objects. Every element named by the root element,
 * anywhere under the document element, becomes one object. The first is read into the supplied
 * bean, when there is one, and the rest into new instances of the output class. setBean also sets
 * the output class, so a setOutputClass call made before it is overwritten.
 */
package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLOutputHandler implements IXMLOutputHandler
{
	protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
	
	private IVXMLFormat m_bean;
	private Class m_outputClass;
	private String m_rootElement;

	public void setBean(IVXMLFormat bean) 
	{
		m_bean = bean;
		setOutputClass(m_bean.getClass());
	}

	public void setOutputClass(Class outClass) 
	{
		m_outputClass = outClass;
	}

	public Class getOutputClass() 
	{
		return m_outputClass;
	}

	public void setRootElement(String elementName) 
	{
		m_rootElement = elementName;
	}

	public String getRootElement() 
	{
		return m_rootElement;
	}

	public Collection handleDocument(Document aDoc) 
	throws PersistenceException
	{
		return handleDocument(aDoc,new ArrayList());
	}

	/**
	 * Returns null for a null document or an unset output class. Matches are taken in document
	 * order. With a bean set, three matches give the bean followed by two new instances. A node
	 * whose instance cannot be created is skipped and does not stop the loop.
	 */
	public Collection handleDocument(Document aDoc, Collection inCollection) 
	throws PersistenceException
	{
		if (aDoc == null)
			return null;
		if (m_outputClass == null)
			return null;
		
		Element docEle = aDoc.getDocumentElement();
		if (docEle != null) 
		{
			NodeList children = docEle.getElementsByTagName(m_rootElement); 
			int len = children.getLength();
			for (int i=0;i < len;i++) 
			{
				Node nextNode = children.item(i);
				if (nextNode.getNodeName().equals(m_rootElement)) 
				{
					try 
					{
						if (i == 0 && m_bean != null) 
						{
							m_bean.fromNode(nextNode);
							inCollection.add(m_bean);
						}
						else 
						{
							// Requires a public no-argument constructor.
							IVXMLFormat xmlObj = (IVXMLFormat)m_outputClass.newInstance();
							xmlObj.fromNode(nextNode);
							inCollection.add(xmlObj);
						}
					}
					catch(IllegalAccessException ia) {
						ia.printStackTrace();
					}
					catch(InstantiationException ie) {
					    m_logger.warn("failedObjectParse", new Integer(i),ie.getMessage());
					}
				}
				else
					m_logger.warn("elementNotHandled",new Integer(i));
			}
			return inCollection;
		}
		return inCollection;
	}
}
