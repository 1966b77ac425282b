package com.hp.gwlm.cms;

import com.hp.gwlm.common.GwlmLongProperty;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.node.NodePort;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.security.Security;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.TimedThreadedQueue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.TreeMap;
import java.util.logging.Level;

/**
* Caches NodeMgr references, keyed by host address.
*/

public class NodeMgrCache
{
  private TreeMap nodes = new TreeMap();

  // Thread pool for Lookup requests
  private static LookupQueue lookupQueue;

  /**
  * Instantiate a lookupQueue with a timeout value.
  */
  static
  {
    NodeMgrCacheLookupTimeout prop = new NodeMgrCacheLookupTimeout();
    lookupQueue = new LookupQueue(prop.getValue());

  }

  /**
  * Constructor; queues NodeMgr lookups for the hosts of all deployed
  * resource domains.
  */
  public NodeMgrCache() throws ConfigException, RemoteException
  {
    ResourceDomainDescriptor[] rdds = ConfigMediator.listRDDs();
    for (int i = 0; i < rdds.length; i++)
      if (rdds[i].isDeployed())
        try
        {
          setupNodeMgr(rdds[i]);
        }
        catch (Exception ex)
        {
          Log.log(Level.SEVERE, ex);
        }
  }

  private void setupNodeMgr(ResourceDomainDescriptor rdd) throws UnknownHostException, Exception
  {
    assert (rdd.isDeployed());

    /**
     * Queue the RMI lookup so we can handle a timeout in case the remote host
     * is unreachable.
     */
    String[] hosts = rdd.getAllHosts();
    for (int i = 0; i < hosts.length; i++)
      lookupQueue.enqueue(new LookupRequest(hosts[i], this));
  }

  /**
  * Returns a live reference to the NodeMgr running on the specified host.
  */
  public NodeMgr getRemoteNode(String host)
    throws UnknownHostException, Exception
  {
    String address = null;
    // ALWAYS try to get the host address first
    try
    {
      address = InetAddress.getByName(host).getHostAddress();
    }
    catch (UnknownHostException ex)
    {
      Log.log(Level.SEVERE, ex);
      throw ex;
    }

    /*
     * Is the NodeMgr already cached? If not, submit a lookup request.
     */
    synchronized (this)
    {
      if (!nodes.containsKey(address))
        lookupQueue.enqueue(new LookupRequest(host, this));
    }

    /*
     * Now let's wait for the lookup to complete.
     */
    while (true)
    {
      synchronized (this)
      {
        Object o = nodes.get(address);

        if ((o != null) && (o instanceof NodeMgr))
          return (NodeMgr) o;
        else if ((o != null) && (o instanceof Exception))
        {
          Exception e = (Exception) nodes.remove(address);
          Log.fine("throwing " + e);
          throw e;
        }

        // If there is nothing in the cache right now, wait about 20
        // seconds for each request in our queue.
        long timeout = lookupQueue.size() * 2 * 10 * 1000L;

        // Don't wait less than 1 minute for the lookup.
        timeout = Math.max(timeout, 60 * 1000);

        wait(timeout);

        // If the cache still does not have an entry for this NodeMgr, put
        // ourselves back in the queue... not very clever but seems ok
        if (!nodes.containsKey(address))
          lookupQueue.enqueue(new LookupRequest(host, this));
      }
    }
  }

  /**
  Removes cache item with the ip address passed in
  @param ipAddr
  */
  public void remove(String ipAddr)
  {
    nodes.remove(ipAddr);
  }

  /**
  Save the value in the cache with address as the key.
  
  @param address
  @param o
  */
  final synchronized void put(String address, Object o)
  {
    nodes.put(address, o);
    notifyAll();
  }

  /**
  @return true if the cache contains the address.
  
  @param address
  */
  final synchronized boolean contains(String address)
  {
    if (nodes.containsKey(address))
    {
      notifyAll();
      return true;
    }
    else
      return false;
  }

  static class LookupRequest
  {
    private String host;
    private NodeMgrCache cache;

    LookupRequest(String host, NodeMgrCache cache)
    {
      this.host = host;
      this.cache = cache;
    }

    final String getHost()
    {
      return host;
    }

    final NodeMgrCache getCache()
    {
      return cache;
    }
  }

  static class LookupQueue extends TimedThreadedQueue
  {
    private String address;

    LookupQueue(long timeout)
    {
      super("NodeMgr Lookup Queue", timeout);
    }

    public boolean timedProcess(Object item)
      throws Exception
    {
      assert (item instanceof LookupRequest);

      NodeMgr node;
      LookupRequest req = (LookupRequest) item;
      String host = req.getHost();
      address = null;

      // ALWAYS try to get the host address first
      try
      {
        address = InetAddress.getByName(host).getHostAddress();
        //since we are not synchronized, have our own contains method, where we synchronize
        if (req.getCache().contains(address))
          return true;

        node = (NodeMgr) Security.lookup(host, "GWLMNodeManager", new NodePort());
        Log.finest("putting " + address + " for host " + host);
        req.getCache().put(address, node);
      }
      catch (IOException e)
      {
        Log.fine("IO failure on lookup " + host);

        // Only add the exception if we know we have an associated
        // address
        if (address != null)
          req.getCache().put(address, e);
      }

      return true;
    }

    public boolean onTimeout(Object item)
    {
      assert (item instanceof LookupRequest);
      LookupRequest req = (LookupRequest) item;
      String host = req.getHost();
      Log.fine("Timeout looking up NodeMgr for " + host + ", " + address);
      synchronized (req.getCache())
      {
        if (address != null)
        {
          req.getCache().put(address, new IOException(
                                      "Timeout looking up " + host));
        }
      }
      return true;
    }
  }

  static class NodeMgrCacheLookupTimeout
    extends GwlmLongProperty
  {
    NodeMgrCacheLookupTimeout()
    {
      super("CMS", "com.hp.gwlm.cms.nodemgrcache.timeout", 10L);
    }

    public final long getValue()
    {
      return super.getValue() * 1000L;
    }
  }
}
