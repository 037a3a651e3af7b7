package com.hp.mwlabs.j2ee.containers.ejb;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A repository for EJB homes of one deployed application.
 *
 * @see  DeployedBeanRepository
 *
 */
class ApplicationBeanRepository {
  
    // mapping of <EJB name>:<EJB Home Object>
    private HashMap m_ejbNameToHome;
    // mapping of <Advertised Name>:<EJB Home Object>
    private HashMap m_advertisedNameToHome;
  

    /**
     * Create new <code>ApplicationBeanRepository</code> instance.
     */
    public ApplicationBeanRepository() {
        m_ejbNameToHome         = new HashMap();
        m_advertisedNameToHome  = new HashMap();
    }


    /**
     * Save <i>bean</i> in this repository using both the specified <i>ejbName</i> the <i>advertisedName</i>.
     * The bean will be added to both the repository by name and the repository by advertised name.
     * 
     * @param   ejbName         the name of the EJB
     * @param   advertisedName  the advertised name of the EJB; the EJB name is used when it is empty
     * @param   bean            the bean to store
     */
    public void put(String ejbName, String advertisedName, Object bean) {

        // Both maps are guarded by the lock on m_ejbNameToHome, so readers that take the same lock
        // see a put in both maps at once.
        synchronized(m_ejbNameToHome) {

            m_ejbNameToHome.put(ejbName, bean);
            // A null or blank (spaces only) advertised name stores the bean under the EJB name, so
            // getByAdvertisedName must then be called with that EJB name.
            m_advertisedNameToHome.put(getAdvertisedName(ejbName, advertisedName), bean);

        } // end synchronized()
    
    } // end of put()

  
    private String getAdvertisedName(String ejbName, String advertisedName) {

        return ((advertisedName == null) || (advertisedName.trim().length() == 0))
            ? ejbName
            : advertisedName;
    
    } // end of getAdvertisedName()

  
    /**
     * Retrieve a bean by EJB name.
     *
     * @param   name    the name of the bean to retrieve
     * 
     * @return  the bean requested.
     */
    public Object getByEjbName(String name) {

        synchronized(m_ejbNameToHome) {

            return m_ejbNameToHome.get(name);

        }

    } // end of getByEjbName()


    public Object getByAdvertisedName(String name) {

        synchronized(m_ejbNameToHome) {

            return m_advertisedNameToHome.get(name);

        }

    } // end of getByAdvertisedName()


    public Set getAdvertisedNames() {

        synchronized(m_ejbNameToHome) {

            return new HashSet(m_advertisedNameToHome.keySet());

        } // end synchronized(m_ejbNameToHome)

    } // end of getAdvertisedNames()


    void flush() {

        synchronized(m_ejbNameToHome) {

            flush(m_ejbNameToHome.values());
            m_advertisedNameToHome.clear();

        } // end synchronized(m_ejbNameToHome)

    } // end of flush()


    /**
     * Every value must be an EjbHome, otherwise the cast fails. Each home is stopped, then removed
     * from the map, and only then reported to DeployedBeanRepository.
     */
    private void flush(Collection homes) {

        Iterator iter = homes.iterator();
        EjbHome  home = null;

        while (iter.hasNext()) {

            (home = (EjbHome)iter.next()).stop();
            iter.remove();

            DeployedBeanRepository.beanRemoved(home.getApplication(), home.getEjbName());

        } // end while (iter.hasNext())

    } // end of flush()

} // end of class ApplicationBeanRepository
