/*
 * Builds a PedConnection from a DeviceConnectionDetail and hands out one of three factories
 * (configuration, payment logic, helper commands), all sharing that connection and a single
 * TerminalInfo. The constructor records the terminal and instance ids in the logging context and
 * in TerminalInfo. setParams can later override those ids, and when it is given a socket it
 * rebuilds the connection and all three factories. Otherwise each factory is created on its first
 * request and then cached, so a caller that fetched a factory before a socket change still holds
 * one bound to the old connection.
 */
package com.torbetix.wpk.logic.integration;

import com.torbetix.wpk.common.objects.TerminalInfo;
import com.torbetix.wpk.logic.factories.HelperCommandsFactory;
import com.torbetix.wpk.logic.factories.PaymentKernelIntegrationFactory;
import com.torbetix.wpk.logic.factories.PaymentLogicFactory;
import com.torbetix.wpk.logic.factories.PedConfigurationFactory;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpk.physical.comm.PedConnectionFactory;
import com.torbetix.wpk.physical.comm.objects.DeviceConnectionDetail;
import com.torbetix.wpt.commons.logging.WpLoggerContext;

import java.net.Socket;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class PaymentKernelIntegration {

    private PedConnection pedConnection;
    private TerminalInfo terminalInfo = new TerminalInfo();
    private PaymentKernelIntegrationFactory pedConfigurationFactory;
    private PaymentKernelIntegrationFactory paymentLogicFactory;
    private PaymentKernelIntegrationFactory helperCommandsFactory;
    private DeviceConnectionDetail deviceConnectionDetail;

    public PaymentKernelIntegration(DeviceConnectionDetail deviceConnectionDetail) {
        // Both ids must be non-null before either is copied into TerminalInfo; if one is missing,
        // TerminalInfo keeps its defaults, yet both values are still handed to the logging context
        // below.
        if (deviceConnectionDetail.getInstanceId() != null && deviceConnectionDetail.getTerminalId() != null) {
            terminalInfo.setTerminalId(deviceConnectionDetail.getTerminalId());
            terminalInfo.setInstanceId(deviceConnectionDetail.getInstanceId());
        }
        this.deviceConnectionDetail = deviceConnectionDetail;
        this.pedConnection = new PedConnectionFactory().getPedConnection(deviceConnectionDetail);
        WpLoggerContext.setParam("gatewayTid", deviceConnectionDetail.getTerminalId());
        WpLoggerContext.setParam("instanceId", deviceConnectionDetail.getInstanceId());
    }

    /**
     * An empty or null id is skipped and leaves the earlier value in place; a non-empty id is
     * written to the logging context, TerminalInfo and the shared connection detail.
     */
    public void setParams(String terminalId, String instanceId, Socket socketConnection) {
        if (StringUtils.isNotEmpty(terminalId)) {
            WpLoggerContext.setParam("gatewayTid", terminalId);
            terminalInfo.setTerminalId(terminalId);
            this.deviceConnectionDetail.setTerminalId(terminalId);
        }

        if (StringUtils.isNotEmpty(instanceId)) {
            WpLoggerContext.setParam("instanceId", instanceId);
            terminalInfo.setInstanceId(instanceId);
            this.deviceConnectionDetail.setInstanceId(instanceId);
        }

        // The socket is stored on the detail before the connection is rebuilt from it. The three
        // factories are then recreated eagerly, because the cached ones would otherwise keep using
        // the previous connection.
        if (Objects.nonNull(socketConnection)){
            this.deviceConnectionDetail.setSocketConnection(socketConnection);
            this.pedConnection = new PedConnectionFactory().getPedConnection(deviceConnectionDetail);
            this.helperCommandsFactory = new HelperCommandsFactory(pedConnection, terminalInfo);
            this.paymentLogicFactory = new PaymentLogicFactory(pedConnection, terminalInfo);
            this.pedConfigurationFactory = new PedConfigurationFactory(pedConnection, terminalInfo);
        }
    }

    /**
     * Switching on a null argument throws NullPointerException; the default branch is reached only
     * by a constant that has no case here.
     */
    public PaymentKernelIntegrationFactory getPaymentKernelInterface(KernelInterface initializeInterfaceType) {
        switch (initializeInterfaceType) {
            case PEDCONFIGURATION:
                return getPedConfigurationFactory();
            case PAYMENTLOGIC:
                return getPaymentLogicFactory();
            case HELPERCOMMANDS:
                return getHelperCommandsFactory();
            default:
                throw new UnsupportedOperationException("Operation is not permitted");
        }
    }

    /**
     * Builds the factory over the current connection and TerminalInfo on the first call, then
     * returns that same instance until setParams replaces it.
     */
    private PaymentKernelIntegrationFactory getPedConfigurationFactory() {
        if (pedConfigurationFactory == null) {
            pedConfigurationFactory = new PedConfigurationFactory(pedConnection, terminalInfo);
        }
        return pedConfigurationFactory;
    }

    /**
     * Same lazy pattern as the configuration factory.
     */
    private PaymentKernelIntegrationFactory getPaymentLogicFactory() {
        if (paymentLogicFactory == null) {
            paymentLogicFactory = new PaymentLogicFactory(pedConnection, terminalInfo);
        }
        return paymentLogicFactory;
    }

    /**
     * Same lazy pattern; a socket passed to setParams replaces this cached instance.
     */
    private PaymentKernelIntegrationFactory getHelperCommandsFactory() {
        if (helperCommandsFactory == null) {
            helperCommandsFactory = new HelperCommandsFactory(pedConnection, terminalInfo);
        }
        return helperCommandsFactory;
    }
}
