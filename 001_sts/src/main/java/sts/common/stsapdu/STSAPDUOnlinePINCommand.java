package sts.common.stsapdu;

/**
 * This class models an STS APDU Online PIN Command. This class is not thread-safe.
 * <p>This command is not generated nor parsed, and thus it is unimplemented.</p>
 */
public class STSAPDUOnlinePINCommand extends UnimplementedSTSAPDUCommand {}
