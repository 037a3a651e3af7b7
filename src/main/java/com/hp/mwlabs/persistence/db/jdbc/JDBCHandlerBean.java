package com.hp.mwlabs.persistence.db.jdbc;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.persistence.db.XmlException;

import java.io.IOException;
import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Input XML comes from exactly one of a string, a Document or a file name. Changing the input
 * clears the cached outputs. Output getters call execute() lazily when neither a text nor a
 * document output is present.
 */
public abstract class JDBCHandlerBean 
						extends DefaultJDBCAccess
						implements Serializable {

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // D A T A
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    
    // For passing xml in a document string
    String m_docString;
    
    // For passing xml in a named file
    protected String  m_xmlFileName = null;
    
    // For passing the type of doc in the docString
    protected String  m_docType      = null;                    

    // For passing the action for the doc
    protected String  m_docAction      = null;                    
    
    // For passing xml object model to be processed by a handler!
    protected Document  m_doc        = null;
    
    // Output properties
    protected String    m_output    = null;
    protected Document  m_outDoc   = null;

    // XSL properties
    protected String    m_xslOutput = null;
    
    protected Document  m_xslDoc        = null;
    
    // For passing Xsl in a document string
    protected String    m_xsl        = null;
    //file path and name for XSL doc
    protected String    m_xslFileName  = null;

    // Status property 
    protected boolean   m_status       = false;
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // M E T H O D S
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    
    public void setDocString(String docString) {
        // Outputs are cleared first, so a result computed for the old input never survives a
        // change of input.
        clearOutputs();
        m_docString = docString;
        // The string, Document and file-name inputs are mutually exclusive, so setting one nulls
        // the other two.
        m_xmlFileName = null;
        m_doc = null;
    }
    public String getDocString() throws IOException {
    	if(m_docString == null)
    		m_docString = getOwnerDocumentText(m_doc);
        return m_docString;
    }
	/**
	 * Changing the type or action also clears outputs, but it keeps the current input document.
	 */
	public void setDocType(String docType) {
		clearOutputs();
		m_docType = docType;
	}
	public String getDocType() {
		return m_docType;
	}
	public void setDocAction(String docAction) {
		clearOutputs();
		m_docAction = docAction;
	}
	public String getDocAction() {
		return m_docAction;
	}
///////////////////////////////////////////////////////////////////////////////////////////////////
    public void setDoc(Document doc) {
        clearOutputs();
        m_doc = doc;
        m_docString = null;
        m_xmlFileName = null;
    }
    public Document getDoc() {
        // Parsed from the string on first use and cached. Parse errors are swallowed, and null is
        // returned.
        if (m_doc == null && m_docString != null) {
            try {
                m_doc = DomUtils.parseString(m_docString);
            }
            catch (Exception e) {   }
        }       
        return m_doc;
    }
///////////////////////////////////////////////////////////////////////////////////////////////////
    public void setXmlFileName(String xmlFileName) {
        clearOutputs();
        m_doc = null;
        m_docString = null;
        m_xmlFileName = xmlFileName;
    }
    public String getXmlFileName() {
        return m_xmlFileName;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////
    public void setXsl(String xsl) {
        // The XSL setters clear only the XSL output; the plain output and status stay, because
        // they do not depend on the stylesheet.
        m_xslOutput = null;
        m_xsl = xsl;
        m_xslDoc = null;
        m_xslFileName = null;
    }
    public String getXsl() throws IOException {
    	if (m_xsl == null) {
    		m_xsl = getOwnerDocumentText(m_xslDoc);
    	}
        return m_xsl;
    }

    /**
     * Sets the XSL file name, clearing the other XSL sources.
     */
    public void setXslFileName(String fileName) {
        m_xslOutput = null;
        m_xslFileName = fileName;
    	m_xslDoc = null;
    	m_xsl = null;
 
    }

    /**
     * Gets the XSL file name.
     */
    public String getXslFileName() {
        return m_xslFileName;
    }

    /**
     * Sets the XSL document, clearing the other XSL sources.
     */
    public void setXslDoc(org.w3c.dom.Document xslDoc) {
        m_xslOutput = null;
        m_xslDoc = xslDoc;
    	m_xsl = null;
    	m_xslFileName = null;
    }

    /**
     * Gets the XSL document, parsing it from the XSL string if needed.
     */
    public org.w3c.dom.Document getXslDoc() {
    	// Parsed lazily and cached in the same way as getDoc; a parse failure leaves null.
    	if (m_xslDoc == null && m_xsl != null) {
    		try {
            	m_xslDoc = DomUtils.parseString(m_xsl);
    		}
    		catch (Exception e) {}
    	}
        return m_xslDoc;
    }

    /**
     * Get Clear Outputs...
     */
    public boolean getClearOutputs () {
        // Getter form of clearOutputs, so property-style callers can trigger the reset. It always
        // returns true.
        return clearOutputs();
    }

    /**
     * Clear outputs...
     */
    public boolean clearOutputs () {
        m_output = null;
        m_xslOutput = null;
        m_outDoc = null;
        m_status = false;
        return true;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // A B S T R A C T   M E T H O D S
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Get Execute Property
     */
    public boolean getExecute () {
        boolean stat = false;

        try {
            // The checked XmlException is rethrown unchecked with its message only, so
            // property-style getters can call execute.
            stat = execute();
            return stat;
        }
        catch (XmlException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Executes whatever SHP task is needed...
     */
    public abstract boolean execute () throws XmlException;


    /**
     * To have xsl or not to have xsl, that is the question.
     */
    protected boolean anyXsl () {

        // The document is checked first, then a non-empty string, then a non-empty file name;
        // empty strings count as no XSL.
        if (m_xslDoc != null) {
            return true;
        }

        if (m_xsl != null && m_xsl.length() > 0) {
            return true;
        }

        if (m_xslFileName != null && m_xslFileName.length() > 0) {
            return true;
        }

        return false;
    }


    /////////////////////////////////
    // O U T P U T    M E T H O D S
    /////////////////////////////////

    /**
     * Gets the output, with XSL if any is set.
     */
    public String getOutput () {
        // if needed execute
        boolean needExec = false;
        
        // No output
        if (m_output == null) {
            needExec = true;
        }

        // No output and outDoc is present, instantiate from outDoc
        if (m_outDoc != null) {
            // An existing output document suppresses execution even when the text output is null.
            // execute runs only when both outputs are absent.
            needExec = false;
        }

        if (needExec) {
            getExecute();
        }

        // With any XSL source configured, the styled output is returned instead of the plain one.
        if (anyXsl()) {
            return getXslOutput();
        }
        else { 
            return getNonXslOutput();
        }
    }

    /**
     * Gets the output with Xsl
     */
    public String getXslOutput () {
        // The cached value stays valid until clearOutputs or any XSL setter resets it.
        if (m_xslOutput != null) {
            return (m_xslOutput);
        }

        if (!anyXsl()) {
            return null;
        }

        // if needed execute
        boolean needExec = false;

        // No output
        if (m_output == null) {
            needExec = true;
        }

        // No output and outDoc is present, instantiate from outDoc
        if (m_outDoc != null) {
            needExec = false;
        }

        if (needExec) {
            getExecute();
        }

        // A string or file stylesheet needs the text output, whereas a DOM stylesheet needs the
        // output document.
        if (m_xsl != null) {
            // instantiate from input string
            if (m_output == null) {
                getNonXslOutput();
                if (m_output == null) {
                    return null;
                }
            }
        }
        else if (m_xslFileName != null) {
            // instantiate from named file
            if (m_output == null) {
                getNonXslOutput();
                if (m_output == null) {
                    return null;
                }
            }
        }
        else {
            // instantiate from DOM object
            if (m_outDoc == null) {
                getOutputDoc();
                if (m_outDoc == null) {
                    return null;
                }
            }
        }

        return m_xslOutput;
    }

    /**
     * Gets the output WITHOUT Xsl
     */
    public String getNonXslOutput () {
        // if needed execute
        boolean needExec = false;

        // No output
        if (m_output == null) {
            needExec = true;
        }

        // No output and outDoc is present, instantiate from outDoc
        if (m_outDoc != null) {
            needExec = false;
        }

        if (needExec) {
            getExecute();
        }


        // When only a document output exists, its text is derived and cached. Errors are
        // swallowed, leaving null.
        if (m_output == null) {
            if (m_outDoc == null) {
                return null;
            }

            // instantiate from outDoc
            try {
                m_output = getOwnerDocumentText(m_outDoc);
            }
            catch (Exception e) {}
        }
        return m_output;
    }


    /**
     * Parses the non-XSL output into a document.
     */
    public Document getOutputDoc() {
        // Re-parses the text output on every call and replaces m_outDoc. If parsing fails, the
        // previous m_outDoc is returned unchanged.
        String xml = getNonXslOutput();

        try {
            m_outDoc = DomUtils.parseString(xml);
        }
        catch (Exception e) {}

        return m_outDoc;
    }

    /**
     * Returns the output.
     */
    public String toString() {
    	// Calling toString can run execute, so logging this object may trigger the handler.
    	return getOutput();
    }

    /**
     * Gets the output, applying a stylesheet when one is available.
     */
    public String getDynamicContent() {
        // Output that does not parse as XML is returned as plain output.
        Document doc = getOutputDoc();
        if (doc == null) {
            // can not perform dynamic content without parsable XML
            return getOutput();
        }

        Document sheetDoc = null;        // XXX Needs implementation.
        if (sheetDoc == null) {
            // can not perform dynamic content without a stylesheet
            return getOutput();
        }

        setXslDoc(sheetDoc);

        return getOutput();
    }
    /**
     * Writes the ownerDocument of any given DOM 'Node' through DomUtils.
     * 
     * @param node The node to write out.
     * @return the written document text, or null
     */
    private String getOwnerDocumentText(Node node) throws IOException {
    	String ret = null;
    	if (node != null) {
    		Document doc;
    		// The instanceof check is needed because DOM getOwnerDocument returns null for a
    		// Document node.
    		if (node instanceof Document)
    			doc = (Document)node;
    		else
    			doc = node.getOwnerDocument();
    			
    		if (doc != null)
    			ret = DomUtils.writeDocument(doc);
    	
    	}
        return ret;
    }

}
