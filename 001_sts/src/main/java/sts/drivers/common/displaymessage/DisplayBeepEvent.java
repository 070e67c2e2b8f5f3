package sts.drivers.common.displaymessage;

/**
 * Describes a request to sound the beeper a given number of times, delivered to
 * DisplayTextListener through its second eventOccured overload.
 */
public interface DisplayBeepEvent
{
    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the number of times that the beeper needs to be activated.
     *
     * @return  number of times that the beeper needs to be activated.
     */
    int getNumberOfBeeps(  );
}
