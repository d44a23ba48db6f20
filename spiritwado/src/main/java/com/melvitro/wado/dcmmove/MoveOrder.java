/*
 * Collects the MoveInstances that joined one queued move order; removeOrderFromInstanceCache asks
 * MoveQueue to drop each of their instance ids.
 */
package com.melvitro.wado.dcmmove;

import java.util.ArrayList;

public class MoveOrder
{

  private ArrayList moveItems = new ArrayList();

  public MoveOrder(MoveInstance moveInstance)
  {
    addMoveItem(moveInstance);
  }

  public void addMoveItem(MoveInstance moveInstance)
  {
    synchronized (moveItems)
    {
      moveItems.add(moveInstance);
    }
  }

  public void removeOrderFromInstanceCache()
    {
      // An instance attached several times is removed once per entry.
      for (int i=0;i<moveItems.size();i++)
      {
        MoveInstance instance = (MoveInstance)moveItems.get(i);
        MoveQueue.getInstance().removeFromInstanceCache(instance.getInstId());
      }
    }



}
