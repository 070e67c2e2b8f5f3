package sts.businesslogic;

/**
 * Interface used as part of the callbacks used to notify listeners of the progress of
 * reading application data for a payment system.
 */
public interface ReadApplicationDataEventSource {

    void addReadApplicationDataProgress(STSReadApplicationDataProgress listener);

    /**
     * Drops every registered listener at once, unlike the single-listener removal below.
     */
    void clearReadApplicationDataListeners();

    void removeReadApplicationDataProgress(STSReadApplicationDataProgress listener);
}
