/*
 * One request for a frame of a MoveInstance, carrying the called AET that MoveCache batches by and
 * its own LockObject. lock() blocks the requester until MoveInstance.releaseLocks releases it or
 * getMaxWaitTimeMil passes.
 */
package com.melvitro.wado.dcmmove;

import com.melvitro.archive.config.device.DcmDeviceCfg;

import org.apache.log4j.Category;

public class MoveItem
{

  private int frameNr = 0;
  private LockObject lock = null;
  private MoveInstance moveInstance = null;
  private boolean isNewInstance;
  private String calledAet=null;

  private Category sysLog = Category.getInstance("spirit.archive.WADO");

  public MoveItem(int frameNr, MoveInstance moveInstance, boolean isNewInstance, String calledAet)
  {
    this.frameNr = frameNr;
    this.moveInstance = moveInstance;
    this.isNewInstance = isNewInstance;
    this.calledAet = calledAet;
    // The wait time is read from the config once here, so a later config change doesn't affect
    // items that already exist.
    lock = new LockObject(
        "MoveItem >" + moveInstance.getInstId(),DcmDeviceCfg.getInstance().getWadoCfg().getMaxWaitTimeMil());
  }

  /**
   * Blocks unless the lock was already released, because waitMe locks before waiting. Check
   * getLock().isAutoReleased() to tell a release from a timeout.
   */
  public void lock() throws Exception
  {
    lock.waitMe();
  }

  public void releaseLock()
  {
    sysLog.debug("MoveItem releaseLock ....");
    lock.releaseLock();
  }

  public MoveInstance getMoveInstance()
  {
    return moveInstance;
  }

  public boolean isNewInstance()
  {
    return isNewInstance;
  }

  public LockObject getLock()
  {
    return lock;
  }

  public void setLock(LockObject lock)
  {
    this.lock = lock;
  }

  public String getCalledAet()
  {
    return calledAet;
  }

  public void setCalledAet(String calledAet)
  {
    this.calledAet = calledAet;
  }


}
