package sample;

import javax.ejb.EJBLocalObject;

/** A stateless bean with local interfaces only. */
public interface EchoLocal extends EJBLocalObject {
  String echo(String text);

  /** Marks the caller's transaction rollback-only. */
  void markRollbackOnly();
}
