package sts.drivers.cardholder;

/**
 * A card reader driver whose status STSGenericCardReaderDriverPoller checks on each tick.
 */
interface STSGenericCardReaderDriver {

	/** Reads the reader's status and reports any change. */
	void checkForStatusUpdate();
}
