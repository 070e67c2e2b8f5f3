package sts.drivers.cardholder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import symantec.itools.util.Timer;

/**
 * Class for polling the Card Reader
 */

class STSGenericCardReaderDriverPoller implements ActionListener {

    /**
     * Fires every 500 ms and, with the second argument true, repeats until stopped.
     */
    private Timer timer;
    private STSGenericCardReaderDriver driver;

    /**
     * Constructor
     * @param driver Driver to access
     */
    public STSGenericCardReaderDriverPoller(STSGenericCardReaderDriver driver) {
        timer=new Timer(500,true);
        timer.addActionListener(this);
        this.driver=driver;
    }

    /**
     * Honours Timer event
     */
    public void actionPerformed(ActionEvent e) {
        // Runs on the timer's thread, so checkForStatusUpdate must cope with being called
        // alongside other driver work.
        driver.checkForStatusUpdate();
    }

    /**
     * Turn Timer off
     */
    public void off() {
        // Checks state first, so off() and on() can be called repeatedly without harm.
        if(timer.isEnabled())
            timer.stop();
    }

    /**
     * Turn Timer on
     */
    public void on() {
        if(!timer.isEnabled())
            timer.start();
    }

    public boolean isOn() {
        return timer.isEnabled();
    }
}
