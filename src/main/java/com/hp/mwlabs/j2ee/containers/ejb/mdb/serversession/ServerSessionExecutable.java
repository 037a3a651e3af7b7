/*
 * Executor task that runs one JMS session, which delivers its messages to the session's listener,
 * and then hands the owning ServerSession back to its pool.
 */
package com.hp.mwlabs.j2ee.containers.ejb.mdb.serversession;

import com.hp.mw.common.util.Executable;
import com.hp.mw.common.util.ExecutionContext;
import com.hp.mw.common.util.ExecutionException;

import javax.jms.Session;

public class ServerSessionExecutable implements Executable {
    private Session m_session = null;
    private ServerSession m_serverSession = null;

    public ServerSessionExecutable(Session session, ServerSession serverSession) {
        m_session = session;
        m_serverSession = serverSession;
    }
    
    public void execute(ExecutionContext context) throws ExecutionException {
        try {
            m_session.run();
        }
        finally {
            // The release sits in finally, so the session is closed and the server session
            // returned even when run throws.
            m_serverSession.releaseToPool();
        }
    }
}
