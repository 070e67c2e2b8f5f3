/*
 * Connects the external display to the device's message stream when the registry enables it. A
 * TranslatingDisplayMessageListener turns messages into display commands, and a
 * UdpDisplayTextListener sends each command as XML over UDP. The constructor reads the settings
 * and builds that chain once, and eventOccured only passes events along.
 */
package sts.drivers.common.displaymessage;

import java.net.SocketException;
import java.net.UnknownHostException;

import sts.businesslogic.STSTerminal;
import sts.common.STSRegistry;
import sts.common.STSRegistryException;

/**
 * Listens for messages from the device and dispatches the relevant messages to a
 * server.
 */
public class UdpDisplayMessageServer
implements DisplayMessageListener
{
TranslatingDisplayMessageListener displayMessageListener = null;
UdpDisplayTextListener displayTextListener = null;

public UdpDisplayMessageServer(STSTerminal terminal)
throws STSRegistryException
{
    STSRegistry registry = terminal.registry;

    // When the display is disabled, both listeners stay null and eventOccured drops every event.
    if(isEnabled(registry, terminal))
    {
        String language = getLanguage(registry, terminal);
        String serverAddress = getServerAddress(registry);
        int serverPort = getServerPort(registry);
    
        // The language must be exactly two characters long.
        if(language==null || language.length()!=2)
            throw new STSRegistryException("Must specify a target language for externalDisplay");
        if(serverAddress==null)
            throw new STSRegistryException("Must specify a valid server address");

        displayMessageListener = new TranslatingDisplayMessageListener(language);
        // Host lookup and socket creation failures are rethrown as registry exceptions, so a bad
        // address makes construction fail.
        try
        {
            displayTextListener = new UdpDisplayTextListener(serverAddress, serverPort);
        }
        catch(UnknownHostException ex)
        {
            throw new STSRegistryException("No such server " + ex.getMessage());
        }
        catch(SocketException ex)
        {
            throw new STSRegistryException("Could not create UDP socket " + ex.getMessage());
        }
        displayMessageListener.addTextDisplayListener(displayTextListener);
    }
}

public void eventOccured(DisplayMessageEvent event)
{
    if(displayMessageListener!=null)
        displayMessageListener.eventOccured(event);
}

public boolean isEnabled(STSRegistry registry, STSTerminal terminal)
{
    // The terminal argument is not consulted here or in getLanguage.
    return registry.getExternalDisplayEnabled();
}

public String getLanguage(STSRegistry registry, STSTerminal terminal)
{
    return registry.getExternalDisplayUdpServerLanguage();
}

public String getServerAddress(STSRegistry registry)
{
    String address = registry.getExternalDisplayUdpServerServerAddress();
    // Surrounding whitespace is trimmed before the address is resolved.
    return (address==null) ? null : address.trim();
}

public int getServerPort(STSRegistry registry)
{
    return registry.getExternalDisplayUdpServerServerPort();
}
}
