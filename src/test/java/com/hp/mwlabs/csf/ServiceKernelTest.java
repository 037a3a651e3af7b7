/*
 * Starts a ServiceKernel from conf/server.xml, gets a queue connection through its JMS service and
 * checks the embeddor name. It then stops the kernel and shows that the in-VM broker "hpas" no
 * longer runs.
 */
package com.hp.mwlabs.csf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hp.mwlabs.as.services.jms.JMSService;

import java.io.File;

import javax.jms.JMSException;
import javax.jms.QueueConnection;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

/**
 * The server started from its shipped configuration, and stopped.
 */
public class ServiceKernelTest {
  @Test
  public void startsTheConfiguredServicesAndStopsThem() throws Exception {
    ServiceKernel kernel = new ServiceKernel(new File("conf/server.xml"));
    kernel.start();
    try {
      JMSService jms = (JMSService) kernel.acquireService(JMSService.class);
      QueueConnection connection = jms.getQueueConnectionFactory("jms/QueueConnectionFactory", "Container")
          .createQueueConnection();
      connection.close();
      assertEquals("hpas", kernel.getEmbeddorName());
    } finally {
      // Stopping in finally keeps a failed assertion from leaving the broker running.
      kernel.stop();
    }
    try {
      // With create=false the vm transport only connects to an existing broker, so a JMSException
      // here shows that stop shut it down.
      new ActiveMQConnectionFactory("vm://hpas?create=false").createQueueConnection().close();
      fail("the broker still runs");
    } catch (JMSException expected) {
    }
  }
}
