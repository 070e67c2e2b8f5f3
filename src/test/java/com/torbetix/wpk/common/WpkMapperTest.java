/*
 * Tests DeviceWrapperMapper's conversions between driver-side and wrapper-side device objects. One
 * test fills a transaction-start driver result, maps it, and checks every value set on it comes
 * back from the wrapper result. The other test writes a message definition file and a prompt
 * mapping file and loads them through the static DeviceKeyedInputMessageIndexMapping.loadMapping.
 * It checks that the mapper turns a keyed-input prompt key into its numeric device message index.
 * It then points the mapping at an undefined name and expects the reload to fail with an
 * application error code.
 */
package com.torbetix.wpk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbetix.wpk.common.exception.WpkKernelException;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.hal.device.driver.objects.KeyedInputDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverResult;
import com.torbetix.wpk.hal.device.wrapper.objects.DeviceWrapperMapper;
import com.torbetix.wpk.hal.device.wrapper.objects.KeyedInputWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.TransactionStartWrapperResult;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.Test;

public class WpkMapperTest {

  /**
   * JUnit 4 builds a new test object for each test method, so this mapper is not shared between
   * the tests.
   */
  private final DeviceWrapperMapper mapper = new DeviceWrapperMapper();

  @Test
  public void driverResultReachesTheWrapperWithInheritedAndOwnProperties() {
    // Each value set here has a matching assertion below, so a field the mapper drops fails the
    // test.
    TransactionStartDriverResult driverResult = new TransactionStartDriverResult();
    driverResult.setApplicationPrimaryAccountNumber("4761739001010010");
    driverResult.setSuccessfulResponse(ResponseCodes.SUCCESS);
    driverResult.setContactlessMode(true);
    driverResult.setAvailableApplications(Collections.singletonMap("A0000000031010", "VISA"));
    driverResult.setFallback(true);

    TransactionStartWrapperResult wrapperResult = mapper.mapTransactionStartResultDriverToWrapper(driverResult);

    assertEquals("4761739001010010", wrapperResult.getApplicationPrimaryAccountNumber());
    assertEquals(ResponseCodes.SUCCESS, wrapperResult.getSuccessfulResponse());
    assertTrue(wrapperResult.isContactlessMode());
    assertEquals("VISA", wrapperResult.getAvailableApplications().get("A0000000031010"));
    assertTrue(wrapperResult.isFallback());
  }

  @Test
  public void keyedInputPromptKeyBecomesTheDeviceMessageIndex() throws Exception {
    // The definitions file gives a name its index and the mapping ties a prompt key to that name,
    // so enter_cashback_amount leads to ENTER_CASHBACK, which leads to 26.
    File definitions = File.createTempFile("messages", ".properties");
    File mappings = File.createTempFile("mapping", ".properties");
    Files.write(definitions.toPath(), "ENTER_CASHBACK=26\n".getBytes());
    Files.write(mappings.toPath(), "enter_cashback_amount=ENTER_CASHBACK\n".getBytes());
    DeviceKeyedInputMessageIndexMapping.loadMapping(definitions, mappings);
    KeyedInputWrapperParam wrapperParam = new KeyedInputWrapperParam();
    wrapperParam.setLanguageFileMessageKey("enter_cashback_amount");
    wrapperParam.setMaximumInputLength(5);

    KeyedInputDriverParam driverParam = mapper.mapKeyedInputWrapperParamToDriver(wrapperParam);

    assertEquals(26, driverParam.getLanguageFileMessageIndex());
    assertEquals(5, driverParam.getMaximumInputLength());

    // The mapping now names an entry that the definitions lack, so the reload must throw a
    // WpkKernelException carrying the invalid-mapping code.
    Files.write(mappings.toPath(), "enter_cashback_amount=NOT_DEFINED\n".getBytes());
    try {
      DeviceKeyedInputMessageIndexMapping.loadMapping(definitions, mappings);
    } catch (WpkKernelException expected) {
      assertEquals("WPK_EXCEPTION_MESSAGE_MAPPING_FILE_INVALID", expected.getAppErrorCode());
      return;
    } finally {
      // This block runs on every way out of the try, including the return in the catch, so both
      // temporary files are removed whatever happens.
      definitions.delete();
      mappings.delete();
    }
    // This line is reached only when loadMapping returned normally for the mapping that is no
    // longer defined.
    throw new AssertionError("a prompt without a message index was accepted");
  }
}
