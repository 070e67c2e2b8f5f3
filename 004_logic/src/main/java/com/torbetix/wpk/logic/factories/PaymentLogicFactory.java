/*
 * Hands out one PaymentLogicImpl, built from the PedConnection and TerminalInfo passed to the
 * constructor. It is created on the first getPaymentLogic call and reused afterwards. The other
 * two factory methods always throw UnsupportedOperationException, so this factory serves payment
 * logic only.
 */
package com.torbetix.wpk.logic.factories;

import com.torbetix.wpk.common.objects.TerminalInfo;
import com.torbetix.wpk.logic.helpercmd.HelperCommands;
import com.torbetix.wpk.logic.paymentlogic.PaymentLogic;
import com.torbetix.wpk.logic.paymentlogic.impl.PaymentLogicImpl;
import com.torbetix.wpk.logic.ped.configuration.PedConfiguration;
import com.torbetix.wpk.physical.comm.PedConnection;

public class PaymentLogicFactory implements PaymentKernelIntegrationFactory {

    private final PedConnection pedConnection;
    private final TerminalInfo terminalInfo;

    private PaymentLogic paymentLogicImpl;

    public PaymentLogicFactory(PedConnection pedConnection, TerminalInfo terminalInfo) {
        this.pedConnection = pedConnection;
        this.terminalInfo = terminalInfo;
    }

    @Override
    public PedConfiguration getPedConfiguration() {
        throw new UnsupportedOperationException("Operation is not permitted");
    }

    @Override
    public PaymentLogic getPaymentLogic() {
        // The constructor stores its arguments without checks, so the instance is built from
        // whatever connection and terminal info were supplied. Because the result is cached here,
        // replacing the connection later means creating a new factory.
        if (paymentLogicImpl == null) {
            paymentLogicImpl = new PaymentLogicImpl(pedConnection, terminalInfo);
        }
        return paymentLogicImpl;
    }

    @Override
    public HelperCommands getHelperCommands() {
        throw new UnsupportedOperationException("Operation is not permitted");
    }


}
