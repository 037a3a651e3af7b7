package com.hp.mwlabs.as.services.ejb;

import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.DeployedBeanRepository;
import com.hp.mwlabs.j2ee.containers.ejb.EjbHome;
import com.hp.mwlabs.j2ee.corba.naming.NameSpace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Equality and hash depend only on the wrapped Application, so instances for equal Applications
 * count as one entry in a HashSet.
 */
class ApplicationNameSpace implements NameSpace
{
    /**
     * The Application whose name is the NameSpace name.
     */
    private Application m_application;

    /**
     * Construct new CORBA NameSpace.
     *
     * @param application the Application for this CORBA naming context.
     */
    ApplicationNameSpace(Application application)
    {
        m_application = application;
    }

    /**
     * Return the name of this CORBA naming context.
     *
     * @return the name of this CORBA naming context.
     */
    public String getName()
    {
        return m_application.getApplicationName();
    }


    /**
     * Return the registered object for an advertised name of an EJB in this Application.
     *
     * @param advertisedName the advertised name for an EJB in this Application.
     * @return the (EJBHome) Object corresponding to advertisedName, or null if none.
     */
    public Object getRegisteredObject(String advertisedName)
    {
        EjbHome home =
                DeployedBeanRepository.getByAdvertisedName(m_application,
                                                           advertisedName);

        return home == null ? null : home.getObjectReference();
    }

    /**
     * Return a List of advertised names for EJBs deployed in this Application.  If
     * contextName is non-empty, only names within that context are returned.
     *
     * @param contextName if non-empty, a sub-context name
     * @return a List of advertised names for EJBs deployed in this
     *          Application.
     */
    public synchronized List getContextList(String contextName)
    {
        // Add '/' to make sub-context processing work.
        if (contextName.length() > 0 && !contextName.endsWith("/"))
        {
            // Without the slash, prefix "a/b" would also match "a/bc/x"; with it, only names under
            // "a/b/" match. An empty contextName stays empty and lists the top level.
            contextName += '/';
        }

        Set advertisedNames = DeployedBeanRepository.advertisedNames(m_application);

        ArrayList advertisedNameList = new ArrayList();

        for (Iterator i = advertisedNames.iterator(); i.hasNext();)
        {
            addIfNameInContext(advertisedNameList, contextName, (String) (i.next()));
        }

        return advertisedNameList;
    }

    /**
     * Update the Application.
     *
     * @param application the Application that replaces the current one.
     */
    public synchronized void update(Application application)
    {
        // hashCode follows m_application, so an instance held in a HashSet must be removed before
        // update and re-added after, or contains() misses it.
        m_application = application;
    }

    /**
     * Return the hash code for this CORBA naming context.  Needed for
     * HashSet.contains() to work properly.
     *
     * @return the hash code for this CORBA naming context.  Needed for
     *          HashSet.contains() to work properly.
     */
    public int hashCode()
    {
        int code = 11;

        // For example, an Application hash of 5 gives 37 * 11 + 5 = 412.
        code = 37 * code + m_application.hashCode();

        return code;
    }

    /**
     * Return true if o refers to the same CORBA naming context as this object.
     * Needed for HashSet.contains() to work properly.
     *
     * @param o
     * @return true if o is an equal CORBA naming context.
     */
    public boolean equals(Object o)
    {
        // The cast selects the private equals(ApplicationNameSpace) overload rather than this
        // method, so there is no recursion; the class check ensures the cast succeeds.
        return getClass().equals(o.getClass()) && equals((ApplicationNameSpace) o);
    }

    /**
     * Return true if o refers to the same CORBA naming context as this object.
     *
     * @param o
     * @return true if o is an equal CORBA naming context.
     */
    private boolean equals(ApplicationNameSpace o)
    {
        return m_application.equals(o.m_application);
    }

    /**
     * If the name lies directly in the context, peel off the prefix and add it to the
     * list.  Otherwise, if it lies in a sub-context, add the sub-context name
     * (with trailing '/') to the list.  E.g.,
     *
     * <pre>
     *     In       Context    addIfNameInContext adds
     *
     *     a/b/c    a/b/       c
     *     a/b/c/d  a/b/       c/
     *     a/b/c    (empty)    a/
     * </pre>
     *
     * @param contextList the List into which to push the interesting part of advertisedNames.
     * @param prefix  a sub-context name including '/', or empty.
     * @param fullName  the full advertised name of a bean.
     */
    private void addIfNameInContext(
            ArrayList contextList,
            String prefix,
            String fullName)
    {
        if (isBeanInContext(fullName, prefix))
        {
            // Names come from a Set, so bean names stripped of one prefix are already distinct;
            // only sub-context names need a duplicate check.
            contextList.add(fullName.substring(prefix.length()));
        }
        else
        {
            // A name outside the prefix yields null here and adds nothing.
            String ctx = getSubContextName(fullName, prefix);

            addIfUniqueSubcontext(contextList, ctx);
        }
    }

    /**
     * Does fullName match ^prefix[^/]*$
     *
     * @param fullName
     * @param prefix
     */
    private boolean isBeanInContext(String fullName, String prefix)
    {
        if (!fullName.startsWith(prefix))
        {
            return false;
        }

        // This is true when the text after the prefix has no '/'; "a/b/c" is in "a/b/", but
        // "a/b/c/d" is not and is treated as a sub-context.
        return fullName.substring(prefix.length()).indexOf('/') < 0;
    }

    /**
     * Add subContextName to the list, if it is not null and not already present.
     *
     * @param contextList the list of context names
     * @param subContextName the next sub-context name
     *
     */
    private void addIfUniqueSubcontext(ArrayList contextList, String subContextName)
    {
        if (subContextName == null || contextList.contains(subContextName))
        {
            return;
        }

        contextList.add(subContextName);
    }

    /**
     * Return a sub-context, if fullName is in one.
     *
     * @param fullName
     * @return the sub-context which fullName is in.
     */
    private String getSubContextName(String fullName, String prefix)
    {
        if (!fullName.startsWith(prefix))
        {
            return null;
        }

        // This is reached only for names that start with prefix and failed isBeanInContext, so a
        // '/' follows the prefix and nextSlash is never -1.
        int nextSlash = fullName.indexOf('/', prefix.length());

        // The slash is included. "a/b/c/d" with prefix "a/b/" gives nextSlash 5, so substring(4,
        // 6) = "c/".
        return fullName.substring(prefix.length(), nextSlash + 1);
    }
}
