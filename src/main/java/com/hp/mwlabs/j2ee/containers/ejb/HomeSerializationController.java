/*
 * Makes a home reference serializable by writing only the bean's EJB name and application, then
 * looking the home up again in the deployed bean repository on reading. Because m_home is
 * transient, writeObject fills both fields just before the default write, and readObject throws
 * ClassNotFoundException when no deployed home matches.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class HomeSerializationController implements Serializable {

	/**
	 * Never written to the stream; readObject restores it by lookup.
	 */
	protected transient EjbHome m_home;
	
	private String m_beanName;
	private Application m_application;

	public HomeSerializationController(EjbHome home) {
		m_home = home; 
	}

	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		
		// serialize bean name and application so the home can be reacquired
		m_beanName = ((DeploymentDescriptorCommon) m_home.getDeploymentDescriptor()).getEjbName();
		m_application = m_home.getApplication(); 
		out.defaultWriteObject();
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// reacquire m_home from the deployed bean repository
		m_home = DeployedBeanRepository.getByEjbName(m_application, m_beanName);
		if (m_home == null) {
			throw new ClassNotFoundException("Unable to reacquire home reference through JNDI");
		}
	}

	protected void setHome(EjbHome home) {
		m_home = home;
	}

	public EjbHome getHome() {
		return m_home;
	}
}
