/*
 * Hands out one PedConfigurationImpl, built from the PedConnection and TerminalInfo passed to the
 * constructor. It is created on the first getPedConfiguration call and reused afterwards.
 * getPaymentLogic and getHelperCommands always throw UnsupportedOperationException, so this
 * factory serves PED configuration only.
 */
package com.torbetix.wpk.logic.factories;

import com.torbetix.wpk.common.objects.TerminalInfo;
import com.torbetix.wpk.logic.helpercmd.HelperCommands;
import com.torbetix.wpk.logic.paymentlogic.PaymentLogic;
import com.torbetix.wpk.logic.ped.configuration.PedConfiguration;
import com.torbetix.wpk.logic.ped.configuration.impl.PedConfigurationImpl;
import com.torbetix.wpk.physical.comm.PedConnection;

public class PedConfigurationFactory implements PaymentKernelIntegrationFactory {

    private final PedConnection pedConnection;
    private final TerminalInfo terminalInfo;

    private PedConfiguration pedConfiguration;

    public PedConfigurationFactory(PedConnection pedConnection, TerminalInfo terminalInfo) {
        this.pedConnection = pedConnection;
        this.terminalInfo = terminalInfo;
    }

    @Override
    public PedConfiguration getPedConfiguration() {
        // The cache lives in this factory object. Two factories built over the same PedConnection
        // each create their own PedConfigurationImpl, so sharing one configuration means sharing
        // one factory.
        if (pedConfiguration == null) {
            pedConfiguration = new PedConfigurationImpl(pedConnection, terminalInfo);
        }
        return pedConfiguration;
    }

    @Override
    public PaymentLogic getPaymentLogic() {
        throw new UnsupportedOperationException("Operation is not permitted");
    }

    @Override
    public HelperCommands getHelperCommands() {
        throw new UnsupportedOperationException("Operation is not permitted");
    }
}
