package com.torbetix.wpk.logic.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torbetix.wpk.common.DeviceKeyedInputMessageIndexMapping;
import com.torbetix.wpk.common.KeyedInputMode;
import com.torbetix.wpk.common.MenuStyle;
import com.torbetix.wpk.common.objects.CashBackResponseParameter;
import com.torbetix.wpk.common.objects.DccResponse;
import com.torbetix.wpk.common.exception.WpkExceptionMessages;
import com.torbetix.wpk.common.exception.WpkKernelException;
import com.torbetix.wpk.common.wpkenum.BatteryStatus;
import com.torbetix.wpk.common.wpkenum.PedIdentifier;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.logic.helpercmd.HelperCommands;
import com.torbetix.wpk.logic.helpercmd.objects.DeviceInfo;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayHtmlResult;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayMenuParam;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayMessageParam;
import com.torbetix.wpk.logic.helpercmd.objects.KeyedInputParam;
import com.torbetix.wpk.logic.helpercmd.objects.PrintReceiptParam;
import com.torbetix.wpk.physical.comm.PedConnectionType;
import com.torbetix.wpk.physical.comm.objects.DeviceConnectionDetail;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Map;
import org.junit.Test;
import stubs.ped.PedStandIn;

public class PaymentKernelIntegrationTest {

  /** The application's way in: the integration over loopback TCP to the PED stand-in. */
  static PaymentKernelIntegration kernel(PedStandIn ped) {
    DeviceConnectionDetail detail = new DeviceConnectionDetail("3000", String.valueOf(ped.port()), null,
        PedIdentifier.VERIFONE_P400, PedConnectionType.TCPIP_CLIENT, "T1", "1", "127.0.0.1");
    detail.setTimeOut(500);
    return new PaymentKernelIntegration(detail);
  }

  static HelperCommands helperCommands(PaymentKernelIntegration kernel) {
    // The helper is returned only once connect() has succeeded, and every later helper call in
    // these tests relies on that live connection.
    HelperCommands helper = kernel.getPaymentKernelInterface(KernelInterface.HELPERCOMMANDS).getHelperCommands();
    assertTrue(helper.connect());
    return helper;
  }

  /** Message definition and mapping files: which device message prompts the cashback amount. */
  static File[] messageIndexFiles() throws Exception {
    File definitions = File.createTempFile("messages", ".properties");
    File mapping = File.createTempFile("mapping", ".properties");
    // These files set up the chain the cashback prompt uses later: enter_cashback_amount leads to
    // ENTER_CASHBACK, which leads to index 17.
    Files.writeString(definitions.toPath(), "ENTER_CASHBACK=17\n");
    Files.writeString(mapping.toPath(), "enter_cashback_amount=ENTER_CASHBACK\n");
    return new File[] {definitions, mapping};
  }

  @Test(timeout = 60000)
  public void helperCommandsRunOnThePed() throws Exception {
    try (PedStandIn ped = new PedStandIn(0).start()) {
      ped.serialNumber = "401-555-777";
      ped.firmwareVersion = "7.0.2";
      HelperCommands helper = helperCommands(kernel(ped));
      assertTrue(helper.isConnected());
      DeviceInfo info = helper.getDeviceInfo();
      assertEquals("401-555-777", info.getSerialNumber());
      assertEquals("7.0.2", info.getFirmwareVersion());
      assertEquals("P400", info.getDeviceType());
      assertTrue(info.isSredEnable());
      assertTrue(helper.restartDevice());

      SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
      assertTrue(helper.setDateTime(format.parse("20300102030405")));
      assertEquals("203001020304", format.format(ped.clock()).substring(0, 12));
      helper.abortCommand();

      assertTrue(helper.displayMessages(new DisplayMessageParam("PAY 12.50", 1, true)));
      assertEquals("PAY 12.50", ped.display());
      // Three answers are queued in order. The menu takes "2", which picks its second entry, whose
      // value is "15". The keyed input takes "4711". The HTML page takes "1" as its returned
      // result.
      ped.keys("2", "4711", "1");
      assertEquals("15", helper.showAndGetMenuSelection("TIP?", MenuStyle.NUMERIC_LIST_STYLE, 1000,
          new DisplayMenuParam("10%", "10"), new DisplayMenuParam("15%", "15")).getValue());
      KeyedInputParam room = new KeyedInputParam();
      room.setInputMessage("ROOM");
      room.setMaximumInputLength(4);
      assertEquals("4711", helper.getKeyedInput(room, KeyedInputMode.NUMERIC, 1000).getData());
      // A file upload to a folder path with a name and content must report UPDATE_FILE_SUCCESS.
      assertEquals(ResponseCodes.UPDATE_FILE_SUCCESS, helper.updateFile("WWW/MAPP/", "wpk_tip.html", "<p/>".getBytes()));
      DisplayHtmlResult html = helper.displayHtml("tip.html", Map.of("amount", "12.50"), 2000, true);
      assertEquals("1", html.getReturnedResult());
      assertEquals("12.50", html.getResponseMap().get("amount"));

      assertEquals(ResponseCodes.NO_PRINTING_ERROR, helper.printerStatus());
      assertEquals(ResponseCodes.NO_PRINTING_ERROR, helper.printReceipt(new PrintReceiptParam("TOTAL 12.50\nTHANK YOU")));
      assertTrue(ped.printed().get(0).startsWith("TOTAL 12.50\nTHANK YOU"));
      ped.battery = "0100";
      assertEquals(BatteryStatus.CHARGING, helper.getBatteryStatus());
      assertEquals(ResponseCodes.SUCCESS, helper.setDisplayLanguage("de"));
      assertEquals("DE", ped.language());

      DccResponse offer = new DccResponse();
      offer.setDccAmount(14.2);
      offer.setExchangeRate(1.136);
      offer.setDccCurrencyName("EUR");
      offer.setMerchantCurrencyCodes("GBP");
      offer.setTransactionAmount("1250");
      // ENTER accepts the DCC offer, and the offer's amount of 14.2 comes back as the total, as
      // the string "14.2".
      ped.keys("ENTER");
      assertEquals("14.2", helper.performDccOnDevice(offer).getTotalTransactionAmount());
      // The message index mapping is loaded here, ahead of the cashback calls that prompt for an
      // amount.
      File[] files = messageIndexFiles();
      DeviceKeyedInputMessageIndexMapping.loadMapping(files[0], files[1]);
      // ENTER accepts the offer and 500 is the amount typed. Read on the same scale as the 2001
      // below, this is within the limit of 20 passed in the call.
      ped.keys("ENTER", "500");
      CashBackResponseParameter cashBack = helper.performCashBackOnDevice(20, null);
      assertTrue(cashBack.isCashBackOfferAccepted());
      assertEquals("500", cashBack.getCashBackAmount());
      ped.keys("ENTER", "2001", "CANCEL"); // 20.01 is over a limit of 20, and the second offer is declined
      assertFalse(helper.performCashBackOnDevice(20, null).isCashBackOfferAccepted());
      assertTrue(helper.disconnect());
    }
  }

  @Test(timeout = 30000)
  public void requestsTheCodeRefusesNeverReachThePed() throws Exception {
    try (PedStandIn ped = new PedStandIn(0).start()) {
      PaymentKernelIntegration kernel = kernel(ped);
      HelperCommands helper = helperCommands(kernel);
      // A null file name is refused with UPDATE_FILE_INFO_INVALID, and a blank language is refused
      // with ERROR_INVALID_DATA.
      assertEquals(ResponseCodes.UPDATE_FILE_INFO_INVALID, helper.updateFile("WWW/", null, new byte[1]));
      assertEquals(ResponseCodes.ERROR_INVALID_DATA, helper.setDisplayLanguage(" "));
      KeyedInputParam unknown = new KeyedInputParam();
      unknown.setLanguageFileMessageKey("no_such_prompt");
      // A prompt key that is absent from any loaded mapping makes getKeyedInput throw the
      // invalid-message-key error.
      expect(WpkExceptionMessages.WPK_EXCEPTION_INVALID_MESSAGE_KEY, () -> helper.getKeyedInput(unknown, KeyedInputMode.NUMERIC, 100));
      expect(WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_META_FILE_NOT_FOUND, () -> kernel
          .getPaymentKernelInterface(KernelInterface.PEDCONFIGURATION).getPedConfiguration().upgradeFirmware(1, new File("none")));
    }
  }

  /**
   * Passes only when call throws a WpkKernelException with the message's error code. If call
   * returns normally, fail throws an AssertionError, which this catch does not take.
   */
  static void expect(WpkExceptionMessages message, Runnable call) {
    try {
      call.run();
      fail("expected " + message);
    } catch (WpkKernelException e) {
      assertEquals(message.getErrorCode(), e.getAppErrorCode());
    }
  }
}
