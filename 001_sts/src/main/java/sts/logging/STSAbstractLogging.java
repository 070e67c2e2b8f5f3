package sts.logging;

import java.text.DateFormat;
import java.util.Date;

import sts.businesslogic.STSTerminal;
import sts.common.STSConstants;
import sts.common.STSPacking;

public abstract class STSAbstractLogging implements STSLogging, STSConstants 
{
	/**
	 *	Any logging implementation must be driven by a parent terminal
	 *	@param	terminal	parent terminal object
	 */
	public abstract void setParent(STSTerminal terminal);
	
	/**
	 *	Is the logging enabled?
	 */
	public abstract boolean getState();

	/**
	 *	Report what this logging implementation actually is
	 */
	public abstract String getVersion();
	
	
	/**
	 *	Return TRUE if this message level should be logged at this logging level.
	 */
	public boolean isEnabled(int index, int level)
	{
		// A message is logged only when the configured index is above its level, so index 0
		// disables everything. Level 3 is the exception: it is also logged when the index is
		// exactly 3, so index 3 passes levels 0, 1, 2 and 3.
		switch (level)
		{
			case 3: 	return  (index==3) ? true : (index>level);
			default:	return  (index>level);
		}
	}
	
	/**
	 *	Return TRUE if this message level should be censored at this logging level.
	 */
	public boolean isCensored(int index, int level)
	{
		// Only level-2 messages have their data masked, and an index of 4 turns the masking off.
		return (level==2) && (index!=4);	
	}
	
	/**
	 *	Log using basic terminal log P2P format
	 *	@param	source		source of the logging
	 *	@param	tya			transaction number
	 *	@param	level		enable-level of the logging
	 *	@param	txt			text of the logging
	 */
	public abstract void log(Object source, int tya, int level, String txt);
			
	/**
	 *	Log using basic terminal log P2P format (including a data block)
	 *	@param	source		source of the logging
	 *	@param	tya			transaction number
	 *	@param	level		enable-level of the logging
	 *	@param	txt			text of the logging
	 *	@param	data		binary data, if any (otherwise, use other method...)
	 */
	public abstract void log(Object source, int tya, int level, String txt, byte [] data);
			

	/**
	 *	Open up the logging service
	 */
	public abstract void open() throws STSLoggingException;

	/**
	 *	Close the logging service
	 */
	public abstract void close();
	
	/**
	 *	Implementation. Build a message to log
	 *	@param	index		enable-level of the logging
	 *	@param	format		date/time format
	 *	@param	source		source of the logging
	 *	@param	tya			transaction number
	 *	@param	level		enable-level of the logging
	 *	@param	txt			text of the logging
	 *	@param	data		binary data, if any (otherwise, use other method...)
	 */
	public String getLogMessage(int index, DateFormat format, Object source, int tya, int level, String txt, byte [] data)
	{
		// Fields are comma separated in the order time, source, transaction, level, text, data,
		// matching the file header line.
		StringBuffer sb = new StringBuffer(0);
		
		sb.append(format.format(new Date()));
		if (source != null)
		{
			sb.append(',');
			sb.append(source.toString());
		}
		else
			sb.append(",<Unknown>");
		sb.append(',');
		// A transaction number of zero or below leaves that field empty rather than writing the
		// number.
		if (tya>0)
			sb.append(tya);
		sb.append(',');
		sb.append(level);
		sb.append(',');
		sb.append(txt);
		sb.append(',');
		// A null block prints "(null)", while an empty array leaves the data field empty.
		if (data==null)
			sb.append("(null)");
		else if (data.length != 0)
		{
			if (isCensored(index, level))
				appendHiddenBytes(sb, data);
			else
				sb.append(STSPacking.fromPackedByteSpaced(data, 0, data.length));
		}
		return sb.toString();
	}
	
	/**
	 *	Implementation. Allows logging of a data block as a limited view of up to the first and last 5 bytes
	 */
	public void appendHiddenBytes(StringBuffer sb, byte [] data)
	{
		// Shows up to a quarter of the bytes, capped at 5, at each end. For 40 bytes that is 5
		// shown, 30 masked and 5 shown; for 3 bytes nothing is shown and all 3 are masked.
		int before = data.length/4;		// Show up to 25%
		int i;
		int after;
		if (before > 5) before = 5;				// No more than 5 bytes
		// The tail never overlaps the head, although with before capped at a quarter this always
		// equals before.
		after = Math.min(before, data.length - before);

		sb.append(STSPacking.fromPackedByteSpaced(data, 0, before));
		for (i=0;i<(data.length-before-after);i++)
			sb.append("XX ");
		sb.append(STSPacking.fromPackedByteSpaced(data, data.length-after, after));
	}
}
