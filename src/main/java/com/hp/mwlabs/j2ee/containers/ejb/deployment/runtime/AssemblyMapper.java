/*
 * Builds, for each bean in an EJB jar, a BeanAssemblyMapping that records the allowed roles and
 * the transaction attribute for each interface method. The constructor first runs mapAllMethods,
 * which gathers every method entry from the assembly descriptor and resolves it to Method objects
 * on the bean's interfaces, loaded through the application class loader. Mappings are created
 * lazily per ejb name in m_assemblyMappings. Only then does setBeanMappings read that map, add
 * role-ref links and attach each mapping to its bean descriptor, so the two calls must keep that
 * order. Any unresolvable entry aborts with UnDeployableJarException.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.ApplicationClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.IEjbServerConstants;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.TransactionAttribute;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class AssemblyMapper implements IEjbServerConstants {    
    private HashMap m_securityRolesMap;
    /**
     * Keyed by ejb name. It is filled only through getBeanAssemblyMapping while methods are
     * mapped, and is read by setBeanMappings and getBeanMappings.
     */
    private HashMap m_assemblyMappings;    
    
    protected static Logger m_logger = LogChannelFactory.getChannel(
                "ejbContainer").getLogger();
    
    private static final String CLASS = "com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.AssemblyMapper";
    
    
    private ApplicationClassLoader m_classLoader = null;
    private EjbJarDeploymentDescriptor m_ejbJarDD = null;
    private AssemblyDescriptor m_assemblyDD = null;   
    
    /**
     * Pairs a role name with the role it links to; the no-argument form leaves both null.
     */
    class EjbSecurityRole
    {
        private String m_name;
        private String m_link;
        
        public EjbSecurityRole( String name, String link )
        {
            m_name = name;
            m_link = link;
        }
        
        public EjbSecurityRole()
        {
            this( null, null );
        }
        
        public String getRoleName()
        {
            return m_name;
        }
        
        public String getRoleLink()
        {
            return m_link;
        }
        
    }

    /**
     * A null descriptor fails at once. A null assembly descriptor is allowed and produces no
     * method mappings, which leaves every bean with a fresh mapping from setBeanMappings.
     */
    public AssemblyMapper(EjbJarDeploymentDescriptor ejbJarDD, ApplicationClassLoader classLoader) throws UnDeployableJarException
    {
        m_ejbJarDD = ejbJarDD;
        
        if (m_ejbJarDD != null) {
            m_assemblyDD = m_ejbJarDD.getAssemblyDescriptor();
            m_assemblyMappings = new HashMap();
            m_classLoader = classLoader;
            mapAllMethods();
            setBeanMappings();
        } else {
            throw new UnDeployableJarException("EjbJarDeploymentDescriptor is NULL");
        }
    }
    
    /**
     * Maps each security-role-ref name to its role-link, or to itself when the link is null or
     * empty; a ref with neither is logged and skipped. Example: ref admin linked to manager gives
     * admin->manager, and ref auditor with no link gives auditor->auditor. Any exception, such as
     * a ClassCastException for a descriptor that is not a DeploymentDescriptorCommon, is logged as
     * a warning, and whatever was collected so far is returned.
     */
    private HashMap getBeanSecurityRoleLinks(String beanName, DeploymentDescriptor dd)
    {
        HashMap roleLinkMap = null;
        
        try
        {
            roleLinkMap = new HashMap();
            
            Enumeration roleRefs = null;                                         
            if ( ((DeploymentDescriptorCommon)dd).hasSecurityRoleRefs() )        
                roleRefs = ((DeploymentDescriptorCommon)dd).getSecurityRoleRefs();      
            
            if (roleRefs != null) 
            {
                EjbSecurityRole roleLink = null;
                while (roleRefs.hasMoreElements()) 
                {                
                    SecurityRoleRef ref = (SecurityRoleRef) roleRefs.nextElement();  
                    
                    if ((ref.getRoleLink() != null) && (ref.getRoleLink().length() > 0)) 
                    {
                        m_logger.debug("setRoleName",ref.getRoleName(),ref.getRoleLink(),beanName);
                        roleLinkMap.put(ref.getRoleName(), ref.getRoleLink());
                    } else {
                        if ((ref.getRoleName() != null) && (ref.getRoleName().length() > 0)) 
                        {
                            m_logger.debug("setRoleNameAsLink",ref.getRoleName(),ref.getRoleName(),beanName);
                            roleLinkMap.put(ref.getRoleName(), ref.getRoleName());
                        } else {
                            m_logger.error("invalidSecurityRoleRef",beanName,ref.getRoleName(),ref.getRoleLink());
                        }
                    }
                }
                return roleLinkMap;
            }
        } 
        catch (Exception e)
        {
            m_logger.warn("beanSecurityRolesException",e.toString());               
        }
        
        return roleLinkMap;
    }

    /**
     * Returns the existing mapping for the name, or creates and registers one, so repeated entries
     * for the same bean go to a single mapping object.
     */
    private BeanAssemblyMapping getBeanAssemblyMapping(String ejbName)
    {
        BeanAssemblyMapping currentBean = null;
        
        if ((currentBean = (BeanAssemblyMapping) m_assemblyMappings.get(ejbName)) == null)
        {
            currentBean = new BeanAssemblyMapping(ejbName, m_classLoader);
            m_assemblyMappings.put(ejbName, currentBean);
        }
        
        return currentBean;
    }    

    /**
     * Must run after mapAllMethods. A bean that no method entry mentioned gets a fresh mapping
     * that is attached to its descriptor but not put into m_assemblyMappings, so getBeanMappings
     * does not return it.
     */
    private void setBeanMappings()
    {
        BeanAssemblyMapping currentBean = null;        
        DeploymentDescriptor[] beans = m_ejbJarDD.getBeanDescriptors();
                
        for (int i = 0; i < beans.length; i++) 
        {
            String ejbName = ((DeploymentDescriptorCommon)beans[i]).getEjbName();        
            HashMap securityLinks = getBeanSecurityRoleLinks(ejbName, beans[i]);
            
            if ( securityLinks == null )
                securityLinks = new HashMap();
            
            currentBean = (BeanAssemblyMapping) m_assemblyMappings.get(ejbName);
            
            if ( currentBean == null )
            {
                m_logger.warn( "noMappedRolesForBean", ejbName);
                currentBean = new BeanAssemblyMapping(ejbName, m_classLoader);
            }
            
            currentBean.setSecurityRoleLinks(securityLinks);
            beans[i].setBeanAssemblyMappings( currentBean );
        }
    }
    
    /**
     * Returns the map's values view, which is backed by the map rather than copied.
     */
    public Collection getBeanMappings()
    {
        return m_assemblyMappings.values();    
    }
    
    /**
     * Transaction entries are handled before permission entries because getAllAssemblyMethods
     * builds its list in that order. When the named bean has no DeploymentDescriptor, the entry is
     * still recorded under the ejb name, with a null Method and, for transactions, a null
     * descriptor, so no interface class is loaded for it.
     */
    private void mapAllMethods() throws UnDeployableJarException
    {
        ArrayList allMethods = getAllAssemblyMethods();
        
        Iterator iterator = allMethods.iterator();
        while (iterator.hasNext())
        {
            HpmwMethod method = (HpmwMethod) iterator.next();
            DeploymentDescriptorCommon descriptor = m_ejbJarDD.getBeanDescriptor(method.getEjbName());
            String ejbName = method.getEjbName(); 

            if (descriptor == null || !(descriptor instanceof DeploymentDescriptor) ) 
            {
                m_logger.info("nullDD");
                m_logger.info("associateEjb",ejbName);

                if (method instanceof TransactionMethod)
                    addTransAttributeForMethod(ejbName, null, (TransactionMethod) method, null);
                else if (method instanceof PermissionMethod)
                    addRolesForMethod(ejbName, null, (PermissionMethod) method);
                else
                    throw new UnDeployableJarException("Invalid HpmwMethod class: " + method.getClass().getName());
            } 
            else 
            {
                DeploymentDescriptor dd = (DeploymentDescriptor) descriptor;
                // One entry can expand to several interfaces, and each is resolved on its own, so
                // a method declared on both Home and LocalHome is recorded once per Method object.
                ArrayList methodClass = getMethodInterfaces(method, dd);
                
                //go through each interface class to load its methods
                Iterator iter = methodClass.iterator();
                while (iter.hasNext())
                {
                    String interfaceClass = (String) iter.next();
                    loadMethodsForInterface(ejbName, interfaceClass, dd, method);
                }
            }
        }
    }
    
    
    /**
     * Resolves one method entry against one interface class, and treats a missing name as "*".
     * With a wildcard name or no parameter list, every public method of the interface whose name
     * matches is recorded, inherited methods included: name create with no params covers both
     * create() and create(String). With a parameter list, only that exact signature is looked up,
     * and an empty list selects the zero-argument overload.
     */
    private void loadMethodsForInterface(String ejbName, String interfaceClass, DeploymentDescriptor dd,
                                            HpmwMethod method)
        throws UnDeployableJarException
    {
        String methodName = method.getMethodName();
        if (methodName == null) 
        {
            methodName = "*";
            m_logger.debug("noMethodNameFound",ejbName);
        }
        
        Vector methodParamsVector = method.getMethodParams();                                        
        if (methodParamsVector == null || methodName.equalsIgnoreCase("*"))
        {
            // add * and all method names
            try 
            {
                
                // Any failure in this branch, including the invalid-class exception thrown inside
                // the loop, is caught below and rethrown as a generic Cannot map method exception.
                Method[] methods = m_classLoader.loadClass(interfaceClass).getMethods();
                int len = methods.length;
                for (int i = 0; i < len; i++) 
                {            		
                    if (methods[i].getName().equals(methodName) || methodName.equalsIgnoreCase("*"))
                    {	if (method instanceof TransactionMethod)
                            addTransAttributeForMethod(ejbName, methods[i], (TransactionMethod) method, dd);
                        else if (method instanceof PermissionMethod)
                            addRolesForMethod(ejbName, methods[i], (PermissionMethod) method);
                        else
                            throw new UnDeployableJarException("Invalid HpmwMethod class: " + method.getClass().getName());
                    }
                }
                return;
            }
            catch (Exception ex) 
            {
                m_logger.debug("methodError", ex, methodName);
                throw new UnDeployableJarException("Cannot map method " + methodName);
            }
        }
        else
        {
            try
            {                
                // Parameter type names are loaded in declared order through the application class
                // loader, so a name it cannot load surfaces as the ClassNotFoundException handled
                // below.
                Class[] paramClasses = loadMethodParameters(method, methodParamsVector);                                       
                Method methodObj = m_classLoader.loadClass(interfaceClass).getMethod(methodName, paramClasses);
                       
                if (method instanceof TransactionMethod)
                    addTransAttributeForMethod(ejbName, methodObj, (TransactionMethod) method, dd);
                else if (method instanceof PermissionMethod)
                    addRolesForMethod(ejbName, methodObj, (PermissionMethod) method);
                else
                    throw new UnDeployableJarException("Invalid HpmwMethod class: " + method.getClass().getName());
            } 
            catch ( NoSuchMethodException e)
            {                
                // With an explicit interface, the signature must exist on it, so its absence fails
                // the deploy. With no interface or a wildcard, absence is silent and nothing is
                // recorded for this interface.
                if ( ( method.getMethodInterface() == null ) || 
                     ( method.getMethodInterface().equalsIgnoreCase( "*" ) ) ) 
                {
                    //no interface given: the method need not exist on every interface
                } 
                else
                {        
                    m_logger.debug("methodError",methodName);
                    throw new UnDeployableJarException("Error creating method object for method " + methodName);
                }
            }
            catch (ClassNotFoundException e) 
            {
                m_logger.debug("methodError",methodName);
                throw new UnDeployableJarException("Error creating method object for method " + methodName);
            }
        }
    }
    
    /**
     * Explicit interface names are matched case-sensitively against Home, Remote, LocalHome and
     * Local, while the wildcard is matched case-insensitively; any other value is logged and
     * aborts. An explicit name adds the descriptor's class name as returned. No interface, or *,
     * adds only the non-null class names in the order Home, Remote, LocalHome, Local, so a bean
     * with only local views yields two entries.
     */
    private ArrayList getMethodInterfaces(HpmwMethod method, DeploymentDescriptor dd) throws UnDeployableJarException
    {
        ArrayList methodClass = new ArrayList();
        String methodInterface = method.getMethodInterface();
        if (methodInterface != null && ! methodInterface.equalsIgnoreCase("*"))
        {
            if (methodInterface.equals("Home")) 
                methodClass.add(dd.getHome());
            else if (methodInterface.equals("Remote")) 
                methodClass.add(dd.getRemote());                        
            else if (methodInterface.equals( "LocalHome" )) 
                methodClass.add(dd.getLocalHome());                        
            else if (methodInterface.equals("Local")) 
                methodClass.add(dd.getLocal());
            else
            {
                m_logger.info("invalidInterface",
                    ((DeploymentDescriptorCommon)dd).getEjbName(), methodInterface);
								
                throw new UnDeployableJarException("Bean: " + 
                    ((DeploymentDescriptorCommon)dd).getEjbName() + 
                    " contains an invalid interface: " +
                    methodInterface);
            }
        } 
        else
        {
            if (dd.getHome() != null) 
                methodClass.add(dd.getHome());
            if (dd.getRemote() != null) 
                methodClass.add(dd.getRemote());
            if (dd.getLocalHome() != null) 
                methodClass.add( dd.getLocalHome() );
            if (dd.getLocal() != null) 
                methodClass.add(dd.getLocal());
        }
        
        return methodClass;
    }
    
    /**
     * Returns an array aligned with the vector, each element being the class named at the same
     * index; the first name that fails to load ends the loop with ClassNotFoundException.
     */
    private Class[] loadMethodParameters(HpmwMethod method, Vector methodParamsVector)throws ClassNotFoundException
    {
        Class[] paramClasses = new Class[methodParamsVector.size()];
        int leng = methodParamsVector.size();
        
        for (int i = 0; i < leng; i++)
        {
            Class clazz = m_classLoader.loadClass((String)methodParamsVector.elementAt(i));                    
            paramClasses[i] = clazz; 
        }
        return paramClasses;
    }
    
    /**
     * Passes each role of the permission separately to the bean's mapping for this method; a null
     * methodObj comes from the path for beans without a DeploymentDescriptor.
     */
    private void addRolesForMethod(String ejbName, Method methodObj, PermissionMethod permMethod)
    {        
        
        BeanAssemblyMapping currentBeanMapping = getBeanAssemblyMapping( ejbName );
        
        Iterator iterator = permMethod.getRoles().iterator();
        while ( iterator.hasNext() )
            currentBeanMapping.addRoleForMethod(methodObj, (String) iterator.next());        
    }
    
    /**
     * Resolves the attribute with a flag telling whether the bean is a session bean, and a null
     * descriptor counts as not session. Any failure is logged and rethrown as
     * UnDeployableJarException carrying the original exception's text.
     */
    private void addTransAttributeForMethod(String ejbName, Method methodObj, TransactionMethod transMethod, DeploymentDescriptor dd)
    throws UnDeployableJarException
    {                                    
        TransactionAttribute transObj;
        try{
            transObj = TransactionAttribute.getTransactionObject
                (transMethod.getTransactionAttribute(),
                 (dd == null) ? false : (dd instanceof SessionDescriptor));
        }catch(Exception e)
        {
            m_logger.error("transAttributeException",e,"AssemblyMapper.addTransAttributeForMethodBlock");
            throw new UnDeployableJarException(e.toString());
        }                        
        getBeanAssemblyMapping(ejbName).addTransactionAttributeForMethod(methodObj, transObj);
    }
    
    /**
     * Concatenates the method entries of every container transaction, then of every method
     * permission, skipping null or empty lists; a null assembly descriptor yields an empty list.
     * Entries are not deduplicated, so a method named in two transactions is processed twice.
     */
    private ArrayList getAllAssemblyMethods()
    {
        ArrayList allMethods = new ArrayList();
        if (m_assemblyDD != null)
        {
            Vector containerTransactions = m_assemblyDD.getContainerTransactions();
            if (containerTransactions != null && containerTransactions.size() > 0)
            {
                for (int i = 0; i < containerTransactions.size(); i++)
                {
                    ContainerTransaction containerTrans = (ContainerTransaction) containerTransactions.elementAt(i);
                    Vector containerMethods = containerTrans.getMethods();
                    if (containerMethods != null && containerMethods.size() > 0)
                        allMethods.addAll(containerMethods);
                }
            }
            
            Vector methodPermissions = m_assemblyDD.getMethodPermissions();
            if (methodPermissions != null && methodPermissions.size() > 0)
            {
                for (int i = 0; i < methodPermissions.size(); i++)
                {
                    HpmwMethodPermission methodPermission = (HpmwMethodPermission) methodPermissions.elementAt(i);
                    Vector permissionMethods = methodPermission.getMethods();
                    if (permissionMethods != null && permissionMethods.size() > 0)
                        allMethods.addAll(permissionMethods);
                }
            }
        }
        
        return allMethods;
    }

    /**
     * Loads a class by name with Class.forName and turns the checked ClassNotFoundException into
     * NoClassDefFoundError, so callers need no throws clause.
     */
    static Class class$(String className) 
    {
        try 
        {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
