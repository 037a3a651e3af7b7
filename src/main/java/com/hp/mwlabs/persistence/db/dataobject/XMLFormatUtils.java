/*
 * Static helpers that build XML text, either by appending to a StringBuffer the caller owns or by
 * returning a string, and that keep no state. The attribute helpers write values exactly as given,
 * so a caller that needs escaping runs replaceCharEntities first. appendMethod is built from
 * appendArgument and appendResultCol, which in turn go through appendElement and appendAttribute.
 */
package com.hp.mwlabs.persistence.db.dataobject;

import java.util.Vector;

/**
 * This class contains utility methods for xml formating. 
 */
public class XMLFormatUtils implements IXMLFormatConstants {

  /**
   * Writes attr="val" followed by a space; a null val becomes the text null through string
   * concatenation. For example, attr name with val id gives name="id" with a trailing space.
   */
  public static void appendAttribute(StringBuffer toStr, String attr,
      String val) {
    toStr.append(attr);
    toStr.append("="+QUOTE+val+QUOTE+" ");
  }

  public static void appendAttribute(StringBuffer toStr, String attr,
      StringBuffer val) {
    toStr.append(attr);
    toStr.append("="+QUOTE);
    // The cast selects append(Object), which appends the buffer's current text, or the text null
    // when val is null.
    toStr.append((Object) val);
    toStr.append(QUOTE+" ");
  }

  /**
   * Adds num tabs; a num of zero or less adds none.
   */
  public static void indent(StringBuffer toStr, int num) {
    for(int i=0; i<num; i++) toStr.append(TAB);
  }

  public static String makeStartTag(String in) {
    return START_TAG_BEG+in+START_TAG_END;
  }

  public static String makeEndTag(String in) {
    return END_TAG_BEG+in+END_TAG_END;
  }

  public static StringBuffer replaceCharEntities(String in) {
    // Example: a<b&c becomes a&lt;b&amp;c. len is re-read each pass because inserts lengthen the
    // buffer. A null input throws NullPointerException.
    StringBuffer nStr = new StringBuffer(in);
    // Each character is replaced at most once so the inserted '&' is not escaped again
    for(int i=0, len=nStr.length(); i<len; i++, len=nStr.length()) {
      // Each branch overwrites the special character with '&' and inserts the rest of its entity
      // right after it. The inserted letters and ';' match no branch, so the passes that follow
      // leave them as they are.
      if(nStr.charAt(i) == START_TAG_BEG_CHAR) {
        nStr.setCharAt(i, START_TAG_BEG_ENTITY.charAt(0));
        nStr.insert(i+1, START_TAG_BEG_ENTITY.substring(1));
      }
      else if(nStr.charAt(i) == START_TAG_END_CHAR) {
        nStr.setCharAt(i, START_TAG_END_ENTITY.charAt(0));
        nStr.insert(i+1, START_TAG_END_ENTITY.substring(1));
      }
      else if(nStr.charAt(i) == AMPERSAND_CHAR) {
        nStr.setCharAt(i, AMPERSAND_ENTITY.charAt(0));
        nStr.insert(i+1, AMPERSAND_ENTITY.substring(1));
      }
      else if(nStr.charAt(i) == APOSTROPHE_CHAR) {
        nStr.setCharAt(i, APOSTROPHE_ENTITY.charAt(0));
        nStr.insert(i+1, APOSTROPHE_ENTITY.substring(1));
      }
      else if(nStr.charAt(i) == QUOTE_CHAR) {
        nStr.setCharAt(i, QUOTE_ENTITY.charAt(0));
        nStr.insert(i+1, QUOTE_ENTITY.substring(1));
      }
    }
    return nStr;
  }

  public static void appendElement(StringBuffer metaData, String elementName,
      String argName, String javaClass) {
    // Because appendAttribute leaves a trailing space, element Argument with name id and class
    // Integer produces <Argument name="id" javaClass="Integer" />.
    metaData.append("<"+elementName+" ");
    appendAttribute(metaData, "name", argName);
    appendAttribute(metaData, "javaClass", javaClass);
    metaData.append("/>");
  }

  public static void appendElement(StringBuffer metaData, String elementName,
      String javaClassAndArgName) {
    String argName = javaClassAndArgName;
    String javaClass = "String";
    // Splits at the first '|': Integer|id gives class Integer and name id, and a|b|c gives class a
    // and name b|c. Text with no '|' is used whole as the name, with class String. A null argument
    // throws NullPointerException.
    int index = javaClassAndArgName.indexOf('|');
    if(index >= 0) {
      javaClass = javaClassAndArgName.substring(0, index);
      argName = javaClassAndArgName.substring(index+1);
    }
    appendElement(metaData, elementName, argName, javaClass);
  }

  /**
   * These four wrappers fix the element name to Argument or ResultColumn and pass everything else
   * on to appendElement.
   */
  public static void appendArgument(StringBuffer metaData,
      String argName, String javaClass) {
    appendElement(metaData, "Argument", argName, javaClass);
  }

  public static void appendArgument(StringBuffer metaData,
      String javaClassAndArgName) {
    appendElement(metaData, "Argument", javaClassAndArgName);
  }

  public static void appendResultCol(StringBuffer metaData,
      String argName, String javaClass) {
    appendElement(metaData, "ResultColumn", argName, javaClass);
  }

  public static void appendResultCol(StringBuffer metaData,
      String javaClassAndArgName) {
    appendElement(metaData, "ResultColumn", javaClassAndArgName);
  }

  /**
   * Each entry of args and rcols must be a String in class|name form, or the cast throws
   * ClassCastException. A null Vector leaves its Arguments or ResultColumns wrapper empty.
   * Newlines follow only some of the tags, so the output is not broken into lines evenly.
   */
  public static void appendMethod(StringBuffer metaData, String methodName,
      String methodId, String returnJavaClass, Vector args, Vector rcols) {
    metaData.append("<Method ");
    appendAttribute(metaData, "name", methodName);
    appendAttribute(metaData, "methodId", methodId);
    metaData.append(START_TAG_END_CHAR);
    metaData.append("<Arguments>\n");
    if(args != null) {
      for(int aCount = args.size(), i=0; i<aCount; i++) {
        appendArgument(metaData, (String) args.elementAt(i));
      }
    }
    metaData.append("</Arguments>\n");
    metaData.append("<ResultColumns>");
    if(rcols != null) {
      for(int aCount = rcols.size(), i=0; i<aCount; i++) {
        appendResultCol(metaData, (String) rcols.elementAt(i));
      }
    }
    metaData.append("</ResultColumns>");
    metaData.append("<ReturnValue ");
    appendAttribute(metaData, "javaClass", returnJavaClass);
    metaData.append("/>");
    metaData.append("</Method>\n");
  }

  public static String dblQuoteString(String val) {
    return quoteString(val, false, true);
  }

  public static String singleQuoteString(String val) {
    return quoteString(val, true, false);
  }

  public static String quoteString(String val, boolean singleQ,
      boolean doubleQ) {
    // When both flags are set, the single quotes go outside the double ones, turning x into '"x"'.
    // When neither is set, val is returned unchanged. Quotes inside val are not escaped.
    String rVal = val;
    if(doubleQ && singleQ) {
      rVal = "'\""+val+"\"'";
    }
    else if(doubleQ) {
      rVal = "\""+val+"\"";
    }
    else if(singleQ) {
      rVal = "'"+val+"'";
    }
    return rVal;
  }

}
