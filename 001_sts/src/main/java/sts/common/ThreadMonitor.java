package sts.common;

import java.util.Enumeration;
import java.util.Hashtable;

import sts.logging.application.STSAppLog;

/**
 * Thread monitoring alerts for a thread.
 *
 * <p>Listeners are alerted whenever the delay expires without the timer having been reset.</p>
 */
public class ThreadMonitor
{
    public ThreadMonitor(long delay)
    {
        // The timer starts at construction, but start() resets it, so the first alert comes one
        // delay after start.
        thread = new ThreadMonitorThread(delay);
    }

    /**
     * Starts the thread.
     */
    public void start()
    {
        thread.start();
    }

    /**
     * Resets the timer.
     */
    public void resetTimer()
    {
        thread.resetTimer();
    }

    /**
     * Stops the monitoring thread.
     */
    public void close()
    {
        thread.close();
    }

    /**
     * Cleanup operations, use to close the polling thread using its close method.
     */
    protected void finalize()
    {
        // Stops the monitor thread if this wrapper is collected without close() being called.
        thread.close();
    }
        
    /**
     * Adds a thread failure listener to receive thread failure events.
     * 
     * @param listener  the ThreadFailureListener callback interface to receive thread failure events
     */
    public void addThreadFailureListener(ThreadFailureListener listener)
    {
        thread.addThreadFailureListener(listener);
    }

    /**
     * Removes a thread failure listener, so it will no longer receive thread failure events.
     *
     * @param listener  the ThreadFailureListener callback interface to receive thread failure events
     */
    public void removeThreadFailureListener(ThreadFailureListener listener)
    {
        thread.removeThreadFailureListener(listener);
    }

    /**
     * Implemented by callback objects that need to be notified of thread failure events.
     */
    public interface ThreadFailureListener
    {
        /** THIS METHOD MUST BE NON-BLOCKING, IT MUST NOT PERFORM ANY CPU INTENSIVE OR SYNCHRONIZATION TASKS.
            It is called by the monitor thread.  Every effort should be made to get it back to the caller as
            soon as possible.  If a lengthy task needs to be performed, perform all parameter extraction etc,
            and then initiate a new thread and return from this method.

            Called when the delay has expired. */
        public void threadFailureEventOccurred();
    }

    private ThreadMonitorThread thread;

    private static class ThreadMonitorThread extends Thread
    {
        private STSAppLog log = STSAppLog.getLogger(ThreadMonitorThread.class);

        /** Cleared by close() to stop the thread. */
        private boolean open = true;
        private final long delay;
        /**
         * Volatile so that resets from other threads reach the monitor loop without locking.
         */
        private volatile long alertTime;
        /**
         * Hashtable is synchronized, so listeners can be added while alerts fire; the listener is
         * both key and value, so duplicates register once.
         */
        private final Hashtable listeners = new Hashtable();

        /**
         * Creates the monitor thread with the specified delay, in milliseconds.
         */
        public ThreadMonitorThread(long delay)
        {
            this.delay = delay;
            this.alertTime = System.currentTimeMillis() + delay;
        }
        
        public synchronized void close()
        {
            open = false;
            notifyAll();
        }       

        public void resetTimer()
        {
            alertTime = System.currentTimeMillis() + delay;
        }

        public void start()
        {
            resetTimer();
            setName("ThreadMonitor");
            // A daemon thread does not keep the VM alive.
            setDaemon(true);
            super.start();
        }

        /**
         * run holds the monitor all the time, but wait releases it so that close() can get in and
         * notifyAll can wake it.
         */
        public synchronized void run()
        {
           log.trace("run", "Starting");
           
           while(open)
           {
               // The delay is worked out again after each wake, so a reset during a wait just puts
               // off the alert.
               long delay = alertTime - System.currentTimeMillis();
               if(delay <= 0)
               {
                   // Listeners run while the monitor is held, so a blocking listener also holds up
                   // close().
                   fireAlerts();
                   // Alerts then repeat every delay until the timer is reset or the monitor is
                   // closed.
                   resetTimer();
               }
               else
               {
                   try
                   {
                       wait(delay);
                   }
                   catch(InterruptedException e)
                   {
                   }
               }
           }

           log.trace("run", "Complete");
        }
        
        private void fireAlerts()
        {
            Enumeration i = listeners.keys();
            while(i.hasMoreElements())
            {
                ThreadFailureListener listener = (ThreadFailureListener) i.nextElement();
                listener.threadFailureEventOccurred();
            }
        }
        
        public void addThreadFailureListener(ThreadFailureListener listener)
        {
            listeners.put(listener, listener);
        }

        public void removeThreadFailureListener(ThreadFailureListener listener)
        {
            listeners.remove(listener);
        }
    }
}
