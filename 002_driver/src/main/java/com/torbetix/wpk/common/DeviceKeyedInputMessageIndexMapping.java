package com.torbetix.wpk.common;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.torbetix.wpk.common.exception.WpkExceptionMessages;
import com.torbetix.wpk.common.exception.WpkKernelException;

/**
 * Which message of the device's language file prompts each keyed entry. The message definition file
 * gives each device message its index (properties: message=index); the message mapping file names
 * the message of each prompt key (properties: key=message), e.g. enter_cashback_amount.
 */
public final class DeviceKeyedInputMessageIndexMapping {

    /**
     * Replaced as a whole by each successful load, so a failed load leaves the previous mapping in
     * place.
     */
    private static Map<String, Integer> messageIndexMapping = new HashMap<>();

    private DeviceKeyedInputMessageIndexMapping() {
    }

    /** The message index of each prompt key loaded last; empty until then. */
    public static Map<String, Integer> getMessageIndexMapping() {
        return messageIndexMapping;
    }

    /** Loads the prompt keys' message indexes; a key whose message has no valid index is refused. */
    public static void loadMapping(File messageDefinitionFile, File messageMappingFile) {
        Properties definitions = PropertyLoader.loadPropertyFile(messageDefinitionFile);
        Properties mappings = PropertyLoader.loadPropertyFile(messageMappingFile);
        Map<String, Integer> mapping = new HashMap<>();
        for (String key : mappings.stringPropertyNames()) {
            // The message name is trimmed before lookup, and the index must be digits once
            // trimmed, e.g. " 12 ". An unknown message fails the whole load, and digits too large
            // for an int throw NumberFormatException.
            String index = definitions.getProperty(mappings.getProperty(key).trim());
            if (index == null || !index.trim().matches("\\d+")) {
                WpkExceptionMessages message = WpkExceptionMessages.WPK_EXCEPTION_MESSAGE_MAPPING_FILE_INVALID;
                throw new WpkKernelException(message.getErrorCode(), message.getErrorMessage(), "no index for " + key,
                        "wpk-common : loadMapping()", message.getErrorRecoveryAction());
            }
            mapping.put(key, Integer.valueOf(index.trim()));
        }
        // Published only after every key has been checked.
        messageIndexMapping = mapping;
    }
}
