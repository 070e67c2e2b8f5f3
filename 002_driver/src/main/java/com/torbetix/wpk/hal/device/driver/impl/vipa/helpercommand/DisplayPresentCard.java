/*
 * Builds the template variables for the inbuilt present_card.html page and sends them to the PED
 * through DisplayHtmlCommand. The page gets a JSON-style array of payment mode keys, an optional
 * formatted amount header and a JSON-style array of message texts. The command's result is
 * returned unchanged, and the class is used only through its static method.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.helpercommand;

import com.torbetix.wpk.common.wpkenum.CurrencyCodes;
import com.torbetix.wpk.common.wpkenum.HtmlFileType;
import com.torbetix.wpk.common.wpkenum.TransactionPaymentMode;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.DisplayHtmlCommand;
import com.torbetix.wpk.hal.device.driver.objects.DisplayHtmlDriverResult;
import com.torbetix.wpk.physical.comm.PedConnection;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class DisplayPresentCard {

    private DisplayPresentCard() {

    }

    public static DisplayHtmlDriverResult displayScreen(PedConnection pedConnection,
                                                         String amount, CurrencyCodes currencyCode,
                                                         List<TransactionPaymentMode> transactionPaymentMode,
                                                         boolean doNotDisplayAmount, String... messages) {

        Map<String, String> htmlVariable = new HashMap<>();
        // Each mode becomes {"key":"<mode>"} and the entries are joined by commas, so modes A and
        // B give [{"key":"A"},{"key":"B"}] and an empty list gives [].
        String cardTechnologies = transactionPaymentMode.stream().map(m -> "{\"key\":\"" + m.getPaymentMode() + "\"}")
                .collect(Collectors.joining(","));
        htmlVariable.put("select_card_technology", "[" + cardTechnologies + "]");
        // When the amount is hidden, body_header is never set and amount is not parsed at all.
        if (!doNotDisplayAmount) {
            // The pattern ##0.00 always shows two decimals and at least one integer digit, so
            // amount "5" is shown as 0.05.
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");
            decimalFormat.setMaximumFractionDigits(2);
            // Prefers the currency sign and falls back to the enum name when the sign is blank.
            // For example, amount "1234" gives "1234 / 100 = 12.34", shown as sign + " 12.34".
            // Double parsing can round only extremely large amounts, and a non-numeric amount throws
            // NumberFormatException.
            htmlVariable.put("body_header", (StringUtils.isNotBlank(currencyCode.getCurrencySign()) ?
                    currencyCode.getCurrencySign() : currencyCode.name()) + " "
                    + decimalFormat.format(Double.parseDouble(amount) / 100d));
        }

        // Built the same way as the technology list: no messages give [], and each text is placed
        // as it stands between quotes.
        htmlVariable.put("messages", "[" + Arrays.stream(messages).map(message -> "{\"text\":\"" + message + "\"}")
                .collect(Collectors.joining(",")) + "]");

        DisplayHtmlCommand displayHtmlCommand = new DisplayHtmlCommand(pedConnection);
        return displayHtmlCommand.displayHtml("present_card.html", htmlVariable, 500L, false,
                HtmlFileType.INBUILT_HTML);
    }
}
