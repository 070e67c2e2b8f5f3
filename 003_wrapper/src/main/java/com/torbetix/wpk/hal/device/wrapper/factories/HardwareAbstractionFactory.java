/*
 * Picks a HalWrapper for a connection by switching on the PED identifier in its connection detail.
 * The three listed identifiers each get a new instance of the same implementation class, built
 * from the connection and terminal info.
 */
package com.torbetix.wpk.hal.device.wrapper.factories;

import com.torbetix.wpk.common.objects.TerminalInfo;
import com.torbetix.wpk.hal.device.wrapper.HalWrapper;
import com.torbetix.wpk.hal.device.wrapper.impl.Verifone7816HalWrapperImpl;
import com.torbetix.wpk.physical.comm.PedConnection;

public class HardwareAbstractionFactory {
		
	public HalWrapper getHalWrapper(PedConnection conn,TerminalInfo terminalInfo){
		
		switch ( conn.getConnectionDetail().getPedIdentifier() ) {
		
		case VERIFONE_VX820:
			return new Verifone7816HalWrapperImpl( conn,  terminalInfo);
			
		case VERIFONE_P400:
			return new Verifone7816HalWrapperImpl( conn,  terminalInfo);
		
		case VERIFONE_V240M:
			return new Verifone7816HalWrapperImpl( conn,  terminalInfo);
			
		// Any other identifier throws UnsupportedOperationException, so callers never get null
		// back. A null identifier throws NullPointerException at the switch.
		default:
			throw new UnsupportedOperationException( "Operation is not permitted" );
		}
	}
}
