package sts.common;

//---------------------------------------------------------------------------
/**
* An alternative to the Java 2 ReentrantLock for legacy code that uses
* synchronized
* <P>
* A cut-down reentrant lock
*/
//---------------------------------------------------------------------------

public class STSCriticalSection {
    /**  used to hold owner */
    private Thread      owner;
    /**  number of times the owner has locked this object */
    private int lockCount = 0;

    /**
     *  Attempt to lock this object.
     *
     *  If this object is already locked, and the lock was made by a different thread
     *  then the caller is blocked until the lock is released.
     *  <br><br>If this object is not already locked, or the lock was acquired by the current thread
     *  the lock is acquired and the current thread is the owner.
     */
    public synchronized void lock() {
        Thread us = Thread.currentThread();
        // Loop rather than test once: notifyAll wakes every waiter and wait may return spuriously,
        // so each thread must re-check and only one finds the lock free.
        while (!claimableBy(us)) {
            try {
                // The interrupt is swallowed and its status cleared; the thread keeps waiting, so
                // interrupting cannot abandon a lock() call.
                wait();
            }
            catch (InterruptedException ex) {
                //if the wait is interrupted then, in any event, we should continue
                }
            }
        owner = us;
        ++lockCount;
        }

    /** Acquire the lock only if it is not held by yet another thread
     * at the time it is invoked.
     * @return true if the lock was acquired and false otherwise
     */
    public synchronized boolean tryLock() {
      Thread us = Thread.currentThread();
      if (claimableBy(us)) {
        // The monitor is reentrant and the check above passed under the same monitor, so this
        // lock() never waits.
        lock();
        return true;
        }
      else
        return false;

      }
    
     /** Returns true if this lock is either free, or already held by thread t. */
   private boolean claimableBy(Thread t) {
     return owner == null || owner.equals(t);
     }



    /**
     *  Unlock (release) this object.
     */
    public synchronized void unlock() throws IllegalStateException {
        if (lockCount <= 0)
            throw new IllegalStateException("Not locked");
        else if (owner == null)
            throw new IllegalStateException("No owner");
        else {
            Thread us = Thread.currentThread();
            // Only the owner may release the lock
            if (!owner.equals(us)) {
                throw new IllegalStateException("Thread "+us
                                                +" does not own the lock, "+owner
                                                +" does");
                }
            }
        // Only my locks to unlock at this point
        --lockCount;
        // Ownership ends only when every nested lock() has been matched by an unlock().
        if (lockCount == 0) {
            owner = null;
            }

        // Notify all waiting threads that the lock state has changed.
        notifyAll();

        }

}
