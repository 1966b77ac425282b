package com.hp.gwlm.repository;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Date;
import java.util.logging.Level;

/**
 * Class to implement the configuration repository lock. The lock is acquired
 * when the configuration information is being edited. However, the actual
 * editing and commiting changes is not done as a part of this lock.
 */
class ConfigLock {

    /**
     * Constructor.
     */
    ConfigLock() {
        name = new File(Utils.getCMSLockFile());
    } // ConfigLock()

    /**
     * Cleans up when an error occurs during acquiring the lock. It first
     * tries to determine who holds the lock. Once that value is obstained
     * it cleans up the related data members.
     */
    private String errorCleanup() {
        // cleanup and determine lock owner
        String owner = "Lock not held.";
        try {
            owner = getCurrentOwner();
        } catch (ConfigException ce) {
            // no op
            Log.log(Level.FINEST, ce);
        }
        try {
            if (lock != null) {
                lock.release();
            }
        } catch (IOException ioe) {
            // no op
            Log.log(Level.FINEST, ioe);
        }
        try {
            if (raf != null) {
                raf.close();
            }
        } catch (IOException ioe) {
            // no op
            Log.log(Level.FINEST, ioe);
        }
        lock = null;
        raf = null;

        return owner;
    } // errorCleanup

    /**
     * Locks the file and the associated lock.
     */
    synchronized long lock(String owner)
            throws ConfigException, ConfigLockException {
        this.owner = owner;

        try {
            if (!name.exists()) {
                raf = null;
                lock = null;
            } else {
                // name does exist, so we need to check for a lock and
                // the who (String)
                if (raf != null || lock != null) {
                    throw new ConfigLockException(
                        MessageKey.REPOSITORY_LOCK_HELD,
                        new Object[] {getCurrentOwner()});
                }
            }

            if (!name.exists()) {
                name.createNewFile();
            }

            try {
                raf = new RandomAccessFile(name, "rw");
                lock = raf.getChannel().tryLock(0, 1, false);
            } catch (IOException e) {
                String holder = errorCleanup();
                throw new ConfigLockException(
                    MessageKey.REPOSITORY_LOCK_HELD,
                    new Object[] {holder});
            } catch (OverlappingFileLockException e) {
                String holder = errorCleanup();
                throw new ConfigLockException(
                    MessageKey.REPOSITORY_LOCK_HELD,
                    new Object[] {holder});
            }

            if (lock == null) {
                String holder = errorCleanup();
                throw new ConfigLockException(
                    MessageKey.REPOSITORY_LOCK_HELD,
                    new Object[] {holder});
            } else {
                // lock has been acquired, so write who and record session ID
                try {
                    raf.seek(0);
                    raf.writeUTF(owner);
                    id = System.currentTimeMillis();

                    // convert id to String so will make writeUTF work
                    // from perspective that don't know what written before
                    raf.writeUTF(Long.toString(id));
                    raf.setLength(raf.getFilePointer());
                } catch (IOException e) {
                    errorCleanup();
                    throw new ConfigException(e);
                }
            }
        } catch (IOException e) {
            errorCleanup();
            throw new ConfigException(e);
        }

        return id;
    } // lock

    /**
     * Unlocks the file and the associated lock.
     */
    synchronized void unlock(long sid)
            throws ConfigException, ConfigLockException {
        if (raf == null || lock == null) {
            throw new ConfigLockException(
                MessageKey.REPOSITORY_LOCK_NOT_HELD);
        } else if (id != sid && sid != OVERRIDE_SESSION_ID) {
            throw new ConfigLockException(
                MessageKey.REPOSITORY_LOCK_NOT_OWN,
                new Object[] {getCurrentOwner()});
        }

        try {
            id = -1;
            lock.release();
            lock = null;
            raf.close();
            raf = null;
        } catch (IOException e) {
            throw new ConfigException(e);
        }
    } // unlock

    /**
     * Get the string representing the current owner of the lock.
     */
    synchronized String getCurrentOwner()
            throws ConfigException {
        try {
            String holder;

            if (raf == null) {
                holder = "Lock not held.";
            } else {
                raf.seek(0);

                holder = raf.readUTF();
                String time = raf.readUTF();
                holder += " (" + new Date(Long.valueOf(time).longValue()) + ")";
            }

            return holder;
        } catch (IOException e) {
            throw new ConfigException(e);
        }
    } // getCurrentOwner

    /**
     * Remove the lock.
     */
    synchronized void remove() {
        name.delete();
    } // remove

    /**
     * Checks if the given ID is valid for the lock.
     *
     * @param sid The session id to be checked
     * @return true if id is valid, false otherwise
     */
    synchronized boolean isValidSession(long sid) {
        assert sid != 0L;
        return id == sid;
    } // isValidSession

    synchronized boolean isLocked() {
        try {
            if (raf == null) {
                return false;
            }

            return raf.getChannel().tryLock(0, 1, false) == null;
        } catch (OverlappingFileLockException e) {
            return true;
        } catch (IOException e) {
            return true;
        }
    }

    public static final long OVERRIDE_SESSION_ID = -1L;

    private File name = null;

    private RandomAccessFile raf = null;

    private FileLock lock = null;

    private String owner = null;

    private long id = -1;

} // class ConfigLock
