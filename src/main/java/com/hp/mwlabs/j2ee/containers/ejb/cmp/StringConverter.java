/*
 * Converts between Java values and text for CMP XML storage. The getXMLQuotedString overloads
 * render a primitive, string, buffer, date or any object as a string and pass it through DomUtils
 * XML escaping. The get...FromString methods parse text back into values and return a default
 * instead of throwing when parsing fails. Date output depends on one shared formatter built when
 * the class loads, and getDateFromString accepts either the JDBC timestamp form or a plain JDBC
 * date.
 */
package com.hp.mwlabs.j2ee.containers.ejb.cmp;

import com.hp.mw.common.xml.DomUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringConverter
{

    /**
     * Built once from the HP_EJB_DATEFORMAT system property in the static block below, and left
     * null when the property is unset, which makes date output fall back to Timestamp.toString. It
     * is shared by all threads, so the Date overload uses it only inside a synchronized block.
     */
    public static SimpleDateFormat m_dateFormatter;

    static {
        m_dateFormatter = null;
        String df = System.getProperty("HP_EJB_DATEFORMAT");

        if (df != null)
            m_dateFormatter = new SimpleDateFormat(df);
    }    
    
    public StringConverter(){}
    
    public static String getXMLQuotedString( int obj )
    {
        String ret = String.valueOf(obj);
        return DomUtils.escapeXMLCharacters( ret );
    }
    public static String getXMLQuotedString( byte obj )
    {
        String ret = String.valueOf(obj);
        return DomUtils.escapeXMLCharacters( ret );
    }

    public static String getXMLQuotedString( long obj )
    {
        String ret = String.valueOf(obj);
        return DomUtils.escapeXMLCharacters( ret );
    }

    public static String getXMLQuotedString( float obj )
    {
        String ret = String.valueOf(obj);
        return DomUtils.escapeXMLCharacters( ret );
    }

    public static String getXMLQuotedString( double obj )
    {
        String ret = String.valueOf(obj);
        return DomUtils.escapeXMLCharacters( ret );
    }

    public static String getXMLQuotedString( char obj )
    {
        String ret = String.valueOf(obj);
        return DomUtils.escapeXMLCharacters( ret );
    }
    
    public static String getXMLQuotedString( char[] obj )
    {
        String ret = String.valueOf(obj);
        return DomUtils.escapeXMLCharacters( ret );
    }

    public static String getXMLQuotedString( boolean obj )
    {
        String ret = String.valueOf(obj);
        return DomUtils.escapeXMLCharacters( ret );
    }    
    
	/**
	 * Null yields an empty string rather than the text null that String.valueOf returns for a null
	 * Object.
	 */
	public static String getXMLQuotedString( String obj )
	{
	    if ( obj == null )
            return "";
        String ret = String.valueOf(obj);
		return DomUtils.escapeXMLCharacters( ret );	    
	}
	
	public static String getXMLQuotedString( StringBuffer obj )
	{
	    if ( obj == null )
            return "";

		return DomUtils.escapeXMLCharacters( obj.toString() );	    
	}	
	
	/**
	 * Renders via toString. Overloads are chosen by static type, so a Date held in an Object-typed
	 * reference lands here and is not formatted with the date pattern.
	 */
	public static String getXMLQuotedString( Object obj )
	{
	    if ( obj == null )
            return "";
        String ret = String.valueOf(obj);
		return DomUtils.escapeXMLCharacters( ret );
	}
	
	/**
		Formats with the HP_EJB_DATEFORMAT pattern if one is set,
		otherwise in JDBC timestamp form.
	*/
	public static String getXMLQuotedString( Date obj )
	{
	    if ( obj == null ) return "";

        String sDate;
        if ( m_dateFormatter != null )
        {
            // SimpleDateFormat keeps mutable state while formatting, so concurrent callers take
            // turns on the shared instance.
            synchronized ( m_dateFormatter )
            {
                sDate = m_dateFormatter.format( obj );
            }
        }
        else
        {
            // Without a pattern the output is the JDBC escape form yyyy-mm-dd hh:mm:ss.fffffffff
            // produced by Timestamp.toString.
            Timestamp date = new Timestamp( obj.getTime() );
            sDate = date.toString();
        }

		return DomUtils.escapeXMLCharacters( sDate );
	}
		
    /**
     * Every parse failure, including null, empty or out-of-range text, yields 0, so callers cannot
     * tell a stored 0 from unreadable text; the byte, long and short variants below behave the
     * same way.
     */
    public static int getIntFromString( String s)
    {
        int ret = 0;
        try {
            ret = Integer.parseInt(s);
        } catch (NumberFormatException nfe) { }
        
        return ret;
    }
    
    /**
     * Byte.parseByte checks the range: "127" parses, but "128" throws and the method returns 0.
     */
    public static byte getByteFromString( String s)
    {
        byte ret = 0;
        try {
            ret = Byte.parseByte(s);
        } catch (NumberFormatException nfe) {
            
        }
        
        return ret;
    }

    public static long getLongFromString( String s)
    {
        long ret = 0;
        try {
            ret = Long.parseLong(s);
        } catch (NumberFormatException nfe) { }
        
        return ret;
    }
    
    public static short getShortFromString( String s)
    {
        short ret = 0;
        try {
            ret = Short.parseShort(s);
        } catch (NumberFormatException nfe) { }
        
        return ret;
    }
    

    /**
     * Trimming first means " TRUE " becomes true; anything other than a case-insensitive "true",
     * including null, gives false.
     */
    public static boolean getBooleanFromString( String s)
    {
        boolean ret = false;
        try {

            if (s != null) s = s.trim();
            ret = (new Boolean (s)).booleanValue();
        } catch (Exception nfe) {
        }
        
        return ret;
    }
    
    /**
     * Catches Exception rather than NumberFormatException because a null argument raises
     * NullPointerException here; either way the result is 0.
     */
    public static float getFloatFromString( String s)
    {
        float ret = 0;
        try {
            ret = (new Float (s)).floatValue();
        } catch (Exception nfe) { }
        
        return ret;
    }
    
    public static double getDoubleFromString( String s)
    {
        double ret = 0;
        try {
            ret = (new Double(s)).doubleValue();
        } catch (Exception nfe) { }
        
        return ret;
    }
    
    /**
     * Only the first character is kept; null or an empty string falls back to the NUL character.
     */
    public static char getCharFromString( String s)
    {
    	char ret = '\0';
        try {
            ret = s.charAt( 0 );
        } catch (Exception nfe) { }
        
        return ret;
    }
    
    /**
     * Null input returns null, not an empty array.
     */
    public static char[] getCharArrayFromString( String s )
    {
        char[] ret = null;
        try {
            ret = s.toCharArray();
        } catch (Exception e) {}
        
        return ret;
    }    
    
	/**
	 * Tries the full timestamp form first and returns a java.sql.Date built from it; if that
	 * fails, it retries the text as a date-only string and returns a plain java.util.Date at local
	 * midnight of that day. Null, or text matching neither form, returns null.
	 */
	public static Date getDateFromString( String s)
	{
        Date ret = null;
        try {
            String buf = s.trim();
            try
            {
                Timestamp ts = Timestamp.valueOf( buf );
                ret = new java.sql.Date( ts.getTime() );
            }
            catch ( Exception e )
            {
                ret = new Date( java.sql.Date.valueOf( buf ).getTime() );
            }            
        } catch (Exception nfe) { }
        
        return ret;
		
	}    
    
    /**
     * Decodes only the String and BigDecimal type names, qualified or short; String text is
     * XML-unescaped to reverse getXMLQuotedString. Any other type name returns the literal marker
     * string without throwing, while malformed BigDecimal text throws NumberFormatException.
     */
    public static Object getObjectFromString( String objectType,
        String objectString )
    {
        if ( objectType.equals( "java.lang.String" ) 
        	|| objectType.equals( "String" ) )
            return DomUtils.unescapeXMLCharacters( objectString );
        else if( objectType.equals( "java.math.BigDecimal" ) ||
            objectType.equals( "BigDecimal" ) )
            return new BigDecimal( objectString );
        else
            return "<UNIMPLEMENTED>"; 
    }
    
}
