/*
 * Keeps one MoveInstance per instance id so that repeated requests for the same instance share it;
 * every method synchronizes on the map. addInstance creates or reuses the instance and returns a
 * new MoveItem for the request, and removeInstance drops the entry and releases all its waiting
 * items.
 */
package com.melvitro.wado.dcmmove;

import com.melvitro.dto.filelocation.FileLocationDto;

import java.util.HashMap;

import org.apache.log4j.Category;

public class MoveInstanceCache
{

  private HashMap map = new HashMap();
  private Category sysLog = Category.getInstance("spirit.archive.WADO");

  public MoveInstanceCache()
  {
  }

  public MoveItem addInstance(String pTsx, String styId, String serId, String instId,int frameNr,
                          FileLocationDto pFl, String calledAet) throws Exception
  {
     MoveItem item=null;
     MoveInstance instance=null;
     synchronized (map)
    {
      // Only the first request for an id gets an item with isNewInstance true; for a reused
      // instance the given study and series ids are ignored.
      instance=(MoveInstance) map.get(instId);
      if (instance!=null)
      {
         item = instance.add(frameNr, false, calledAet);
      } else
      {
        instance=new MoveInstance(styId, serId, instId);
        item = instance.add(frameNr, true, calledAet);
        map.put(instId,instance);
      }

      // A null location keeps any fl and tsx set by an earlier call; a non-null one replaces both.
      if (pFl!=null)
      {
        instance.setFl(pFl, pTsx);
      }
    }

    return item;
  }

  public MoveInstance getInstance(String key)
  {
    synchronized (map)
    {
      return (MoveInstance)map.get(key);
    }
  }
  public void removeInstance(String key)
  {
    synchronized (map)
    {
      MoveInstance instance = (MoveInstance)map.remove(key);
      if (instance != null)
      {
        sysLog.debug(
          "MoveInstanceCache removeInstance instance found !!!!!! key >" +
          key + " cache Size >" + map.size());
        // Locks are released after the entry is removed, so a woken caller that looks the id up
        // again finds nothing.
        instance.releaseLocks();
      }else
      {
        sysLog.debug(
          "MoveInstanceCache removeInstance instance not found !!!!!! key >" +
          key + " cache Size >" + map.size());
      }
    }
  }
  public int size()
  {
    return map.size();
  }

}
