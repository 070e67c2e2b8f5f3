/*
 * Replacement for the Visual Cafe runtime timer of this name, which no registry serves: fires an
 * ActionEvent to its listeners after a delay, once or repeatedly. It hands on to javax.swing.Timer.
 */
package symantec.itools.util;

public class Timer extends javax.swing.Timer
{
    /**
     * @param delay milliseconds between start and each event
     * @param repeat true to fire every delay milliseconds until stopped, false to fire once
     */
    public Timer(int delay, boolean repeat)
    {
        super(delay, null);
        setRepeats(repeat);
    }

    /** @return true while the timer is running */
    public boolean isEnabled()
    {
        return isRunning();
    }
}
