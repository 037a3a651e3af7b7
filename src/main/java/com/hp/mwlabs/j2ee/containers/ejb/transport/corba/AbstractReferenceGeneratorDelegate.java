package com.hp.mwlabs.j2ee.containers.ejb.transport.corba;

import com.hp.mwlabs.j2ee.containers.ejb.EjbHome;

import java.util.StringTokenizer;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicyValue;

public abstract class AbstractReferenceGeneratorDelegate {

   public static String buildTieClassName(String interfaceClass)
   {
      StringBuffer tieClass = new StringBuffer();
      StringTokenizer tokens = new StringTokenizer(interfaceClass, ".");

      String currentToken = null;
      while(tokens.hasMoreTokens())
      {
         currentToken = tokens.nextToken();
         if(tokens.hasMoreTokens() == true)
         {
            tieClass.append(currentToken + ".");
         }
         else
         {
            currentToken = "_" + currentToken + "_Tie";
            tieClass.append(currentToken);
            break;
         }
      }
      return tieClass.toString();
   }

   public Policy[] createDefaultPoaPolicies(POA rootPoa)
   {
      Policy[] poaPolicies = new Policy[5];

      //Objects are persistent
      poaPolicies[0] = rootPoa.create_lifespan_policy(LifespanPolicyValue.PERSISTENT);

      //We want to assign objectIDs manually
      poaPolicies[1] = rootPoa.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID);

      //We want a servant manager
      poaPolicies[2] = rootPoa.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER);

      //We want a locator to implement a non_retain strategy
      poaPolicies[3] = rootPoa.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN);

      //Several object IDs may map to the same servant
      poaPolicies[4] = rootPoa.create_id_uniqueness_policy(IdUniquenessPolicyValue.MULTIPLE_ID);

      return poaPolicies;
   }

    // Sets the EJB class loader on the thread, and returns the old class loader
    // so that you may repair it later.
    private ClassLoader setEjbClassLoaderOnThread(EjbHome ejbHome) {
	ClassLoader m_ejbClassLoader = ejbHome.getEjbClassLoader();

	// hold on to the previous class loader
	ClassLoader saveLoader = Thread.currentThread().getContextClassLoader();

	Thread.currentThread().setContextClassLoader(m_ejbClassLoader);
	return saveLoader;
    }


    // Narrow the given object to the remote interface of EJBObject defined in
    // the descriptor. This must be done inside the container because it is the
    // container that knows the correct class loader to use.
    protected final EJBObject narrowToEJBObject(Object obj, String remoteClass, EjbHome ejbHome) throws ClassNotFoundException {
	Class remoteInterface = Class.forName(remoteClass, true, ejbHome.getEjbClassLoader());
	ClassLoader old = setEjbClassLoaderOnThread(ejbHome);
	try {
	    return (EJBObject) PortableRemoteObject.narrow(obj, remoteInterface);
	}
	finally {
	    Thread.currentThread().setContextClassLoader(old);
	}
    }


    // Narrow the given object to the home interface of EJBHome defined in
    // the descriptor. This must be done inside the container because it is the
    // container that knows the correct class loader to use.
    protected final EJBHome narrowToEJBHome(Object obj, String remoteClass, EjbHome ejbHome) throws ClassNotFoundException {
	Class remoteInterface = Class.forName(remoteClass, true, ejbHome.getEjbClassLoader());
	ClassLoader old = setEjbClassLoaderOnThread(ejbHome);
	try {
	    return (EJBHome) PortableRemoteObject.narrow(obj, remoteInterface);
	}
	finally {
	    Thread.currentThread().setContextClassLoader(old);
	}
    }
}
