package com.torbetix.wpk.logic.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbetix.wpk.common.wpkenum.PedIdentifier;
import com.torbetix.wpk.logic.helpercmd.HelperCommands;
import com.torbetix.wpk.logic.helpercmd.objects.DeviceInfo;
import com.torbetix.wpk.physical.comm.PedConnectionType;
import com.torbetix.wpk.physical.comm.objects.DeviceConnectionDetail;
import org.junit.Test;
import stubs.ped.PedStandIn;

public class PaymentKernelIntegrationTest {

  /** The application's way in: integration, then HELPERCOMMANDS, over loopback TCP to the PED stand-in. */
  static HelperCommands helperCommands(PedStandIn ped) {
    DeviceConnectionDetail detail = new DeviceConnectionDetail("3000", String.valueOf(ped.port()), null,
        PedIdentifier.VERIFONE_P400, PedConnectionType.TCPIP_CLIENT, "T1", "1", "127.0.0.1");
    detail.setTimeOut(500);
    return new PaymentKernelIntegration(detail).getPaymentKernelInterface(KernelInterface.HELPERCOMMANDS)
        .getHelperCommands();
  }

  @Test(timeout = 30000)
  public void helperCommandsReportConnectionAndDeviceInfoFromThePed() throws Exception {
    try (PedStandIn ped = new PedStandIn(0).start()) {
      ped.serialNumber = "401-555-777";
      ped.firmwareVersion = "7.0.2";
      HelperCommands helper = helperCommands(ped);
      assertTrue(helper.connect());
      assertTrue(helper.isConnected());

      DeviceInfo info = helper.getDeviceInfo();
      assertEquals("401-555-777", info.getSerialNumber());
      assertEquals("7.0.2", info.getFirmwareVersion());
      assertEquals("P400", info.getDeviceType());
      assertEquals("12345678", info.getVerifonePtid());
      assertTrue(info.isSredEnable());
      helper.disconnect();
    }
  }
}
