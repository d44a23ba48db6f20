package com.melvitro.wado.dcmmove;

import org.apache.log4j.Category;

/**
 * Single-flag lock with an optional timed wait. isAutoReleased tells whether a wait ended through
 * releaseLock or through its timeout.
 */
public class LockObject
{

  private boolean lock = false;
  private String name = "";
  /**
   * Milliseconds to wait; 0 waits without limit until releaseLock.
   */
  private int waitTime = 0;
  /**
   * Stays true unless releaseLock runs, so after a timed-out wait it still reads true.
   */
  private boolean autoReleased = true;
  private long stop = 0;

  private Category sysLog = Category.getInstance("spirit.archive.WADO");

  public LockObject(String pName)
  {
    name = pName + "#" + hashCode();
  }

  public LockObject(String pName, int pWaitTime)
  {
    name = pName + "." + hashCode();
    waitTime = pWaitTime;
  }

  private void lock()
  {
    // Locking twice only dumps the stack; the flag is set either way.
    if (lock)
    {
      Thread.dumpStack();
    }
    lock = true;
  }

  private void checkLocked() throws Exception
  {
    synchronized (this)
    {
      if (lock == false)
      {
        return;
      }
      stop = System.currentTimeMillis();
      if (waitTime != 0)
      {
        this.wait(waitTime);
      } else
      {
        this.wait();
      }
      sysLog.debug("\n\n!!!!!!!!  LockObject  wait released !!!! " +
                   name + " wait time >" +
                   (System.currentTimeMillis() - stop) + "\n\n.");
    }
  }

  /*** release a wait called by
   * this.waitForRelease() or
   * this.checkLocked()
   * or the waitTime is exceeded
   * check: isAutoReleased
   */
  public void releaseLock()
  {
    // Cleared before the lock check, so a releaseLock that finds nothing locked still marks the
    // object as released.
    autoReleased = false;
    synchronized (this)
    {
      if (lock == false)
      {
        return;
      }
      lock = false;
      // notify wakes only one waiting thread.
      this.notify();
    }
  }

  public boolean isLocked()
  {
    return lock;
  }

  /*** calls first checkLocked release then wait
   * * ...to lock
   * @throws Exception
   */
  public void lockMe() throws Exception
  {
    checkLocked();
    lock();
  }

  /*** calls direct lock no check
   * @throws Exception
   */
  public void waitMe() throws Exception
  {
    // Locks before waiting, so the caller blocks until releaseLock or waitTime has passed; after an
    // earlier releaseLock it returns at once.
    synchronized (this)
    {
      if (!autoReleased)
      {
        return;
      }
      lock();
      checkLocked();
    }
  }

  /*** calls only a checkLocked no lock
   * @throws Exception
   */
  public void waitForRelease() throws Exception
  {
    checkLocked();
  }

  /******
   * The autoReleased is set false if a releaseLock in same programm called. (to different the releaseLock called from an external process)
   * @return boolean
   */
  public boolean isAutoReleased()
  {
    return autoReleased;
  }

  public void setAutoReleased(boolean autoReleased)
  {
    this.autoReleased = autoReleased;
  }

}
