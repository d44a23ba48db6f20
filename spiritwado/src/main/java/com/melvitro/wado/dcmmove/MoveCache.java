/*
 * Batches pending DICOM move requests by query/retrieve level, so that requests for the same
 * study, series or instance share one order. addMoveOrder settles the level, sometimes by waiting
 * on a per-series LockObject. addMoveItem then either attaches the request to an existing
 * MoveOrder through orderExists or queues it in that level's list and map. move later drains the
 * IMAGE, SERIES and STUDY lists in that order, handing each level's ids and map to a new
 * MoveQueueHandle when the running-move limits allow it.
 */
package com.melvitro.wado.dcmmove;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.wado.WadoCfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.log4j.Category;

public class MoveCache
{

  /**
   * One MoveOrder per study, series or instance id; while an id is present here, later requests
   * for it are attached to that order rather than queued again.
   */
  private HashMap mapStyMove = new HashMap();
  private HashMap mapSerMove = new HashMap();
  private HashMap mapInstMove = new HashMap();

  /**
   * Pending MoveItems per level, in arrival order; move takes them from the front.
   */
  private ArrayList listInstMove = new ArrayList();
  private ArrayList listStyMove = new ArrayList();
  private ArrayList listSerMove = new ArrayList();

  /**
   * Maps a series id to the LockObject of the first request waiting to detect the level; guarded
   * by synchronizing on this table in addMoveOrder.
   */
  private Hashtable mapSeriesMoveCheck = new Hashtable();

  private Category sysLog = Category.getInstance("spirit.archive.WADO");

  public synchronized boolean orderExists(MoveItem item)
  {

    // Lookup goes broadest first, so a pending study order takes the instance even when a series
    // or instance order for it also exists. Each hit appends the MoveInstance again, so the same
    // instance can appear in an order more than once.
    MoveOrder o = (MoveOrder) mapStyMove.get(item.getMoveInstance().getStyId());
    if (o != null)
    {
      o.addMoveItem(item.getMoveInstance());
      return true;
    }
    o = (MoveOrder) mapSerMove.get(item.getMoveInstance().getSerId());
    if (o != null)
    {
      o.addMoveItem(item.getMoveInstance());
      return true;
    }
    o = (MoveOrder) mapInstMove.get(item.getMoveInstance().getInstId());
    if (o != null)
    {
      o.addMoveItem(item.getMoveInstance());
      return true;
    }
    return false;
  }

  /**
   * qrLevel must be IMAGE, SERIES or STUDY; any other value throws.
   */
  private synchronized void addMoveItem(MoveItem item, String qrLevel) throws
    Exception
  {

    // Runs under this object's reentrant monitor, so the check and the insert below can't
    // interleave with another add; a match means the request was attached and nothing is queued.
    if (orderExists(item))
    {
      return;
    }
    if (qrLevel.equals("IMAGE"))
    {
      listInstMove.add(item);
      Object o = mapInstMove.put(item.getMoveInstance().getInstId(),
                                 new MoveOrder(item.getMoveInstance()));
      if (o != null)
      {
        throw new Exception(
          "addMoveItem put new one... but old not null ?????????");
      }
    } else if (qrLevel.equals("SERIES"))
    {
      listSerMove.add(item);
      Object o = mapSerMove.put(item.getMoveInstance().getSerId(),
                                new MoveOrder(item.getMoveInstance()));
      if (o != null)
      {
        throw new Exception(
          "addMoveItem put new one... but old not null ?????????");
      }
    } else if (qrLevel.equals("STUDY"))
    {
      listStyMove.add(item);
      Object o = mapStyMove.put(item.getMoveInstance().getStyId(),
                                new MoveOrder(item.getMoveInstance()));
      if (o != null)
      {
        throw new Exception(
          "addMoveItem put new one... but old not null ?????????");
      }
    } else
    {
      throw new Exception("unsupported qr level >" + qrLevel);
    }

  }

  /*****
   *
   * @param moveItem MoveItem
   * @param qrLevel String wenn die qrLevel null ist muss festgelegt werden welche verwendet werden soll.
   * das geschiet wie folgt:
   * qr level null  -&gt; cfg.:
   * UsedQRLevel             null  -&gt; detect
   *                         anderes -&gt; UsedQRLevel wird verwendet
   *
   * detect -&gt;
   *               ob eine qrLevel anfrage zur gleichen series gerade in arbeit is wenn ja dann
   *               qrLevel SERIES lock releasen und wartenden threads damit mit qrLevel SERIES starten
   *               sonst warten und den qrLevel dann entsprechend initialisieren.
   * @throws Exception
   */
  public void addMoveOrder(MoveItem moveItem, String qrLevel) throws Exception
  {
    WadoCfg cfg = DcmDeviceCfg.getInstance().getWadoCfg();
    // Detection pairs up requests per series. The first request for a series parks a LockObject
    // and waits up to getMaxWaitForQrLevelDetect; a second request for that series within that
    // time releases it, and both use SERIES. Example: two images of series S are requested 50 ms
    // apart with a 500 ms limit, so the second finds the lock and the first wakes with
    // isAutoReleased false. A lone request times out and uses IMAGE.
    if (qrLevel == null && cfg.getUsedQRLevelIfNull() == null) //detect qrLevel for this case
    {
      boolean locked = false;
      //synchronized hier needed da sonst zwar ein MoveCall.move Thread haengen bleibt aber keiner released wird.
      LockObject lock = null;
      // The lookup and the following put or remove share one monitor, so two requests for the same
      // series can't both become the waiting one.
      synchronized (mapSeriesMoveCheck)
      {
        lock = (LockObject) mapSeriesMoveCheck.get(moveItem.getMoveInstance().
          getSerId());
        if (lock != null) //lock de selben series gerade eine IMAGE Anfrage

        {
          sysLog.debug(
            "\n\n auto detect qrLevel lock!=null set level to series ........ releaseLock .... ");
          qrLevel = "SERIES";

          // releaseLock clears autoReleased before notifying, which is how the waiter tells this
          // release apart from a timeout.
          lock.releaseLock(); //thread game over ;-

          mapSeriesMoveCheck.remove(moveItem.getMoveInstance().
                                    getSerId());
        } else
        {
          sysLog.debug(
            "\n\n auto detect qrLevel lock == null ............ lock wait .... ");
          lock = new LockObject("auto detect Series Move " + moveItem.
                                getMoveInstance().
                                getSerId(),
                                cfg.getMaxWaitForQrLevelDetect());
          mapSeriesMoveCheck.put(moveItem.getMoveInstance().
                                 getSerId(), lock);
          locked = true;
        }
      }
      if (locked) //erster thread warten .....
      {
        // Called outside the table's monitor so other requests can reach the table. If the second
        // request released before this call, autoReleased is already false and waitMe returns at
        // once.
        lock.waitMe(); //blockiert bis lock freigegeben
        if (!lock.isAutoReleased())
        {
          sysLog.debug(
            "\n\n auto detect qrLevel lock not AutoReleased  .... set level to series ");
          qrLevel = "SERIES";
        } else
        {
          sysLog.debug(
            "\n\n auto detect qrLevel lock is AutoReleased  .... set level to image ");
          qrLevel = "IMAGE";
          // The two-argument remove drops the entry only while it still maps to this lock.
          mapSeriesMoveCheck.remove(moveItem.getMoveInstance().getSerId(), lock);
        }

      }
    } else if (qrLevel == null) //cfg.getUsedQRLevelIfNull()!=null
    {
      qrLevel = cfg.getUsedQRLevelIfNull();
      sysLog.debug("\n\n use qrLevel from cfg " + qrLevel);
    }

    // qrLevel is non-null here: detected, taken from cfg, or passed in.
    addMoveItem(moveItem, qrLevel);

  }

  public synchronized void move(String client)
  {
    WadoCfg cfg = DcmDeviceCfg.getInstance().getWadoCfg();
    // Counts come from MoveQueue. At or above either configured limit nothing is taken from the
    // lists, so pending items wait for a later move call.
    int actMove = MoveQueue.getInstance().getActRunningMoves();
    int actClientMove = MoveQueue.getInstance().getActRunningMoves(client);
    if (actMove >= cfg.getMaxMoveConnects() ||
        actClientMove >= cfg.getMaxMoveConnectsClient())
    {
      sysLog.debug(
        "\n\n\n\n no more moves now...\n\n\n\n. ");
      sysLog.debug(" ############## actMove >" + actMove +
                   "  MaxMoveConnects >" +
                   cfg.getMaxMoveConnects());
      sysLog.debug(" ############## actClientMove >" +
                   actClientMove +
                   "  MaxMoveConnectsClient >" +
                   cfg.getMaxMoveConnectsClient());

      return;
    }
    sysLog.debug(" ############## actMove >" + actMove +
                 "  MaxMoveConnects >" +
                 cfg.getMaxMoveConnects());
    sysLog.debug(" ############## actClientMove >" + actClientMove +
                 "  MaxMoveConnectsClient >" +
                 cfg.getMaxMoveConnectsClient());

    if (listInstMove.size() > 0)
    {
      ArrayList listNext = new ArrayList();
      // Level code 0 makes addNextObjects collect instance ids; 1 and 2 below select series and
      // study ids.
      String called = addNextObjects(listInstMove, listNext, 0);
      String iscIds[] = (String[])listNext.
          toArray(new String[listNext.size()]);
      new MoveQueueHandle(iscIds, "IMAGE", mapInstMove, client, called);
    }

    if (listSerMove.size() > 0)
    {
      ArrayList listNext = new ArrayList();
      String called = addNextObjects(listSerMove, listNext, 1);
      String iscIds[] = (String[])listNext.toArray(new String[listNext.size()]);
      new MoveQueueHandle(iscIds, "SERIES", mapSerMove, client, called);
    }

    if (listStyMove.size() > 0)
    {
      ArrayList listNext = new ArrayList();
      String called = addNextObjects(listStyMove, listNext, 2);
      String iscIds[] = (String[])listNext.
          toArray(new String[listNext.size()]);
      new MoveQueueHandle(iscIds, "STUDY", mapStyMove, client, called);
    }

  }

  private String addNextObjects(ArrayList availableObjects,
                                ArrayList listAddedInstances, int what)
  {

    //add other instances
    boolean first = true;
    String called = null;
    // the head element is removed in each pass, so i stays 0
    for (int i = 0; i < availableObjects.size(); )
    {
      MoveItem item = (MoveItem)availableObjects.get(i);
      if (first)
      {
        first = false;
        // Appending an empty string turns a null AET into the text "null", so null AETs compare
        // equal to each other; it is turned back into null before returning.
        called = (item.getCalledAet() + "");
      } else
      {
        if (!called.equals(item.getCalledAet() + ""))
        {
          sysLog.debug(
            "MoveCache.move calledAet changed . act :" +
            called + " new :" + item.getCalledAet() +
            " ... handle in next order");
          // A different AET ends this batch and stays at the head of the list. Example: AETs A, A,
          // B yield ids for the first two and leave B queued.
          break;
        }

      }

      if (what==0)
        listAddedInstances.add(item.getMoveInstance().getInstId());
      else if(what==1)
        listAddedInstances.add(item.getMoveInstance().getSerId());
      else if(what==2)
        listAddedInstances.add(item.getMoveInstance().getStyId());

      availableObjects.remove(i);
    }

    // called is set only in the first pass, so callers must pass a non-empty list, as move does.
    if (called.equalsIgnoreCase("null"))
      called = null;

    return called;

  }
}
