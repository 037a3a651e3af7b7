/*
 * Parses one container-transaction element into its description, its trans-attribute text and a
 * TransactionMethod for each method child. The element constructor runs loadContainerTransaction,
 * which reads the attribute before building the methods, because each TransactionMethod is handed
 * getTransactionAttribute(). The is... predicates each compare that stored text against one
 * attribute name through checkTransactionAttribute.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * This class represents the transactions associated with the various methods in an Ejb bean. C;ass
 * stores the transactional attribute (Tx_Required, etc.) and the list of methods
 */
public class ContainerTransaction implements IDDConstants, Serializable
{
    Vector  m_methods              = new Vector();
    String  m_description;
    String  m_transactionAttribute;

    /**
     * The no-argument form leaves description and attribute null, so every is... predicate returns
     * false.
     */
    ContainerTransaction()
    {
    }

    ContainerTransaction( Element transaction )
    {
        loadContainerTransaction( transaction );
    }

    /**
     * m_transactionAttribute must be set before the method loop; run the loop first and every
     * TransactionMethod would receive a null attribute.
     */
    protected void loadContainerTransaction( Element transaction )
    {
        //load the description
        m_description = DomUtils.getTextFromTagName( transaction, "description" );
        //load the transactional attribute
        m_transactionAttribute = DomUtils.getTextFromTagName( transaction, "trans-attribute" );

        //retrieve each of the methods associated by this transaction attribute
        Enumeration eMethods = DomUtils.getChildrenWithTagName( transaction, "method" );
        // A null enumeration leaves m_methods empty instead of throwing.
        if (eMethods != null)
        {
            while ( eMethods.hasMoreElements() )
            {
                // construct the Transaction Method from the xml metadata
                TransactionMethod method = new TransactionMethod( (Element) eMethods.nextElement(),
                                                                  getTransactionAttribute() );
                m_methods.addElement( method );
            }
        }
    }

    public String getDescription()
    {
        return m_description;
    }

    /**
     * Returns the live Vector, so a caller's changes alter this object's method list.
     */
    public Vector getMethods()
    {
        return m_methods;
    }

    public String getTransactionAttribute()
    {
        return m_transactionAttribute;
    }

    public boolean isNotSupported()
    {
        return checkTransactionAttribute( "NotSupported" );
    }

    public boolean isSupported()
    {
        return checkTransactionAttribute( "Supports" );
    }

    public boolean isRequired()
    {
        return checkTransactionAttribute( "Required" );
    }

    public boolean isRequiresNew()
    {
        return checkTransactionAttribute( "RequiresNew" );
    }

    public boolean isMandatory()
    {
        return checkTransactionAttribute( "Mandatory" );
    }

    public boolean isNever()
    {
        return checkTransactionAttribute( "Never" );
    }

    /**
     * The match is exact and case-sensitive: "required" or " Required" matches nothing, and a null
     * attribute gives false instead of a NullPointerException.
     */
    protected boolean checkTransactionAttribute( String attribute )
    {
        boolean result = false;
        String type = getTransactionAttribute();
        if ( type != null )
        {
            result = type.equals( attribute );
        }
        return result;
    }
}
