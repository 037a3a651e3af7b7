package com.hp.mwlabs.services.orb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.services.orb.ORBService;
import com.hp.mwlabs.common.util.corba.ORBHolder;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;
import com.sun.corba.ee.spi.transport.Acceptor;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.w3c.dom.Element;

/**
 * The server's ORB (glassfish-corba), configured as
 * <code>&lt;orb host="127.0.0.1" port="" server-id=""/&gt;</code>. It listens on host and port only, the
 * address of its persistent objects (the container's POAs are PERSISTENT), serves a
 * transient CORBA name service as its initial reference <code>NameService</code>
 * (<code>corbaloc::host:port/NameService</code>), and is the process's ORB in <code>ORBHolder</code>.
 */
public class ORBServiceImpl implements ORBService, Service, Animatable {
  private static final String CLASS = ORBServiceImpl.class.getName();
  private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

  private ServiceContext m_context;
  private ORB m_orb;

  public void setServiceContext(ServiceContext context) {
    m_context = context;
  }

  public void initializeService() throws ServiceException {
    Element config = m_context.cloneConfiguration().getDocument().getDocumentElement();
    Properties properties = new Properties();
    properties.setProperty("com.sun.corba.ee.ORBServerHost", config.getAttribute("host"));
    properties.setProperty("com.sun.corba.ee.POA.ORBPersistentServerPort", config.getAttribute("port"));
    properties.setProperty("org.omg.CORBA.ORBServerId", config.getAttribute("server-id"));
    try {
      m_orb = ORB.init(new String[0], properties);
      new TransientNameService((com.sun.corba.ee.spi.orb.ORB) m_orb);
    } catch (RuntimeException e) {
      throw new ServiceException(CLASS, "orbInitFailed", e);
    }
    ORBHolder.setORB(m_orb);
  }

  public void startService() {
    Thread runner = new Thread("orb") {
      public void run() {
        m_orb.run();
      }
    };
    runner.setDaemon(true);
    runner.start();
    m_logger.info("orbStarted", getORBClassName(), m_context.getFullName());
  }

  public void stopService() {
    m_orb.shutdown(true);
    // neither shutdown nor destroy closes the listening sockets
    for (Acceptor acceptor : ((com.sun.corba.ee.spi.orb.ORB) m_orb).getCorbaTransportManager().getAcceptors()) {
      acceptor.close();
    }
  }

  public void destroyService() {
    m_orb.destroy();
    ORBHolder.setORB(null);
    m_orb = null;
  }

  public ORB getORBReference() {
    return m_orb;
  }

  public String getORBClassName() {
    return m_orb.getClass().getName();
  }
}
