package com.torbetix.wpk.logic.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.objects.CashBackRequestParameter;
import com.torbetix.wpk.common.objects.CashBackResponse;
import com.torbetix.wpk.common.objects.Dataset;
import com.torbetix.wpk.common.objects.DccRequestParameter;
import com.torbetix.wpk.common.objects.DccResponse;
import com.torbetix.wpk.common.wpkenum.DatasetType;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.common.wpkenum.TerminalDecision;
import com.torbetix.wpk.common.wpkenum.WpkNotification;
import com.torbetix.wpk.logic.paymentlogic.PaymentLogic;
import com.torbetix.wpk.logic.paymentlogic.objects.ContinueTransactionParam;
import com.torbetix.wpk.logic.paymentlogic.objects.ContinueTransactionResult;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionEndParam;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionStartParam;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionStartResult;
import java.nio.file.Files;
import org.junit.Test;
import stubs.ped.PedStandIn;

public class PaymentLogicJobTest {

  /** The POS side of the callbacks: takes notifications, offers no DCC or cashback. */
  static final MessageCallback POS = new MessageCallback() {
    // Every notification is accepted, and every request below gets null, so the POS supplies no
    // action text, dataset, DCC offer or cashback.
    public boolean sendNotification(WpkNotification notification) {
      return true;
    }

    public String sendAction(MsgType msgType, String message) {
      return null;
    }

    public Dataset getDataset(String primaryAccountNumber, DatasetType... datasetTypes) {
      return null;
    }

    public DccResponse getDccOffer(DccRequestParameter dccRequestParameter) {
      return null;
    }

    public CashBackResponse getCashBackResponse(MsgType msgType, CashBackRequestParameter cashBackRequestParameter) {
      return null;
    }
  };

  /** One chip sale: card read and first GENERATE AC, the host's answer, then card removal. */
  static ContinueTransactionResult sale(PedStandIn ped, PaymentLogic logic, String amount, String hostResponse) {
    ped.cardInserted = true;
    TransactionStartParam start = new TransactionStartParam();
    start.setTransactionType("0");
    start.setTotalTransactionAmount(amount);
    TransactionStartResult started = logic.startTransaction(start, POS);
    assertEquals(ResponseCodes.SUCCESS, started.getSuccessfulResponse());
    assertEquals(ped.pan, started.getApplicationPrimaryAccountNumber());
    // The start must decide GO_ONLINE, so every sale here goes on to the host-response step.
    assertEquals(TerminalDecision.GO_ONLINE, started.getTerminalDecision());
    ContinueTransactionParam host = new ContinueTransactionParam();
    // hostResponse is passed as the authorisation response code, and this test uses "00" and "05".
    host.setAuthorisationResponseCode(hostResponse);
    ContinueTransactionResult result = logic.continueTransaction(host);
    // Card removal is checked at the end of each sale, and the next sale sets cardInserted again
    // before it starts.
    assertTrue(logic.endTransaction(new TransactionEndParam(), POS).isCardRemoved());
    return result;
  }

  @Test(timeout = 90000)
  public void salesAreApprovedOrDeclinedAndASwappedPedIsRefused() throws Exception {
    try (PedStandIn ped = new PedStandIn(0).start()) {
      PaymentKernelIntegration kernel = PaymentKernelIntegrationTest.kernel(ped);
      // The returned helper is not used; this call only connects and asserts that connect()
      // succeeded.
      PaymentKernelIntegrationTest.helperCommands(kernel);
      kernel.getPaymentKernelInterface(KernelInterface.PEDCONFIGURATION).getPedConfiguration()
          .configureDevice(PedConfigurationJobTest.configuration(Files.createTempDirectory("ped").toFile()));
      PaymentLogic logic = kernel.getPaymentKernelInterface(KernelInterface.PAYMENTLOGIC).getPaymentLogic();
      assertEquals(ResponseCodes.SUCCESS, logic.initTransaction().getSuccessfulResponse());
      assertEquals(ped.serialNumber, logic.initTransaction().getSerialNumber());

      // Host code "00" must yield crypto info "40", and "05" must yield "00"; both values are
      // compared exactly as they are returned.
      assertEquals("40", sale(ped, logic, "1250", "00").getCryptoInfoData());
      assertEquals("00", sale(ped, logic, "990", "05").getCryptoInfoData());

      ped.serialNumber = "999-000-111";
      assertEquals(ResponseCodes.SERIAL_NUMBER_MISMATCH, logic.initTransaction().getErrorCode());
    }
  }
}
