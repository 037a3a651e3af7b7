package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.j2ee.Application;

/**
 * This interface is used to register classes interested in being notified when
 * Beans are deployed and undeployed.
 *
 */
public interface DeploymentListener
{
    /**
     * This is called by the DeployedBeanRepository when a Bean is registered with the repository.
     *
     * @param application the application that Bean was deployed too
     * @param ejbName the ejb name of the Bean
     * @param ejbHome the bean home that was deployed.
     */
    public void beanDeployed(Application application, String ejbName, EjbHome ejbHome);

    /*
     * This is called by the DeployedBeanRepository when a bean is being undeployed
     *
     * @param application the application that Bean was deployed too
     * @param ejbName the ejb name of the Bean
     */
    public void beanUndeployed(Application application, String ejbName);
}
