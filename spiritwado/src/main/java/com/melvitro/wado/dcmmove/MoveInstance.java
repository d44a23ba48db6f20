/*
 * Groups the MoveItems, one per frame request, that target a single instance id, together with
 * that instance's study and series ids, its status, and the fl and tsx values set through setFl.
 * MoveInstanceCache creates and shares these, and releaseLocks wakes every item still waiting on
 * its lock.
 */
package com.melvitro.wado.dcmmove;

import com.melvitro.dto.filelocation.FileLocationDto;

import java.util.ArrayList;

import org.apache.log4j.Category;

public class MoveInstance
{

  private ArrayList listItems = new ArrayList();
  private FileLocationDto fl = null;
  private String styId, instId, serId;
  private String tsx;
  /**
   * Starts at STATUS_ADDED_TO_QUEUE; the other two values are reached only through setStatus.
   */
  private int status = STATUS_ADDED_TO_QUEUE;

  public static final int STATUS_ADDED_TO_QUEUE = 0;
  public static final int STATUS_REQUESTED = 1;
  public static final int STATUS_RECEIVED = 2;

  private Category sysLog = Category.getInstance("spirit.archive.WADO");

  public MoveInstance(String pStyId, String pSerId, String pInstId)
  {
    this.styId = pStyId;
    this.serId = pSerId;
    instId = pInstId;
    sysLog.debug("new MoveInstance styId:" + pStyId + ", serId:" + pSerId +
                 ", instId:" + pInstId);
  }

  public MoveItem add(int frameNr, boolean isNewInstance, String calledAet)
  {
    // Each MoveItem builds its own LockObject, so releaseLocks has to release every item one by
    // one.
    MoveItem item = new MoveItem(frameNr, this, isNewInstance, calledAet);
    listItems.add(item);
    return item;
  }

  public void releaseLocks()
  {
    sysLog.debug("MoveInstance releaseLocks .... size >" + listItems.size());
    // An item whose lock isn't held yet is only marked released, and its later lock() call then
    // returns at once.
    for (int i = 0; i < listItems.size(); i++)
    {
      ( (MoveItem) listItems.get(i)).releaseLock();
    }
  }

  public String getInstId()
  {
    return instId;
  }

  public String getSerId()
  {
    return serId;
  }

  public String getStyId()
  {
    return styId;
  }

  public ArrayList getListItems()
  {
    return listItems;
  }

  public int getStatus()
  {
    return status;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public FileLocationDto getFl()
  {
    return fl;
  }

  public void setFl(FileLocationDto fl, String tsx)
  {
    this.fl = fl;
    this.tsx = tsx;
  }

  public String getTsx()
  {
    return tsx;
  }

  public void setTsx(String tsx)
  {
    this.tsx = tsx;
  }

}
