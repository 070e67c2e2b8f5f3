/*
 * Common contract of HelperCommandsFactory, PaymentLogicFactory and PedConfigurationFactory. Each
 * of these builds only one of the three objects and throws for the other two.
 */
package com.torbetix.wpk.logic.factories;

import com.torbetix.wpk.logic.helpercmd.HelperCommands;
import com.torbetix.wpk.logic.paymentlogic.PaymentLogic;
import com.torbetix.wpk.logic.ped.configuration.PedConfiguration;

public interface PaymentKernelIntegrationFactory {

    PedConfiguration getPedConfiguration();
    PaymentLogic getPaymentLogic();
    HelperCommands getHelperCommands();
}
