/*
 * Shared pieces of XML text: tag delimiters, the version header, a tab for indenting, and the
 * character and entity pairs that XMLFormatUtils.replaceCharEntities uses to escape the five XML
 * special characters. Every entity begins with '&' and ends with ';'.
 */
package com.hp.mwlabs.persistence.db.dataobject;

/**
 * This interface defines general constants for xml formatting. 
 */

public interface IXMLFormatConstants {
  String XML_VERSION = "<?xml version=\"1.0\"?>";
  String QUOTE = "\"";
  String START_TAG_BEG = "<";
  String START_TAG_END = ">";
  String END_TAG_BEG = "</";
  String END_TAG_END = ">";
  String EMPTY_END_TAG = "/>";
  char START_TAG_BEG_CHAR = '<';
  char START_TAG_END_CHAR = '>';
  char AMPERSAND_CHAR = '&';
  char APOSTROPHE_CHAR = '\'';
  char QUOTE_CHAR = '"';
  String START_TAG_BEG_ENTITY = "&lt;";
  String START_TAG_END_ENTITY = "&gt;";
  String AMPERSAND_ENTITY = "&amp;";
  String APOSTROPHE_ENTITY = "&apos;";
  String QUOTE_ENTITY = "&quot;";
  String TAB = "\t";
}
