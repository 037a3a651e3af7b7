/*
 * Generates, as one Java source string, the wrapper class that moves an entity bean's
 * container-managed fields between the bean and the persistence manager. The constructor fixes the
 * field list, sorted by name. write builds the read and write bodies from that list and fills one
 * template with them and with the generated create, finder, key and setKey code. fromText picks,
 * for each field type, the StringConverter call that turns stored text back into a value. In the
 * generated class, m_values holds the field texts that form the document body, and m_method holds
 * the finder's Method element until select clears it after the query.
 */
package com.hp.mwlabs.j2ee.containers.ejb.generation;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.IEjbServerConstants;
import com.hp.mwlabs.j2ee.containers.ejb.cmp.ICmpConstants;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EntityDescriptor;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <code>CmpWrapperWriter</code> writes the source of <code>&lt;ejb-class&gt;_CmpWrapper</code>, which
 * keeps the container-managed fields of an entity bean (the public fields of the bean class named by
 * the <code>cmp-field</code>s) through the VXML persistence manager. The wrapper is itself the
 * document the manager sends: <code>&lt;ejb-name&gt;&lt;field&gt;text&lt;/field&gt;...&lt;/ejb-name&gt;</code>,
 * a null field left out. <code>findByPrimaryKey</code> runs the map's <code>ByPrimaryKeys</code>
 * filter; any other finder runs the map's filter of its own name, with its arguments as the
 * parameters <code>arg_0</code>, <code>arg_1</code>, ... of a <code>&lt;Method&gt;</code> of that name.
 */
class CmpWrapperWriter implements ICmpConstants {
  /**
   * VX and TEXT are pasted in front of class and method names in the generated code; each ends
   * with a dot.
   */
  private static final String CLASS = CmpWrapperWriter.class.getName();
  private static final String VX = "com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml.";
  private static final String TEXT = "com.hp.mwlabs.j2ee.containers.ejb.cmp.StringConverter.";

  private final EntityDescriptor m_descriptor;
  private final Class m_beanClass;
  private final Collection m_homeMethods;
  /**
   * The sorted list fixes the order of the lines in the generated read and write bodies.
   */
  private final List m_fields = new ArrayList();

  /**
   * @param homeMethods the methods of the bean's homes
   */
  CmpWrapperWriter(EntityDescriptor descriptor, Class beanClass, Collection homeMethods) {
    m_descriptor = descriptor;
    m_beanClass = beanClass;
    m_homeMethods = homeMethods;
    m_fields.addAll(Collections.list(descriptor.getCmpFieldNames()));
    Collections.sort(m_fields);
  }

  String write() throws Exception {
    String bean = m_beanClass.getCanonicalName();
    // read and write collect the bodies of the wrapper's private read and write methods, one line
    // per cmp field.
    StringBuffer read = new StringBuffer();
    StringBuffer write = new StringBuffer();
    for (Iterator i = m_fields.iterator(); i.hasNext();) {
      String field = (String) i.next();
      // put removes the field when the bean value is null, so a null field is left out of the
      // document. For a field amount this emits put("amount", bean.amount,
      // ...getXMLQuotedString(bean.amount)).
      read.append("    put(\"" + field + "\", bean." + field + ", " + TEXT + "getXMLQuotedString(bean." + field + "));\n");
      // For an int field count the right side becomes ...getIntFromString(text("count")). An
      // unsupported field type throws here and no source is produced.
      write.append("    bean." + field + " = " + fromText(type(m_beanClass, field), "text(\"" + field + "\")") + ";\n");
    }
    // The simple name becomes the generated class name, and the package line is taken from the
    // bean class, so the wrapper goes into the bean's package.
    String name = BeanWriter.simpleName(m_descriptor.getEjbClass() + IEjbServerConstants.CMP_WRAPPER_SUFFIX);
    // Template arguments by position: 1 is the class name, 2 the container package prefix, 3 the
    // persistence prefix, 4 the ejb-name used as the document root and type, 5 the bean class, 6
    // the create and finder methods, 7 and 8 the read and write bodies, and 9 and 10 the key and
    // setKey bodies.
    return (m_beanClass.getPackage() == null ? "" : "package " + m_beanClass.getPackage().getName() + ";\n\n") + """
        public class %1$s implements %2$sIEntityCmpWrapper, %3$sIVXMLFormat, %3$sIPersistable {
          private final %3$sVXMLPersistenceManager m_manager = new %3$sVXMLPersistenceManager();
          /** The text of each cmp field in the document, by field name */
          private final java.util.Map m_values = new java.util.TreeMap();
          /** The Method element of the finder being run */
          private String m_method = "";

          public String getDocType() {
            return "%4$s";
          }

          public String getDocMethod() {
            return null;
          }

          public String getXML() {
            return "<?xml version=\\"1.0\\"?>" + getXMLBody();
          }

          public String getXMLBody() {
            StringBuilder xml = new StringBuilder("<%4$s>");
            for (Object field : m_values.keySet()) {
              xml.append("<" + field + ">" + m_values.get(field) + "</" + field + ">");
            }
            return xml.append(m_method).append("</%4$s>").toString();
          }

          public org.w3c.dom.Node getNode() {
            try {
              return com.hp.mw.common.xml.DomUtils.parseString(getXML()).getDocumentElement();
            } catch (Exception e) {
              throw new %3$sPersistenceException(e.toString());
            }
          }

          /** Takes the fields of a row the manager found. */
          public void fromNode(org.w3c.dom.Node row) {
            m_values.clear();
            for (org.w3c.dom.Node field = row.getFirstChild(); field != null; field = field.getNextSibling()) {
              if (field.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                m_values.put(field.getNodeName(), com.hp.mw.common.xml.DomUtils.escapeXMLCharacters(
                    com.hp.mw.common.xml.DomUtils.getTextFromTextNodes(field)));
              }
            }
          }

          public java.util.Enumeration getInserted() {
            return null;
          }

          public java.util.Enumeration getUpdated() {
            return null;
          }

          public java.util.Enumeration getDeleted() {
            return null;
          }

          public String getUpdateXML(%3$sIVXMLFormat related) {
            return getXML();
          }

          public void cmpLoad(javax.ejb.EntityBean bean) {
            read((%5$s) bean);
            cmpLoad(bean, key());
          }

          public void cmpLoad(javax.ejb.EntityBean bean, Object pk) {
            setKey(pk);
            if (select("find").isEmpty()) {
              throw new javax.ejb.NoSuchEntityException(String.valueOf(pk));
            }
            write((%5$s) bean);
          }

          public void cmpStore(javax.ejb.EntityBean bean) {
            read((%5$s) bean);
            m_manager.update(this);
          }

          public void cmpRemove(javax.ejb.EntityBean bean) {
            read((%5$s) bean);
            m_manager.delete(this);
          }
        %6$s
          private void read(%5$s bean) {
        %7$s  }

          private void write(%5$s bean) {
        %8$s  }

          private void put(String field, Object value, String text) {
            if (value == null) {
              m_values.remove(field);
            } else {
              m_values.put(field, text);
            }
          }

          /** @return the field's text, "" if it is null */
          private String text(String field) {
            Object text = m_values.get(field);
            return text == null ? "" : (String) text;
          }

          private Object key() {
        %9$s  }

          private void setKey(Object pk) {
            m_values.clear();
        %10$s  }

          /** @return the rows the action (a filter of the map) finds */
          private java.util.Collection select(String action) {
            try {
              java.util.Collection rows = m_manager.query(action, (%3$sIVXMLFormat) this);
              return rows == null ? java.util.Collections.EMPTY_LIST : rows;
            } finally {
              m_method = "";
            }
          }

          private static Object found(java.util.Collection rows, Object pk) throws javax.ejb.ObjectNotFoundException {
            if (rows.isEmpty()) {
              throw new javax.ejb.ObjectNotFoundException(String.valueOf(pk));
            }
            return ((%1$s) rows.iterator().next()).key();
          }
        }
        """.formatted(name, "com.hp.mwlabs.j2ee.containers.ejb.", VX, m_descriptor.getEjbName(), bean,
            methods(name, bean), read, write, key(), setKey());
  }

  /** @return a cmpCreate method for each create name and a cmpFind method for each finder */
  private String methods(String name, String bean) {
    StringBuffer out = new StringBuffer();
    // Overloaded create methods share one generated method, because that method takes only the
    // bean; the set keeps a second overload from emitting a duplicate.
    Set creates = new HashSet();
    for (Iterator i = m_homeMethods.iterator(); i.hasNext();) {
      Method method = (Method) i.next();
      String finder = method.getName();
      // The first letter is dropped and the template supplies an upper-case one, so create gives
      // cmpCreate and createFrom gives cmpCreateFrom.
      if (finder.startsWith("create") && creates.add(finder)) {
        out.append("""

              public Object cmpC%s(javax.ejb.EntityBean bean) {
                read((%s) bean);
                m_manager.insert(this);
                return key();
              }
            """.formatted(finder.substring(1), bean));
      } else if (finder.equals("findByPrimaryKey")) {
        // This case must come before the general find case, which it would also match. Its single
        // parameter is the key, which setKey spreads over the key fields before the query.
        out.append("""

              public Object cmpFindByPrimaryKey(%s p0) throws javax.ejb.FinderException {
                setKey(p0);
                return found(select("find"), p0);
              }
            """.formatted(method.getParameterTypes()[0].getCanonicalName()));
      } else if (finder.startsWith("find")) {
        StringBuffer parameters = new StringBuffer();
        StringBuffer arguments = new StringBuffer();
        Class[] types = method.getParameterTypes();
        // Each argument becomes a Parameter element named by ARGUMENT and its index, with the
        // binary class name as javaClass and the quoted value as text. The escaped quotes end up
        // inside a Java string literal in the generated source.
        for (int p = 0; p < types.length; p++) {
          parameters.append((p > 0 ? ", " : "") + types[p].getCanonicalName() + " p" + p);
          arguments.append("<Parameter name=\\\"" + ARGUMENT + p + "\\\" javaClass=\\\"" + types[p].getName() + "\\\">\" + "
              + TEXT + "getXMLQuotedString(p" + p + ") + \"</Parameter>");
        }
        // A finder returning a Collection or Enumeration gets a generated method that returns a
        // Collection of keys, one per row. Any other return type yields the key of the first row,
        // or ObjectNotFoundException when there is no row.
        boolean many = Collection.class.isAssignableFrom(method.getReturnType())
            || Enumeration.class.isAssignableFrom(method.getReturnType());
        // m_values is cleared so the query document carries only the Method element. For
        // findByOwner(String) the body is a Method element named findByOwner holding one
        // Parameter, and the query runs the filter findByOwner.
        out.append("""

              public %s cmpF%s(%s) throws javax.ejb.FinderException {
                m_values.clear();
                m_method = "<Method name=\\"%s\\">%s</Method>";
            %s  }
            """.formatted(many ? "java.util.Collection" : "Object", finder.substring(1), parameters, finder, arguments,
                many ? """
                        java.util.Collection keys = new java.util.ArrayList();
                        for (Object row : select("%s")) {
                          keys.add(((%s) row).key());
                        }
                        return keys;
                    """.formatted(finder, name)
                    : "    return found(select(\"" + finder + "\"), \"" + finder + "\");\n"));
      }
    }
    return out.toString();
  }

  private String key() throws Exception {
    String field = m_descriptor.getPrimaryKeyField();
    // With a single-field key, the key is the converted text of that cmp field.
    if (field != null) {
      return "    return " + fromText(type(m_beanClass, field), "text(\"" + field + "\")") + ";\n";
    }
    String pk = m_descriptor.getPrimaryKeyClass();
    // With a compound key, the generated code needs a no-argument constructor on the key class. It
    // fills each public instance field from the text stored under that field's name.
    StringBuffer out = new StringBuffer("    " + pk + " key = new " + pk + "();\n");
    Field[] fields = keyFields();
    for (int i = 0; i < fields.length; i++) {
      String name = fields[i].getName();
      out.append("    key." + name + " = " + fromText(fields[i].getType(), "text(\"" + name + "\")") + ";\n");
    }
    return out.append("    return key;\n").toString();
  }

  private String setKey() throws Exception {
    String field = m_descriptor.getPrimaryKeyField();
    if (field != null) {
      // The cast only gives the quoting call its declared type; put gets pk uncast, just to test
      // it for null.
      String value = "((" + type(m_beanClass, field).getCanonicalName() + ") pk)";
      return "    put(\"" + field + "\", pk, " + TEXT + "getXMLQuotedString(" + value + "));\n";
    }
    String pk = m_descriptor.getPrimaryKeyClass();
    StringBuffer out = new StringBuffer("    " + pk + " key = (" + pk + ") pk;\n");
    Field[] fields = keyFields();
    for (int i = 0; i < fields.length; i++) {
      String name = fields[i].getName();
      // Each key field is stored under its own name, which is the name key() later reads it back
      // by.
      out.append("    put(\"" + name + "\", key." + name + ", " + TEXT + "getXMLQuotedString(key." + name + "));\n");
    }
    return out.toString();
  }

  /** @return the public fields of a compound primary key class */
  private Field[] keyFields() throws ClassNotFoundException {
    List fields = new ArrayList();
    // The key class is loaded through the bean class's loader, which must be able to see it.
    // Static fields such as constants are skipped below.
    Field[] all = m_beanClass.getClassLoader().loadClass(m_descriptor.getPrimaryKeyClass()).getFields();
    for (int i = 0; i < all.length; i++) {
      if (!Modifier.isStatic(all[i].getModifiers())) {
        fields.add(all[i]);
      }
    }
    return (Field[]) fields.toArray(new Field[fields.size()]);
  }

  private static Class type(Class type, String field) throws NoSuchFieldException {
    // Only public fields, inherited ones included, are found; a missing field throws
    // NoSuchFieldException and aborts generation.
    return type.getField(field).getType();
  }

  /**
   * @return the expression that turns the text into a value of the type (null for empty text of an
   * object type)
   * @throws EjbContainerException for a type the wrapper cannot keep
   */
  private static String fromText(Class type, String text) throws EjbContainerException {
    String value;
    if (type == String.class || type == java.math.BigDecimal.class) {
      // String and BigDecimal go through the generic converter, and the generated code casts its
      // result.
      value = "(" + type.getName() + ") " + TEXT + "getObjectFromString(\"" + type.getName() + "\", " + text + ")";
    } else if (type == java.util.Date.class) {
      value = TEXT + "getDateFromString(" + text + ")";
    } else {
      // unwrap maps a wrapper class to its primitive and leaves other types as they are, so
      // Integer and int both give int. A type such as List stays non-primitive and is rejected,
      // and Void unwraps to void, which is rejected too.
      Class primitive = MethodType.methodType(type).unwrap().returnType();
      if (!primitive.isPrimitive() || primitive == void.class) {
        throw new EjbContainerException(ResourceManager.formatString(CLASS, "unsupportedCmpType", type.getName()));
      }
      String name = primitive.getName();
      // The converter name comes from the primitive's name: boolean gives getBooleanFromString and
      // long gives getLongFromString.
      value = TEXT + "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "FromString(" + text + ")";
      if (!type.isPrimitive()) {
        // A wrapper type boxes the primitive result, as in
        // java.lang.Integer.valueOf(...getIntFromString(text("n"))).
        value = type.getName() + ".valueOf(" + value + ")";
      }
    }
    // Object types map empty text to null, which matches text() returning "" for a field missing
    // from the document. For Integer n the result is text("n").length() == 0 ? null :
    // java.lang.Integer.valueOf(...). Primitives get no such test.
    return type.isPrimitive() ? value : text + ".length() == 0 ? null : " + value;
  }
}
