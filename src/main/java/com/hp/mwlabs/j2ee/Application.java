package com.hp.mwlabs.j2ee;

import java.io.Serializable;

/**
 * <code>Application</code> names one deployed version of an application: its name and its version
 * (the id of the deployment). Two applications are equal when name and version are. A null or empty
 * name is the default application <code>HPAS_DEFAULT</code> and an empty version is none (null), so a
 * deployment that gives no application or id and a reference that gives none name the same
 * application.
 */
public final class Application implements Serializable {
  private static final String DEFAULT_APPLICATION = "HPAS_DEFAULT";

  private final String m_applicationName;
  private final String m_version;

  public Application(String applicationName, String version) {
    m_applicationName = applicationName == null || applicationName.length() == 0
        ? DEFAULT_APPLICATION : applicationName;
    m_version = version == null || version.length() == 0 ? null : version;
  }

  public String getApplicationName() {
    return m_applicationName;
  }

  /**
   * @return the version, or null when the application has none
   */
  public String getVersion() {
    return m_version;
  }

  public boolean equals(Object other) {
    if (!(other instanceof Application)) {
      return false;
    }
    Application application = (Application) other;
    return m_applicationName.equals(application.m_applicationName)
        && (m_version == null ? application.m_version == null : m_version.equals(application.m_version));
  }

  public int hashCode() {
    return 37 * m_applicationName.hashCode() + (m_version == null ? 0 : m_version.hashCode());
  }

  /**
   * @return <code>name:version</code>, or the name alone when there is no version
   */
  public String toString() {
    return m_version == null ? m_applicationName : m_applicationName + ":" + m_version;
  }
}
