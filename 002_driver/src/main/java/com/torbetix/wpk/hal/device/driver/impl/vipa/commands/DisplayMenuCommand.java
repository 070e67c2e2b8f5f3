/*
 * Builds the menu display command (03) for the PED and sends it through VipaCommands.
 * displayMenuCommandPreparation encodes an optional title, a style byte and a result/label tag
 * pair for each option as tag-length-value hex. It then cuts the hex into 400-character chunks and
 * frames each one with header fields, prologue and LRC. displayMenuCommand passes the resulting
 * frame list, a fresh result and the caller's timeout to VipaCommands.displayMenu, which returns
 * the filled result.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.commands;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.MenuStyle;
import com.torbetix.wpk.hal.device.driver.objects.DisplayMenuDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.DisplayMenuDriverResult;
import com.torbetix.wpk.hal.device.driver.utility.CommandPreparationUtility;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DisplayMenuCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(DisplayMenuCommand.class);
    private final VipaCommands vipaCommands;

    /**
     * Instantiates a new DisplayMenuCommand.
     *
     * @param pedConnection the connection to the PED
     */
    public DisplayMenuCommand(final PedConnection pedConnection) {
        vipaCommands = new VipaCommands(pedConnection);
    }

    /**
     * Each option's label is overwritten in place with its encoded hex form, so passing the same
     * option objects in a second time encodes the already-encoded text again.
     */
    public List<byte[]> displayMenuCommandPreparation(String displayTitle, MenuStyle style, DisplayMenuDriverParam... commands) {

        StringBuilder cmd = new StringBuilder();
        String menuStyle = populateMenuStyle(style);
        List<byte[]> bytes = new ArrayList<>();

        // When Hex.isValueCorrect rejects the title, no DFA211 tag is written and the menu carries
        // no title.
        if (Hex.isValueCorrect(displayTitle)) {
            // The UTF-8 round trip gives back the same text, except that any lone surrogate
            // character becomes '?'.
            displayTitle = new String(displayTitle.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            // Text containing €, £ or ¥ is encoded by handleCurrencySymbol instead of the plain
            // hex conversion.
            if (displayTitle.contains("€") || displayTitle.contains("£") || displayTitle.contains("¥"))
                displayTitle = CommandPreparationUtility.handleCurrencySymbol(displayTitle);
            else
                displayTitle = Hex.stringToHex(displayTitle);
            CommandPreparationUtility.addTagLengthAndValue("DFA211", displayTitle, cmd);
        }

        // The style tag is written whether or not a title was added, so the encoded command is
        // never empty.
        CommandPreparationUtility.addTagLengthAndValue("DFA212", menuStyle, cmd);

        // For each option, the DFA202 result tag is written before the DFA203 label tag, and each
        // is skipped on its own when its value is rejected.
        for (DisplayMenuDriverParam option : commands) {
            if (Hex.isValueCorrect(option.getOptionResult())) {
                CommandPreparationUtility.addTagLengthAndValue("DFA202", Hex.stringToHex(option.getOptionResult()), cmd);
            }

            if (Hex.isValueCorrect(option.getOption())) {
                option.setOption(new String(option.getOption().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
                if (option.getOption().contains("€") || option.getOption().contains("£") || option.getOption().contains("¥"))
                    option.setOption(CommandPreparationUtility.handleCurrencySymbol(option.getOption()));
                else
                    option.setOption(Hex.stringToHex(option.getOption()));
                CommandPreparationUtility.addTagLengthAndValue("DFA203", option.getOption(), cmd);
            }
        }

        // The same 400-hex-character chunking as for HTML pages is used here, so a long menu is
        // sent as chained frames.
        StringBuilder[] encodedData = splitToNChar(cmd, 400);

        for (int i = 0; i < encodedData.length; i++) {
            // Only the first chunk gets the D2 03 00 01 header fields. The last chunk gets the
            // plain prologue and every earlier chunk the chained one.
            if (i == 0) {
                CommandPreparationUtility.computeDataLength(encodedData[i]);
                CommandPreparationUtility.addAdditionalFields(encodedData[i], "D2",
                        "03", "00", "01");
            }
            CommandPreparationUtility.computeDataLength(encodedData[i]);
            if (i == encodedData.length - 1) {
                CommandPreparationUtility.appendPrologue(encodedData[i]);
            } else {
                CommandPreparationUtility.appendPrologueChained(encodedData[i]);
            }
            byte[] encodedBytes = Hex.fromString(encodedData[i].toString());
            encodedBytes = CommandPreparationUtility.prepareCmdWithLrc(encodedBytes);
            bytes.add(encodedBytes);
        }

        return bytes;
    }

    private StringBuilder[] splitToNChar(StringBuilder strInput, int size) {
        List<StringBuilder> cmd = new ArrayList<>();
        int length = strInput.length();
        for (int i = 0; i < length; i += size) {
            cmd.add(new StringBuilder(strInput.substring(i, Math.min(length, i + size))));
        }
        return cmd.toArray(new StringBuilder[0]);
    }

    /**
     * Displays information on the terminal and prompts
     *
     * @param displayTitle - displayTitle
     * @param style        - menuStyle
     * @param commands     - List of available options
     * @return DisplayMenuDriverResult
     */
    public DisplayMenuDriverResult displayMenuCommand(String displayTitle, MenuStyle style, long timeout, DisplayMenuDriverParam... commands) {
        DisplayMenuDriverResult menuResult;
        menuResult = new DisplayMenuDriverResult();
        // The fresh result object is handed in, and whatever displayMenu returns replaces it.
        menuResult = vipaCommands.displayMenu(displayMenuCommandPreparation(displayTitle, style, commands), menuResult, timeout);
        return menuResult;
    }

    /**
     * SCROLL_LIST_STYLE maps to 00 and NUMERIC_LIST_STYLE to 01, and any other style falls back to
     * 00. A null style throws, because switching on a null enum raises NullPointerException.
     */
    private String populateMenuStyle(MenuStyle style) {
        String menuStyle = "";

        switch (style) {
            case SCROLL_LIST_STYLE:
                menuStyle = "00";
                break;
            case NUMERIC_LIST_STYLE:
                menuStyle = "01";
                break;
            default:
                menuStyle = "00";
        }
        return menuStyle;
    }
}
