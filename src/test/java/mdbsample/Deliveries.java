package mdbsample;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the message-driven beans of the sample in <code>src/test/sample-mdb</code> were given: the
 * beans report here, and the tests, which load this class from the same class path, read it.
 */
public class Deliveries {
  private static final BlockingQueue m_reports = new LinkedBlockingQueue();
  private static int m_running;
  private static int m_mostAtOnce;

  public static void report(String report) {
    m_reports.add(report);
  }

  /**
   * @return the next report, or null if none comes within the time
   */
  public static String next(long millis) throws InterruptedException {
    return (String) m_reports.poll(millis, TimeUnit.MILLISECONDS);
  }

  /** Keeps the calling bean busy for a while, counting the beans busy at once. */
  public static void work(long millis) throws InterruptedException {
    synchronized (Deliveries.class) {
      m_mostAtOnce = Math.max(m_mostAtOnce, ++m_running);
    }
    try {
      Thread.sleep(millis);
    } finally {
      synchronized (Deliveries.class) {
        m_running--;
      }
    }
  }

  public static synchronized int mostAtOnce() {
    return m_mostAtOnce;
  }
}
