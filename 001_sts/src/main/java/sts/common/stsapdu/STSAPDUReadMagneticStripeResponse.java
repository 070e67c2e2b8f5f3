package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import sts.common.ImmutableByteArray;
import sts.drivers.common.STSSerialPortConstants;

/**
 * Read Magnetic Stripe reply; the non-standard form lists tracks then ends with the 2-byte OK
 * status.
 */
public class STSAPDUReadMagneticStripeResponse extends AbstractSTSAPDUSemiStandardResponse
{
	// NESTED TYPES
	// ------------
	/**
	 * Contains the data and status for a single track on the magnetic stripe.  Each
	 * magnetic stripe response can have multiple tracks.
	 */
	public static class Track
	{
		// INSTANCE METHODS
		// ----------------
		public Track(int status, ImmutableByteArray data)
		{
			if(status == SUCCESS)
			{
				if(data == null || data.length() == 0)
				{
					_status = ERROR;
					_data = ImmutableByteArray.EMPTY_ARRAY;
				}
				else
				{
					_status = status;
					_data = data;
				}
			}
			else
			{
				_status = status;
				_data = ImmutableByteArray.EMPTY_ARRAY;
			}
		}
		
		public ImmutableByteArray getData() {return _data;}
		public int getStatus() {return _status;}
		
		/**
		 * @return  True if this track has SUCCESS status.
		 */
		public boolean isOk() {return _status == SUCCESS;}
		
		/**
		 * @return  True if this track has ERROR status.
		 */
		public boolean isError() {return _status == ERROR;}
		
		/**
		 * @return  True if this track has EMPTY status.
		 */
		public boolean isEmpty() {return _status == EMPTY;}
		
		/**
		 * @return  True if this track has NOT_SUPPORTED status.
		 */
		public boolean isNotSupported() {return _status == NOT_SUPPORTED;}
		public boolean isSupported() {return !isNotSupported();}
		
		private void writeInto(ByteArrayOutputStream out)
		{
			out.write(_status);
			// Each track is a status byte, a 2-byte data length, then the data.
			ImmutableByteArray.getInstanceFromInt(_data.length(), 2).writeInto(out);
			_data.writeInto(out);
		}

		private int messageFragmentLength()
		{
			// 3 header bytes plus data, so a 5-byte track occupies 8 bytes.
			return _data.length() + 3;
		}

		private static Track readFrom(ImmutableByteArray message) throws InvalidMessageException
		{
			if(message.length() < 3)
			{
				throw new InvalidMessageException("Message not long enough for valid tracks");
			}
			int status = message.get(0);
			// The length covers only the data, not the 3-byte header.
			int length = message.region(1,2).intValue();
			
			if(message.length() < 3 + length)
			{
				throw new InvalidMessageException("Message not long enough for indicated track length");
			}
			
			ImmutableByteArray data = message.region(3, length);
			return new Track(status, data);
		}
	
		private final int _status;
		private final ImmutableByteArray _data;
	}
	
	// INSTANCE METHODS
	// ----------------------
	public STSAPDUReadMagneticStripeResponse()
	{
		super();
	}
	
	public STSAPDUReadMagneticStripeResponse(ImmutableByteArray response)
	{
		super(response);
	}
	
	public STSAPDUReadMagneticStripeResponse(byte[] response)
	{
		super(response);
	}

	/**
	 * @return  The number of tracks in this response.
	 * @see  STSAPDUReadMagneticStripeResponse.Track
	 */
	public int getTrackCount()
	{
		accessorCalled();
		return _tracks.size();
	}

	/**
	 * @param  trackCount  The new number of tracks.
	 *                     Tracks beyond this number are dropped; any tracks that have to be added
	 *                     get an EMPTY status.
	 * @throws  IllegalArgumentException  If the given number of tracks is negative.
	 * @see  #setTrack
	 */
	public void setTrackCount(int trackCount)
	{
		// Growing fills new slots with the EMPTY track; shrinking drops trailing tracks.
		if(trackCount < 0) throw new IllegalArgumentException("Cannot have a negative number of tracks");
		mutatorCalled();

		_tracks.setSize(trackCount);
		for(int i=0; i<_tracks.size(); i++)
		{
			if(_tracks.elementAt(i) == null)
			{
				_tracks.setElementAt(NO_TRACK, i);
			}
		}
	}

	/** The magnetic stripe was successfully read */
	public static final int SUCCESS		 = 0;
	/** There was some kind of data error reading the magnetic stripe */
	public static final int ERROR        = 1;
	/** There was no magnetic stripe data on the card */
	public static final int EMPTY        = 2;
	/** The magnetic stripe reader does not support this track */
	public static final int NOT_SUPPORTED= 3;
	
	/**
	 * Shared placeholder; Track is immutable so one instance serves all empty slots.
	 */
	private static final Track NO_TRACK = new Track(EMPTY, null);
	
	protected ImmutableByteArray createNonStandardImmutableByteArray() 
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < _tracks.size(); i++)
		{
			getTrack(i).writeInto(out);
		}
		STSSerialPortConstants.RESP_OK_IBA.writeInto(out);
		return ImmutableByteArray.getInstance(out);
	}

	protected boolean parseNonStandardArray(ImmutableByteArray data) throws InvalidMessageException 
	{
		// Cleared first so a failed or non-matching parse leaves no tracks behind.
		_tracks.removeAllElements();
		
		if (!data.endsWith(STSSerialPortConstants.RESP_OK_IBA))
			return false;

		// Strips the 2-byte OK status, leaving only track records.
		ImmutableByteArray remainingData = data.left(data.length() - 2);
		
		while (remainingData.length() != 0) 
		{
			Track track = Track.readFrom(remainingData);
			// Advances past exactly one track record before reading the next.
			remainingData = remainingData.region(3 + remainingData.region(1,2).intValue());
			_tracks.addElement(track);
		}

		// An OK status with no tracks is rejected.
		if (_tracks.size() == 0)
			throw new InvalidMessageException("No track data in Read Magnetic Stripe response");

		return true;
	}

	protected void clearNonStandardParsedContent()
	{
		_tracks.removeAllElements();
	}

	private void increaseSizeIfNecessary(int newSize) 
	{
		if (newSize > getTrackCount())
			setTrackCount(newSize);
	}


	public void setTrack(int index, STSAPDUReadMagneticStripeResponse.Track newTrack) 
	{
		if (newTrack == null) throw new NullPointerException("Cannot set a track to null");
		if (index < 0) throw new IllegalArgumentException("Cannot use negative index for tracks");
		mutatorCalled();

		// Setting beyond the end pads the gap with EMPTY tracks, so index 3 on an empty list adds
		// three.
		increaseSizeIfNecessary(index + 1);

		_tracks.setElementAt(newTrack, index);
	}

	/**
	 * Out-of-range indexes return null rather than throwing.
	 */
	public Track getTrack(int n) throws ArrayIndexOutOfBoundsException {
		accessorCalled();
		if ((n < 0) || (n >= _tracks.size()))
			return null;
		return (Track) _tracks.elementAt(n);
	}
	
	private Vector _tracks = new Vector();
}
