package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;

/**
 * Thrown when a jar cannot be deployed.
 */
public class UnDeployableJarException extends EjbContainerException {

  /**
   * Creates an UnDeployableJarException.
   */
  UnDeployableJarException() {
    // This constructor is package-private, so callers outside this package must supply a message.
    super();
  }

  /**
   * Creates an UnDeployableJarException.
   */
  public UnDeployableJarException(String message) {
    super(message);
  }

}
