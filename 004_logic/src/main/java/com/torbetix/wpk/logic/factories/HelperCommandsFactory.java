/*
 * Hands out one HelperCommandsImpl, built from the PedConnection and TerminalInfo given to the
 * constructor and created on the first getHelperCommands call. getPedConfiguration and
 * getPaymentLogic always throw UnsupportedOperationException. A caller holding this object as a
 * PaymentKernelIntegrationFactory must therefore ask it only for helper commands.
 */
package com.torbetix.wpk.logic.factories;

import com.torbetix.wpk.common.objects.TerminalInfo;
import com.torbetix.wpk.logic.helpercmd.HelperCommands;
import com.torbetix.wpk.logic.helpercmd.impl.HelperCommandsImpl;
import com.torbetix.wpk.logic.paymentlogic.PaymentLogic;
import com.torbetix.wpk.logic.ped.configuration.PedConfiguration;
import com.torbetix.wpk.physical.comm.PedConnection;

public class HelperCommandsFactory implements PaymentKernelIntegrationFactory {

    private final PedConnection pedConnection;
    private final TerminalInfo terminalInfo;

    private HelperCommands helperCommands;

    public HelperCommandsFactory(PedConnection pedConnection, TerminalInfo terminalInfo) {
        this.pedConnection = pedConnection;
        this.terminalInfo = terminalInfo;
    }

    @Override
    public PedConfiguration getPedConfiguration() {
        throw new UnsupportedOperationException("Operation is not permitted");
    }

    @Override
    public PaymentLogic getPaymentLogic() {
        throw new UnsupportedOperationException("Operation is not permitted");
    }

    @Override
    public HelperCommands getHelperCommands() {
        // The field is null only until the first call, and later calls return that same object.
        // Every caller of this factory therefore shares one HelperCommandsImpl and whatever state
        // it keeps.
        if (helperCommands == null) {
            helperCommands = new HelperCommandsImpl(pedConnection, terminalInfo);
        }
        return helperCommands;
    }

}
