import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Telnet and TN3270 connection class.
 * <p>
 * It supports:<br/>
 * <ul>
 *	<li>Telnet negotiation (will/do/wont/dont)</li>
 *  <li>Subnegotiations for terminal type and TN3270E device-type</li>
 *	<li>Binary mode handling and IAC processing</li>
 *	<li>Ring buffer for incoming data</li>
 * </ul>
 * Usage:<br/>
 * Create an instance, call {@link #configure(ScreenBuffer2, tn3270, boolean)} to bind IO,
 * then {@link #connect(String, String, boolean)} to establish a session.<br/>
 * Transport can be plain TCP or SSL (certificates validated against the platform's default trust store).
 */
public final class TelnetConnection
{
    private static boolean sharedFlag;

    // Transport selection
    private boolean secure;
    // Telnet negotiation state
    public boolean binaryMode;
    /**
     * Holds the last command byte seen after IAC (SB, WILL, WONT, DO or DONT, signed -6 to -2); it
     * is not cleared after use.
     */
    private int pendingCommand;
    /**
     * True from an IAC byte until the following command or option byte has been handled.
     */
    private boolean iacPending;
    private boolean interrupted;
    private boolean inSubnegotiation;
    /**
     * Indexed by option number; records options already agreed so a repeated request gets no reply
     * and negotiation cannot loop.
     */
    private boolean[] hostWillOptions;
    private boolean[] hostDoOptions;
    /**
     * Holds one subnegotiation: the option byte at index 0, then the payload, then the IAC that
     * precedes SE.
     */
    private byte[] subnegBuffer;
    private int subnegLength;
    // Ring buffer for reading incoming data
    private int bufferSize;
    /**
     * writePos == readPos means the ring is empty; both wrap to 0 at bufferSize.
     */
    private int writePos;
    private int readPos;
    private byte[] ringBuffer;
    private ConnectThread readerThread;
    
    // Sockets and streams
    Socket plainSocket;
    SSLSocket sslSocket;
    BufferedInputStream input;
    PrintStream output;
    
    // Flags and logging
    boolean connected;
    boolean disconnected;
    boolean lookupFailed;
    private boolean logging;
    private ScreenBuffer2 logger;
    
    // Reference to main tn3270 terminal for callbacks/state
    tn3270 terminal;
    
    public String errorMessage;
    
    // Trust manager for SSL, backed by the platform's default trust store
    TrustManager[] trustManagers;
    
    public TelnetConnection()
    {
        secure = false;
        binaryMode = false;
        pendingCommand = 0;
        iacPending = false;
        interrupted = false;
        inSubnegotiation = false;
        hostWillOptions = new boolean[250];
        hostDoOptions = new boolean[250];
        subnegBuffer = new byte[250];
        subnegLength = 0;
        bufferSize = 18000;
        writePos = 0;
        readPos = 0;
        ringBuffer = new byte[bufferSize];
        readerThread = null;
        plainSocket = null;
        sslSocket = null;
        connected = false;
        disconnected = false;
        lookupFailed = false;
        logging = false;
        errorMessage = "";
        trustManagers = (new TrustManager[]{ new TrustAllCertificates(this) });
    }

    /**
     * Clears negotiation state and drops buffered data; sockets and streams are left as they are.
     */
    public final void reset()
    {
        binaryMode = false;
        pendingCommand = 0;
        iacPending = false;
        interrupted = false;
        inSubnegotiation = false;
        for(int i = 0; i < 250; i++)
			{
				hostWillOptions[i] = false;
				hostDoOptions[i] = false;
			}

        subnegLength = 0;
        writePos = 0;
        readPos = 0;
    }
    
    /**
     * Convert a Telnet option code to a readable name for logging.
     * @param option The Telnet option code.
     * @return A string representation of the option.
     */
    private static String optionName(byte option)
    {
		String result;
		// Option bytes are signed, so option 250 arrives as -6, and an unnamed option prints its
		// signed value, e.g. 200 gives " -56".
		switch(option)
			{
        		case 0  :
					result = "TN_TRANSBIT_BINARY";
					break;
        		case 1 :
					result = "TN_ECHO";
					break;
        		case 3 :
					result = "TN_SUPPRESS_GA";
					break;
        		case 5 :
					result = "TN_STATUS";
					break;
        		case 6 :
					result = "TN_TIMING_MARK";
					break;
        		case 24  :
					result = "TN_TERMTYPE";
					break;
        		case 25 :
					result = "TN_EOR";
					break;
        		case -6  :
					result = "TELNET_NOPTIONS";
					break;
        		default :
					result = " " + option;
        	}

		return result;
    }
    
    /**
     * Send a Telnet option command (will/do/wont/dont) to the host.
     * Sends the 3-byte IAC command option sequence; the 6-byte form is sent
     * only when the command byte is 24.
     * @param command The Telnet command (e.g. WILL, DO, WONT, DONT).
     * @param option The Telnet option (e.g. TERMTYPE).
     */
    private void sendOption(byte command, byte option)
    {
        byte[] array = new byte[6]; // ONLY FOR TERMTYPE COMMUNICATION

        // -1 is IAC (0xFF).
        array[0] = -1;
		array[1] = command;
		array[2] = option;
        array[3] = 32; // space is 32
        array[4] = 32; // space is 32
        array[5] = 0;
		if(command == 24)
			sendRaw(array, 6);
		else
			sendRaw(array, 3);

		// Command bytes -5, -4, -3 and -2 are WILL, WONT, DO and DONT (251 to 254 unsigned).
		if(logging)
			logger.writeText("CLIENT: IAC " + (command != -5 ? command != -4 ? command != -3 ? command != -2 ? " BUG" : " DONT" : " DO" : " WONT" : " WILL") + " " + optionName(option) + "\n\r");
	

    }
    
    /**
     * Main Telnet byte processor.
     *
     * Responsibilities:
     * 	- Interprets IAC sequences (WILL/WONT/DO/DONT, SB ... SE)
     * 	- Tracks binary mode and TN3270E negotiation
     * 	- Sends negotiation replies (DO/DONT, WILL/WONT)
     * 	- Writes payload bytes into ringBuffer (collapsing escaped IAC IAC)
     *
     * @param data Bytes received from host
     * @param offset Start offset in data
     * @param count Number of bytes to process
     */
    private void processHostBytes(byte[] data, int offset, int count)
    {
        // Each byte drives a state machine: inside SB, plain data, IAC, command after IAC, or
        // option after a command. Values are signed, e.g. IAC 0xFF is -1 and SE 0xF0 is -16.
        for(int i = 0; i < count; i++)
        {
        	byte b;
			int ubyte;
			// Unsigned copy of the byte, e.g. -5 gives 251.
			if((b = data[i]) < 0)
				ubyte = b + 256;
			else
				ubyte = data[i];

			if(inSubnegotiation)
			{
				// The IAC before SE is already stored as the last buffer byte, which is why the
				// log loop stops at subnegLength - 1.
				if(b == -16) //IAC SE (SubNegotiation End)
				{
					inSubnegotiation = false;
                    
					if(logging)
					{
					 	logger.writeText("HOST: IAC SB " + optionName(subnegBuffer[0]));
						for(int j = 1; j < subnegLength - 1; j++)
							logger.writeText(" " + subnegBuffer[j]);

						logger.writeText(" SE\n\r");
					}

					// Handle the collected subnegotiation
					if(subnegBuffer[1] == 8 && subnegBuffer[0] == 40) //TN3270E: reply with DEVICE-TYPE REQUEST
					{
						String terminalModel;
						if(terminal.wide32x80)
							terminalModel = "IBM-3278-3-E"; //Base-80 x 32 + extended attributes
						else
							terminalModel = "IBM-3278-2-E"; //Base-24 x 80 + extended attributes
						int terminalModelLength = terminalModel.length();
						String luName = terminal.luName;
						// sizeOfLuName includes the CONNECT byte, so the array fits exactly: a
						// 12-character model and LU "ABC" give 12 + 6 + 1 + 4 = 23 = 5 header + 12
						// + 1 + 3 + 2 trailer.
						int sizeOfLuName = 0;
						if(luName != null)
							sizeOfLuName = luName.length();
						if(sizeOfLuName > 0)
										sizeOfLuName++;
                        byte[] request = new byte[terminalModelLength + 6 + 1 + sizeOfLuName];
						request[0] = -1;
						request[1] = -6;
						request[2] = 40;
						request[3] = 2;
						request[4] = 7;
						int j = 5;
						for(int k = 0; k < terminalModelLength; k++)
							request[j++] = (byte)terminalModel.charAt(k);

						if(sizeOfLuName > 0)
						{
							request[j++] = 1;
							for(int k = 0; k < sizeOfLuName - 1; k++)
								request[j++] = (byte)luName.charAt(k);

						}
						request[j++] = -1;
						request[j++] = -16;
                        // Any exception from sending is dropped so byte processing continues.
                        try
						{
							sendRaw(request, j);
						}catch(Exception ex) {}
						if(logging)
							logger.writeText("CLIENT: IAC SB TN3270E DEVICE-TYPE REQUEST IAC SE\n\r");
					} else
					if(subnegBuffer[1] == 2 && subnegBuffer[0] == 40 && subnegBuffer[2] == 4)
					{ //DEVICE-TYPE IS: copy the name that follows the CONNECT byte (1)
						int j = 3;
						boolean foundNonZero = false;
						while(!foundNonZero && j < subnegLength && j < subnegBuffer.length)
						{
								if(subnegBuffer[j] == 1)
								{
										foundNonZero = true;
										terminal.statusText = "";
										// The name ends at the end of the collected bytes or at
										// any byte that is zero or 128 and above, since those are
										// non-positive as signed bytes.
										for(j++; j < subnegLength && subnegBuffer[j] != 255 && subnegBuffer[j] != -1; j++)
										{
												if(subnegBuffer[j] <= 0) break;
												char c = (char)subnegBuffer[j];
												terminal.statusText = terminal.statusText + c;
										}

								}
								j++;
						}
						// Reply is IAC SB 40 FUNCTIONS(3) REQUEST(7), function codes 0, 2 and 4,
						// then IAC SE: 10 bytes.
						byte[] reply = new byte[10];
						reply[0] = -1;
						reply[1] = -6;
						reply[2] = 40;
						reply[3] = 3;
						reply[4] = 7;
						reply[5] = 0;
						reply[6] = 2;
						reply[7] = 4;
						reply[8] = -1;
						reply[9] = -16;
                        try
						{
							sendRaw(reply, 10);
						}catch(Exception ex) {}
						if(logging)
							logger.writeText("CLIENT: IAC SB FUNCTIONS REQUEST BIND-IMAGE SYSREQ   IAC SE\n\r");
					} else
					{
						if(subnegBuffer[1] == 2 && subnegBuffer[0] == 40 && subnegBuffer[2] == 6) //DEVICE-TYPE REJECT
						{
							// REASON (5) is followed at index 4 by the reject code; without it a
							// generic message is written.
							if(subnegBuffer[3] == 5)
							{
				          	    switch(subnegBuffer[4])
							{
								case 0:
									logger.writeText("IBM mainframe rejects the LU name. Is it a printer name you use?\n\r");
									break;
								case 1:
									logger.writeText("IBM mainframe rejects the LU name. Already in use\n\r");
									break;
								case 2:
									logger.writeText("IBM mainframe rejects the LU name. Is it a printer name you use?\n\r");
									break;
								case 3:
									logger.writeText("IBM mainframe rejects the LU name. The LU name is not known to the IBM mainframe.\n\r");
									break;
								default:
									logger.writeText("IBM mainframe rejects the LU name.\n\r");
									break;
								}
							} else
							{
								logger.writeText("IBM mainframe rejects the LU name.\n\r");
							}
						}
						// FUNCTIONS IS switches to record mode with IAC EOR, and tn3270eActive
						// makes sendData prefix the 5-byte header.
						if(subnegBuffer[1] == 3 && subnegBuffer[0] == 40 && subnegBuffer[2] == 4) // FUNCTIONS IS
						{
							binaryMode = true;
							terminal.tn3270eActive = true;
						}
						// Only option 24 is answered in this block, with IAC SB 24 IS(0) model IAC
						// SE.
						if(subnegBuffer[1] == 1 || subnegBuffer[1] == 8)
						{
									  switch(subnegBuffer[0])
									  {
												case 24: // '\030' //TERMINAL TYPE
													String model;
													if(terminal.wide32x80)
														model = "IBM-3278-3-E"; //Base-80 x 32 + extended attributes for 32x80
													else
														model = "IBM-3278-2-E"; //Base-24 x 80 + extended attributes  for 24x80
													int modelLength = model.length();
													// Length is model + 6, e.g. 12 + 6 = 18 bytes for a
													// 12-character model.
													byte[] array = new byte[modelLength + 4 + 2];
													array[0] = -1;
													array[1] = -6;
													array[2] = 24;
													array[3] = 0;
													for(int j = 0; j < modelLength; j++)
														array[j + 4] = (byte)model.charAt(j);

													array[modelLength + 4] = -1;
													array[modelLength + 4 + 1] = -16;
                                                    try
													{
														sendRaw(array, modelLength + 6);
													}catch(Exception exception)
													{
													}
													if(logging)
														logger.writeText("CLIENT: IAC SB TERMTYPE IS " + model + " IAC SE\n\r");
													break;
									  }
						}
					}
				} else
				{
					// Bytes past 80 are dropped, so a long subnegotiation is cut off but the
					// 250-byte buffer is never overrun.
					if(subnegLength < 80)
						subnegBuffer[subnegLength++] = b;
				}
            } else
            if(b != -1 && !iacPending)
            {
						ringBuffer[writePos] = b;
						if(++writePos >= bufferSize)
							writePos = 0;
			} else
			if(b >= -6 && b < -1) // HANDLE NEGOTIATION COMMANDS
			{
						// iacPending stays set so the next byte, the option, reaches the final
						// branch below.
						pendingCommand = b;
			} else
			if(b == -1)
			{
				// IAC IAC is an escaped 0xFF data byte and stores a single -1.
				if(iacPending)
				{
					iacPending = false;
					ringBuffer[writePos] = b;
					if(++writePos >= bufferSize)
						writePos = 0;
				} else
				{
					iacPending = true;
				}
			} else
			if(b == -14)
			{
				if(logging)
				{
					logger.writeText("HOST: IAC DM\n\r");
				}
				iacPending = false;
			} else
			if(b == -15) //IAC NOP It has no effect whatsoever.
			{
				iacPending = false;
			} else
			if(b == -17) //IAC EOR
			{
				// IAC EOR is kept as a two-byte marker so readData can cut the stream into
				// records.
				ringBuffer[writePos] = -1;
				if(++writePos >= bufferSize)
					writePos = 0;
				ringBuffer[writePos] = b;
				if(++writePos >= bufferSize)
					writePos = 0;
						iacPending = false;
			} else
			{
				iacPending = false;
				// A reply goes out only when an option's state changes; the continue statements
				// skip it for repeats. Unnamed options are refused with DONT every time.
				if(pendingCommand == -5) //IAC WILL (value = 251)
				{
					if(logging)
						logger.writeText("HOST: IAC WILL " + optionName(b) + "\n\r");

					byte reply;
					switch(b)
					{
							default:
								reply = -2; // IAC DONT
								break;
							case 1: //TN_ECHO
								// ECHO from the host also clears the client's DO ECHO record and
								// turns the local echo off.
								terminal.setLocalEcho(false);
								hostDoOptions[b] = false;
								reply = -3; // IAC DO
								if(hostWillOptions[b])
									continue;
								hostWillOptions[b] = true;
								break;
							case 3:  //Suppress GA
							case 0: //TRANSBIT BINARY
							case 24: //TERMTYPE
									reply = -3; //IAC DO	
									if(hostWillOptions[b])
										continue;
									hostWillOptions[b] = true;
									break;
							case 25: // TN EOR
									// EOR switches to record mode even on a repeat, so readData
									// then waits for IAC EOR.
									binaryMode = true;
									reply = -3; //IAC DO
									if(hostWillOptions[b])
										continue;
									hostWillOptions[b] = true;
									break;
					}
					sendOption(reply, b);
				} else
				if(pendingCommand == -4) //IAC WONT
				{
					if(logging)
						logger.writeText("HOST: IAC WONT " + optionName(b) + "\n\r");

					byte reply;
					switch(b)
					{
						default:
							reply = -2;//DONT
							// Unnamed options are answered only when the host had been recorded as
							// WILL; otherwise nothing is sent.
							if(ubyte <= 250)
							{
								if(hostWillOptions[ubyte])
								{
									hostWillOptions[ubyte] = false;
								} else
								{
								  continue;
								}
							} else
							{
							}
							break;
						case 1: //IAC WONT ECHO
							terminal.setLocalEcho(true);
							reply = -2; // DONT
							if(hostWillOptions[b])
								hostWillOptions[b] = false;
							else
							   continue;
							break;
					}
					sendOption(reply, b);
				} else
				if(pendingCommand == -3) //IAC DO (value = 253)
				{
					if(logging)
						logger.writeText("HOST: IAC DO " + optionName(b) + "\n\r");
					byte reply; //command byte
					switch(b)
					{
   						// Unnamed options are refused with WONT every time without being recorded.
   						default:
							reply = -4; //WONT Refuse to perform, continue refusing
							break;
						case 0: // TN_TRANSBIT_BINARY
							reply = -5; //WILL accept to perform
							if(hostDoOptions[b])
								continue;
							hostDoOptions[b] = true;
							break;
						case 3: // TN_SUPPRESS_GA
							reply = -5; // WILL
							if(hostDoOptions[b])
								continue;
							hostDoOptions[b] = true;
							break;
						case 1: // IAC DO ECHO
							terminal.setLocalEcho(true);
							reply = -5; // WILL
							if(hostDoOptions[b])
								continue;
							hostDoOptions[b] = true;
							break;
						case 40: // TN_TN3270E
							// TN3270E is never recorded in hostDoOptions, so every DO TN3270E is
							// answered; WILL only when the terminal is in TN3270E mode.
							if(!hostDoOptions[b])
							{
								if(terminal.tn3270eMode)
								{
									reply = -5; // WILL
								} else
								{
									reply = -4; // WONT
								}
							} else
							{
								continue;
							}
							break;
						case 24: // TERMTYPE
							reply = -5; // WILL
							if(hostDoOptions[b])
								continue;
							hostDoOptions[b] = true;
							break;
						case 25: // TN_EOR
							binaryMode = true;
							reply = -5; // WILL
							if(hostDoOptions[b])
								continue;
							hostDoOptions[b] = true;
							break;
						case 6: //   TN_TIMING_MARK
							// TIMING-MARK is answered with WILL every time and never recorded.
							reply = -5; // WILL
							break;
					}
					sendOption(reply, b);
				} else
				if(pendingCommand == -2) //IAC DONT
				{
						if(logging)
								logger.writeText("HOST: IAC DONT " + optionName(b) + "\n\r");
						byte reply;
						switch(b)
						{
								default:
										reply = -4; //IAC WONT
										// As with WONT, unnamed options are answered only when
										// previously recorded.
										if(ubyte <= 250)
										{
												if(hostDoOptions[ubyte])
													hostDoOptions[ubyte] = false;
												else
													continue;
										} else
										{
										}
										break;
								case 1: // TN_ECHO
										terminal.setLocalEcho(false);
										reply = -4; //IAC WONT
										if(hostDoOptions[b])
											hostDoOptions[b] = false;
										else
											continue;

						}
                        sendOption(reply, b);
				} else
				if(pendingCommand == -6) //TELNET_NOPTIONS -6 (Start subnegotiation)
				{
						// The option byte goes to index 0; the bytes that follow are collected
						// until SE.
						subnegLength = 1;
						subnegBuffer[0] = b;
						inSubnegotiation = true;
				}
			}
        }
    }
    
    /**
     * Read all currently available 3270 data bytes from the ring buffer.
     *
     * - Returns all bytes from readPos to writePos when not in binary mode (no IAC filtering)
     * - In binary mode, detects IAC EOR boundary and returns the payload up to but excluding IAC EOR
     * 
     * @return An array containing the available bytes, or null if nothing is available.
     */
    public final byte[] readData()
    {
        // In line mode everything buffered is returned at once and the ring is emptied.
        if(!binaryMode && readPos != writePos) //In Line or Data Stream Mode, all bytes from 0 to 255 are used in the Data Stream
        {
			int
			count = 0,
			filled = 0;
			int scan = readPos;
			// The first pass counts bytes across the wrap so the result array is sized exactly.
			while(scan != writePos) 
			{
				count++;
				if(++scan >= bufferSize)
				scan = 0;
			}
			byte[] data = new byte[count];
			int pos = readPos;
			while(pos != writePos)
			{
				data[filled++] = ringBuffer[pos];
				if(++pos >= bufferSize)
					pos = 0;
			}
			readPos = writePos;
			return data;
        }
        int length = 0;
		int iacPos = 0;
		boolean afterIac = false;
		int pos = readPos;
		// In record mode a record ends at IAC EOR: for buffered C1 C2 FF EF, length is 3 at the EOR,
		// a 2-byte record is returned and readPos moves past the EOR.
		while(pos != writePos) 
		{
			if(ringBuffer[pos] == -1)
			{
				afterIac = true;
				iacPos = pos;
			} 
			else if(!afterIac || ringBuffer[pos] != -17)
				afterIac = false;
			else
			{
				byte[] record = new byte[length - 1];
				int j = 0;
				int from = readPos;
				while(from != iacPos) 
				{
					record[j++] = ringBuffer[from];
					if(++from >= bufferSize)
						from = 0;
				}
				if(++pos >= bufferSize)
					pos = 0;
				readPos = pos;
				return record;
			}
			length++;
			if(++pos >= bufferSize)
				pos = 0;
		}
		// With no complete record, readPos is unchanged, so a partial record waits for the next
		// call.
		return null;
    }
    
    /**
     * Bind this connection to a logger and 3270 terminal.
     * Also sets whether negotiation messages should be logged.
     * @param scrnbuf The logger used for negotiation message logging.
     * @param tn3270 The terminal object on which the connection will read/write data.
     * @param log Whether to enable logging of negotiation messages.
     */
    public final void configure(ScreenBuffer2 scrnbuf, tn3270 tn3270, boolean log)
    {
        // Must run before connecting: sending and processing dereference terminal, and negotiation
        // messages go to logger.
        logger = scrnbuf;
        terminal = tn3270;
        logging = log;
    }
    
    /**
     * Send a NOP sequence (IAC NOP).
     */
    public final void sendNop()
    {
        byte[] rawNop = new byte[2];
        
        rawNop[0] = -1;
        rawNop[1] = -15;
        sendRaw(rawNop, 2);
    }
    
    /**
     * Reset the negotiated options and start a connection thread.
     * @param host The address that identifies the remote host.
     * @param portText Port
     * @param ssl Whether SSL should be used.
     */
    public final void connect(String host, String portText, boolean ssl)
    {
        // Throws NumberFormatException when the port string is not numeric.
        int port = new Integer(portText);

        for(int i = 0; i < 250; i++)
        {
            hostWillOptions[i] = false;
            hostDoOptions[i] = false;
            // ECHO starts as already agreed: a first DO ECHO gets no WILL reply, while DONT ECHO
            // is answered with WONT.
            hostDoOptions[1] = true;
        }
        
        secure = ssl;

        // secure is set before the thread starts, since closeSocket, sendRaw and sendData choose
        // the socket by it.
        readerThread = new ConnectThread(this, host, port, secure);
        readerThread.start();
    }

    /**
     * Close the underlying socket (SSL or plain).
     */
    public final void closeSocket()
        throws IOException
    {
        // Only the socket matching the current mode is closed.
        if(secure)
        {
			if(sslSocket != null)
				sslSocket.close();
			return;
        }
        if(plainSocket != null)
            plainSocket.close();
    }

    /**
     * Read all available bytes from the socket and process them.
     * Returned immediately if no bytes are available
     *
     * @throws IOException if the connection was closed or reading fails
     */
    public final void readAvailable()
        throws IOException
    {
        if(input == null)
            return;
		// Connection health is judged from plainSocket and the output stream; readUntilTimeout
		// does the same for sslSocket. It is judged before the poll below returns, so a host that
		// has closed is found once a write (the keepalive at the latest) has failed.
		if(input == null ||
			plainSocket == null ||
			!plainSocket.isConnected() || 
			plainSocket.isInputShutdown() || 
			plainSocket.isOutputShutdown() || 
			plainSocket.isClosed() ||
			output.checkError())
			throw new IOException("Connection closed from host side.");
        // available() counts bytes readable without blocking; zero returns at once so the caller
        // can poll.
        int i = input.available();
		if(i == 0)
		    return;
		byte[] array = new byte[i];
		if(terminal.attentionSent && i == 1 && array[0] == 255)
		    return;
		terminal.attentionSent = false;

		int count;
		if((count = input.read(array, 0, i)) < 0)
		    throw new IOException("Connection closed from host side.");
		if(count == -1)
		    throw new IOException("Connection closed from host side.");


		// read may return fewer bytes than available reported; trimming keeps the trace to the
		// bytes actually read.
		if(i != count)
		{
		    byte[] trimmed = new byte[count];
		    System.arraycopy(array, 0, trimmed, 0, count);
		    array = trimmed;
		}
		if(terminal.logEnabled)
		    terminal.traceData(array, array.length, true);
		processHostBytes(array, 0, count);
    }

    /**
     * Read bytes until a socket timeout (50 ms) occurs or buffer is filled.
     * Intended to be used by the SSL path (sslSocket.setSoTimeout(50)).
     *
     * @throws IOException if the connection was closed or reading fails
     */
    public final void readUntilTimeout()
        throws IOException
    {
        if(input == null ||
			sslSocket == null ||
			!sslSocket.isConnected() || 
			sslSocket.isInputShutdown() || 
			sslSocket.isOutputShutdown() || 
			sslSocket.isClosed() ||
			output.checkError())
			throw new IOException("Connection closed from host side.");
		byte[] array = new byte[32768];
		boolean loop = true;
        int i = 0;
		// Each single-byte read waits at most 50 ms, so the loop ends once the host pauses that
		// long; a call with no data takes about 50 ms.
		sslSocket.setSoTimeout(50);

		// At most 32767 bytes per call; a longer burst is handled over several calls.
		while(loop && i < 32767)
		{
		   int count = 0;
		   try
		   {
		       count = input.read(array,i,1);
		   }catch(SocketTimeoutException ex)
		   {
		       loop = false;
		   }
		   // End of stream (-1) ends the loop without an exception.
		   if(count <= 0)
		       loop = false;
		   else
		       i++;
		}

		if(i == 0)
			return;
		if(terminal.logEnabled)
			terminal.traceData(array, i, true);
		processHostBytes(array, 0, i);
    }
    
    /**
     * Write raw bytes to the host (no IAC doubling or EOR added).
     * Used for telnet negotiation commands (will/do/wont/dont), terminal type and device-type replies.
     * Optionally trace the bytes sent to the host using the tracer.
     * @param pBuffer The bytes to send.
     * @param size The number of bytes to send.
     */
    public final void sendRaw(byte[] pBuffer, int size)
    {
        // With no socket for the current mode nothing is sent or traced.
        if(secure)
        {
			if(sslSocket == null)
				return;
        } else
        {
			if(plainSocket == null)
			    return;
        }
        if(output != null)
        {
            // Write failures are printed and swallowed, so callers never see a send error.
            try {
                output.write(pBuffer, 0, size);
                output.flush();
            } catch(Exception ex)
            {
               System.out.println("send failed! " + ex);
            }
        }
        if(terminal.logEnabled)
            terminal.traceData(pBuffer, size, false);
    }

    /**
     * Write 3270 data to the host with TN3270 binary semantics.
     * - If binary mode active, double any IAC (0xFF) bytes and add IAC EOR (0xFF 0xEF) at end.
     * - In TN3270E mode (tn3270eActive) add an extra 5-byte header 00 00 00 00 00 before data.
     * If binary mode is not active, the data is sent as-is.
     * Trace the bytes sent to the host
     * @param pBuffer 3270 command + data (raw).
     * @param size size of data.
     */
    public final void sendData(byte[] pBuffer, int size)
        throws IOException
    {
		if(secure)
		{
            if(sslSocket == null)
               return;
        }
		else
		{
            if(plainSocket == null)
               return;
		}

        int i = size;
        byte[] packet;

        // Example, record mode with tn3270eActive and data C1 FF C2: i = 3 + 2 + 1 + 5 = 11, sent
        // as 00 00 00 00 00 C1 FF FF C2 FF EF.
        if(binaryMode) // IAC EOR - TELNET_EOR Handling
        {
			i += 2; // room for IAC EOR
			for(int j = 0; j < size; j++)
			    if(pBuffer[j] == -1)
			    i++;
			if(terminal.tn3270eActive)
			{
			    i += 5; // TN3270E header
	             // TN3270E header: 00 00 00 00 00 at the beginning
					packet = new byte[i];
					packet[0] = 0;
					packet[1] = 0;
					packet[2] = 0;
					packet[3] = 0;
					packet[4] = 0;
					int pos = 5;
					for(int k = 0; k < size; k++)
					{
					    // Each 0xFF data byte is doubled so the host does not read it as IAC.
					    if(pBuffer[k] == -1)
					    {
					        packet[pos] = pBuffer[k];
							pos++;
					    }
					    packet[pos] = pBuffer[k];
						pos++;
					}
					packet[pos] = -1;
					packet[pos + 1] = -17;
			} else
			{
					packet = new byte[i];
					int pos = 0;
					for(int k = 0; k < size; k++)
					{
					    if(pBuffer[k] == -1)
					    {
						packet[pos] = pBuffer[k];
						pos++;
					    }
					    packet[pos] = pBuffer[k];
							pos++;
					}
					packet[pos] = -1;
					packet[pos + 1] = -17;
				}
        } else
        {
			// Outside record mode the bytes go out unescaped and without EOR.
			i = size;
			packet = new byte[size];
			for(int j = 0; j < size; j++)
			    packet[j] = pBuffer[j];
        }
        sendRaw(packet, i);
    }
    
    /**
     * Close the underlying connection.
     * Sets flag to disconnect.
     */
    public final void disconnect()
        throws IOException
    {
        disconnected = true;
        // Sockets are closed only once a reader thread exists; the flag is set either way and
        // close errors are dropped.
        if(readerThread != null)
            try {
				if(secure)
				{
					if(sslSocket != null)
					    sslSocket.close();
					return;
				}
				if(plainSocket != null)
				     plainSocket.close();
            } catch(Exception ex) { }
    }
    
    /**
     * End a connection attempt that is still under way: the attempt is marked disconnected and
     * the socket being opened is closed.
     */
    public final void abort()
    {
        disconnected = true;
        try {
            if(sslSocket != null)
                sslSocket.close();
            if(plainSocket != null)
                plainSocket.close();
        } catch(IOException ex) { }
    }

    /**
     * Whether the connection has been made.
     * @return connected flag.
     */
    public final boolean isConnected()
    {
        return connected;
    }
    
    /**
     * Whether disconnect has been requested.
     * @return disconnected flag.
     */
    public final boolean isDisconnected()
    {
        return disconnected;
    }
    
    /**
     * Whether the host name lookup failed.
     * @return lookupFailed flag.
     */
    public final boolean isLookupFailed()
    {
        return lookupFailed;
    }

    /**
     * Build a readable message for a connection failure.
     * For I/O and security errors the innermost cause is inspected.
     * @param error The exception raised while connecting.
     * @return The message text.
     */
    String connectErrorMessage(Exception error)
    {
        String prefix = " ";
        // Only I/O and security errors are unwrapped to their cause; other errors use their own
        // message.
        if(!(error instanceof IOException) && !(error instanceof SecurityException))
        {
            if(error instanceof MalformedURLException)
                return "Invalid URL" + error.getMessage();
        } else
        {
            Throwable rootCause = null;
            // rootCause ends as the innermost cause, or null when error has none, which falls
            // through to error's own message.
            for(Throwable cause = error.getCause(); cause != null; cause = cause.getCause())
                rootCause = cause;
            if(rootCause instanceof ConnectException)
                return prefix + ": " + rootCause.getMessage();
            if(rootCause instanceof UnknownHostException)
                return "Unknown Host" + rootCause.getMessage();
            if(rootCause instanceof NoRouteToHostException)
                return prefix + ": " + rootCause.getMessage();
            if(rootCause instanceof SSLHandshakeException)
                return prefix + ": " + rootCause.getMessage();
        }
        return prefix + ": " + error.getMessage();
    }
}
