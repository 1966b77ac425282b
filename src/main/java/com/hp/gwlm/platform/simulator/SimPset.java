package com.hp.gwlm.platform.simulator;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.NoSuchProcessPlatformException;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.PlatformPsetInf;
import com.hp.gwlm.platform.PlatformSession;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Simulated processor sets, kept in memory over the host's CPUs; the host's
 * scheduling is never changed. Pset 0 is the default pset: it starts with
 * all CPUs, lends them to the other psets and keeps CPU 0. The state
 * is static, so every instance in the JVM sees the same psets.
 */
class SimPset extends AbstractPlatform implements PlatformPsetInf
{
    private static final int DEFAULT_PSET = 0;

    /** Host CPU figures, one line per CPU: cpuN user nice system idle iowait */
    private static final String CPU_STAT_FILE = "/proc/stat";

    private static int numProcessors = Runtime.getRuntime().availableProcessors();

    /** Pset id (Long) to its CPUs (BitSet), in id order. */
    private static TreeMap psets = new TreeMap();

    /** Adopted process id (Long) to the pset id (Long) it was placed in. */
    private static Map processes = new HashMap();

    private static SimPset instance = null;

    static
    {
        reset();
    }

    /**
     * Returns the local instance if no session is given, otherwise a new
     * instance for the session; both share the same simulated psets.
     */
    static synchronized SimPset getInstance(PlatformSession s)
    {
        if (s != null)
        {
            return new SimPset(s);
        }
        if (instance == null)
        {
            instance = new SimPset(null);
        }
        return instance;
    }

    private SimPset(PlatformSession s)
    {
        super(s);
    }

    /**
     * Drops all simulated psets and adopted processes: only the default
     * pset remains, holding every CPU of the host.
     */
    static synchronized void reset()
    {
        psets.clear();
        processes.clear();
        BitSet all = new BitSet();
        all.set(0, numProcessors);
        psets.put(new Long(DEFAULT_PSET), all);
    }

    private static BitSet find(long id) throws PlatformException
    {
        if (id < 0)
        {
            throw new PlatformException(MessageKey.INVALID_PSET_ID, new Object[] {Long.toString(id)});
        }
        BitSet cpus = (BitSet) psets.get(new Long(id));
        if (cpus == null)
        {
            throw new PlatformException(MessageKey.PSET_NONEXISTENT, new Object[] {Long.toString(id)});
        }
        return cpus;
    }

    /**
     * Moves ncpu CPUs, lowest numbers first, from one pset to another; the
     * default pset keeps at least one, and CPU 0 always.
     */
    private static void move(long from, long to, long ncpu) throws PlatformException
    {
        BitSet src = find(from);
        BitSet dst = find(to);
        if (ncpu < 0 || ncpu > src.cardinality())
        {
            throw new PlatformException(MessageKey.INSUFFICIENT_CPUS, null);
        }
        if (from == DEFAULT_PSET && ncpu >= src.cardinality())
        {
            throw new PlatformException(MessageKey.LAST_CPU_MSG, null);
        }
        for (int i = src.nextSetBit(from == DEFAULT_PSET ? 1 : 0); ncpu > 0; i = src.nextSetBit(i + 1), ncpu--)
        {
            src.clear(i);
            dst.set(i);
        }
    }

    public boolean isSupported()
    {
        return true;
    }

    public boolean exists(long id)
    {
        synchronized (SimPset.class)
        {
            return psets.containsKey(new Long(id));
        }
    }

    /**
     * Creates a pset with the lowest free id and size CPUs taken from the
     * default pset (0 gives an empty pset).
     */
    public long create(long size) throws PlatformException
    {
        synchronized (SimPset.class)
        {
            if (size < 0 || size >= find(DEFAULT_PSET).cardinality())
            {
                throw new PlatformException(MessageKey.INSUFFICIENT_CPUS, null);
            }
            long id = 1;
            while (psets.containsKey(new Long(id)))
            {
                id++;
            }
            psets.put(new Long(id), new BitSet());
            move(DEFAULT_PSET, id, size);
            return id;
        }
    }

    /**
     * Destroys a pset: its CPUs and processes go back to the default pset.
     */
    public void destruct(long id) throws PlatformException
    {
        synchronized (SimPset.class)
        {
            BitSet cpus = find(id);
            if (id == DEFAULT_PSET)
            {
                throw new PlatformException(MessageKey.INVALID_PSET_ID, new Object[] {Long.toString(id)});
            }
            find(DEFAULT_PSET).or(cpus);
            psets.remove(new Long(id));
            for (Iterator it = processes.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry e = (Map.Entry) it.next();
                if (((Long) e.getValue()).longValue() == id)
                {
                    e.setValue(new Long(DEFAULT_PSET));
                }
            }
        }
    }

    public int getUtilizationSize()
    {
        return numProcessors;
    }

    /**
     * Adds the host's accumulated busy and total time of each CPU of the
     * pset, indexed by CPU number.
     */
    public void computeUtilization(long id, long[] useful, long[] total) throws PlatformException
    {
        BitSet cpus;
        synchronized (SimPset.class)
        {
            cpus = (BitSet) find(id).clone();
        }
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new FileReader(CPU_STAT_FILE));
            String line;
            while ((line = in.readLine()) != null)
            {
                String[] f = line.trim().split("\\s+");
                if (f.length < 6 || !f[0].startsWith("cpu") || f[0].length() == 3)
                {
                    continue;
                }
                int cpu = Integer.parseInt(f[0].substring(3));
                if (cpu < useful.length && cpus.get(cpu))
                {
                    long busy = Long.parseLong(f[1]) + Long.parseLong(f[2]) + Long.parseLong(f[3]);
                    useful[cpu] += busy;
                    total[cpu] += busy + Long.parseLong(f[4]) + Long.parseLong(f[5]);
                }
            }
        }
        catch (IOException e)
        {
            throw new PlatformException(MessageKey.FILE_NO_READ, new Object[] {CPU_STAT_FILE}, e);
        }
        finally
        {
            if (in != null)
            {
                try { in.close(); } catch (IOException e) { }
            }
        }
    }

    public long computeSize(long id) throws PlatformException
    {
        synchronized (SimPset.class)
        {
            return find(id).cardinality();
        }
    }

    /**
     * Moves ncpu CPUs from the default pset into the pset.
     */
    public void acquireCpu(long id, long ncpu) throws PlatformException
    {
        synchronized (SimPset.class)
        {
            move(DEFAULT_PSET, id, ncpu);
        }
    }

    /**
     * Moves ncpu CPUs from the pset back to the default pset.
     */
    public void releaseCpu(long id, long ncpu) throws PlatformException
    {
        synchronized (SimPset.class)
        {
            move(id, DEFAULT_PSET, ncpu);
        }
    }

    public long discoverFirst()
    {
        return discoverNext(-1);
    }

    /**
     * Returns the pset with the next higher id, or -2 after the last one.
     */
    public long discoverNext(long id)
    {
        synchronized (SimPset.class)
        {
            Map tail = psets.tailMap(new Long(id + 1));
            return tail.isEmpty() ? -2L : ((Long) tail.keySet().iterator().next()).longValue();
        }
    }

    /**
     * Gives the minimum (1), maximum (the CPUs not held as the minimum of
     * the other psets) and current size of the pset.
     */
    public void discoverCpu(long id, long[] min, long[] max, long[] current) throws PlatformException
    {
        synchronized (SimPset.class)
        {
            current[0] = find(id).cardinality();
            min[0] = 1;
            max[0] = numProcessors - (psets.size() - 1);
        }
    }

    /**
     * Records the process as placed in the pset; nothing changes on the host.
     */
    public void adopt(long id, long pid) throws PlatformException, NoSuchProcessPlatformException
    {
        synchronized (SimPset.class)
        {
            if (find(id).isEmpty())
            {
                throw new PlatformException(MessageKey.EMPTY_PSET_BIND, null);
            }
            if (!ProcessHandle.of(pid).isPresent())
            {
                throw new NoSuchProcessPlatformException(Long.toString(pid));
            }
            processes.put(new Long(pid), new Long(id));
        }
    }

    /**
     * Returns the pset a process was adopted into, or -1.
     */
    static synchronized long psetOf(long pid)
    {
        Long id = (Long) processes.get(new Long(pid));
        return id == null ? -1 : id.longValue();
    }
}
