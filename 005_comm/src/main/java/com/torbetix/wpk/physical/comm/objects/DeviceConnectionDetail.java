/*
 * Holds the settings one device link needs: serial-line parameters, a connection timeout and port,
 * PED and terminal identifiers, and optionally a server address or an already-open socket. All
 * three constructors chain into the seven-argument one, so every instance starts from the same
 * serial defaults before any extra field is filled in. Setters then let callers change any value
 * afterwards. Nothing here validates or parses input; string values such as the timeout and baud
 * rate are stored exactly as passed.
 */
package com.torbetix.wpk.physical.comm.objects;

import com.torbetix.wpk.common.wpkenum.PedIdentifier;
import com.torbetix.wpk.physical.comm.PedConnectionType;

import java.net.Socket;

public class DeviceConnectionDetail {
	
	/**
	 * Kept as a String, separate from the int timeOut below (30000 by default); nothing in this
	 * class keeps the two in step.
	 */
	private String connectionTimeOut;
	private String port;

	 private String   baudRate;
    private String   ownerName;
    private int      timeOut;
    private int      flowControlIn;
    private int      flowControlOut;
    private int      databits;
    private int      stopbits;
    private int      parity;
    private int      interCharacterTimeout;
    private int      pollInterval;
    private PedIdentifier pedIdentifier;
    private PedConnectionType pedConnectionType;
    private String terminalId;
    private String instanceId;
    /**
     * Stays null unless the eight-argument constructor or setServerIpAddress supplies it.
     */
    private String serverIpAddress;
    /**
     * Stays null unless the socket constructor or setSocketConnection supplies it.
     */
    private Socket socketConnection;
    
    
    
	/**
	 * Base constructor that the other two call first, so the default serial settings below reach
	 * every instance.
	 */
	public DeviceConnectionDetail(String connectionTimeOut, String port,String baudRate,
			PedIdentifier pedIdentifier,PedConnectionType pedConnectionType,
			String terminalId,String instanceId ) {
		super();
		this.connectionTimeOut = connectionTimeOut;
		this.port = port;
		this.baudRate =baudRate;
		this.pedIdentifier = pedIdentifier;
		this.pedConnectionType = pedConnectionType;
		this.terminalId = terminalId;
		this.instanceId = instanceId;
		
		// Default connection settings
		this.ownerName              = "WPK";
		// These defaults apply however the object is built; for example, one built with a socket
		// still reports databits 8, stopbits 1 and parity 0 until a setter changes them.
		this.timeOut                = 30000;
		this.flowControlIn          = 0;
		this.flowControlOut         = 0;
		this.databits               = 8;
		this.stopbits               = 1;
		this.parity                 = 0;
		this.interCharacterTimeout  = 15;
		this.pollInterval           = -1;
	}
	
	
	
	public DeviceConnectionDetail(String connectionTimeOut, String port,String baudRate,
			PedIdentifier pedIdentifier,PedConnectionType pedConnectionType,
			String terminalId,String instanceId,String serverIpAddress ) {
		// Java requires the delegating call to come first, so the defaults are already in place
		// when serverIpAddress is assigned afterwards.
		this(connectionTimeOut,port,baudRate,
				pedIdentifier,pedConnectionType,
				terminalId,instanceId);
		this.serverIpAddress=serverIpAddress;
	}
	
	public DeviceConnectionDetail(String connectionTimeOut, 
			PedIdentifier pedIdentifier,PedConnectionType pedConnectionType,Socket socketConnection) {
		// port, baudRate, terminalId and instanceId are passed as null, so their getters return
		// null for a socket-based detail unless set later.
		this(connectionTimeOut,null,null,
				pedIdentifier,pedConnectionType,
				null,null);
		this.socketConnection=socketConnection;
	}
	
	
	public String getConnectionTimeOut() {
		return connectionTimeOut;
	}
	
	public String getPort() {
		return port;
	}
	
	public String getBaudRate() {
		return baudRate;
	}
	/**
	 * Replaces the value given to the constructor; no format check is made on the string.
	 */
	public void setBaudRate(String baudRate) {
		this.baudRate = baudRate;
	}

	public String getOwnerName() {
		return ownerName;
	}
	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public int getFlowControlIn() {
		return flowControlIn;
	}
	public void setFlowControlIn(int flowControlIn) {
		this.flowControlIn = flowControlIn;
	}

	public int getFlowControlOut() {
		return flowControlOut;
	}
	public void setFlowControlOut(int flowControlOut) {
		this.flowControlOut = flowControlOut;
	}
	
	public int getDatabits() {
		return databits;
	}

	public void setDatabits(int databits) {
		this.databits = databits;
	}

	public int getStopbits() {
		return stopbits;
	}
	public void setStopbits(int stopbits) {
		this.stopbits = stopbits;
	}

	public int getParity() {
		return parity;
	}
	public void setParity(int parity) {
		this.parity = parity;
	}

	public int getInterCharacterTimeout() {
		return interCharacterTimeout;
	}
	public void setInterCharacterTimeout(int interCharacterTimeout) {
		this.interCharacterTimeout = interCharacterTimeout;
	}

	public int getPollInterval() {
		return pollInterval;
	}
	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}

	
	public void setConnectionTimeOut(String connectionTimeOut) {
		this.connectionTimeOut = connectionTimeOut;
	}

	
	public void setPort(String port) {
		this.port = port;
	}
	public void setPedIdentifier(PedIdentifier pedIdentifier) {
		this.pedIdentifier = pedIdentifier;
	}
	
	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public PedIdentifier getPedIdentifier() {
		return pedIdentifier;
	}
	
	public PedConnectionType getPedConnectionType() {
		return pedConnectionType;
	}
	
	public void setPedConnectionType(PedConnectionType pedConnectionType) {
		this.pedConnectionType = pedConnectionType;
	}
	
	public String getTerminalId() {
		return terminalId;
	}
	
	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}
	
	public String getInstanceId() {
		return instanceId;
	}
	
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	
	public String getServerIpAddress() {
		return serverIpAddress;
	}
	
	public void setServerIpAddress(String serverIpAddress) {
		this.serverIpAddress = serverIpAddress;
	}
	
	/**
	 * Returns the stored socket reference as is; this class never opens, reads from or closes it.
	 */
	public Socket getSocketConnection() {
		return socketConnection;
	}
	
	public void setSocketConnection(Socket socketConnection) {
		this.socketConnection = socketConnection;
	}
	
	
}
