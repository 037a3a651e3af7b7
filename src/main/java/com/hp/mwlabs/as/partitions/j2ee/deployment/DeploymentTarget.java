package com.hp.mwlabs.as.partitions.j2ee.deployment;

/**
 * A service the partition deploys applications to, given as deployment XML.
 */
public interface DeploymentTarget {
  /**
   * @param mimeTypes the MIME types of the archives the XML names
   */
  void deploy(String deploymentXml, String[][] mimeTypes);

  void undeploy(String undeploymentXml);

  /**
   * @return the MIME types of the archives this target deploys
   */
  String[] getDeployableMimeTypes();
}
