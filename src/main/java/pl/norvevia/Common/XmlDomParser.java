/*
 * Parses an XML string into a DOM Document that is kept for later reads through getXmlDoc; the
 * constructor ignores its path argument.
 */
package pl.norvevia.Common;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlDomParser {
    private Document XmlDoc = null;
    
    public XmlDomParser(String aPath) { 
        XmlDoc = null;
    }
    
    /**
     * Returns false on any parse error and leaves XmlDoc at its previous value.
     */
    public boolean ReadFromString(String aXml)
    {
    	boolean result = false;
    	
        try 
        {         
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        // Do not resolve external entities; parsers lacking these features are left as they are
	        try {
	        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (Exception ignored) {
	        }
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        InputSource source = new InputSource();
	        source.setCharacterStream(new StringReader(aXml));
	        
	        XmlDoc = db.parse(source); 
	
	    	result = true;
        }
    	catch (Exception ex)
    	{
    		result = false;
    	}
    	
    	return result;
    }    

	public Document getXmlDoc() {
		return XmlDoc;
	}

	/**
	 * Replaces the held document directly, without parsing.
	 */
	public void setXmlDoc(Document xmlDoc) {
		XmlDoc = xmlDoc;
	}
        
}
