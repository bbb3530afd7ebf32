/*
 * Sends text commands to a device over UDP broadcast or TCP, and binary payloads over a second TCP
 * connection, wrapping each in an STX/length/body/ETX frame and handing the reply body to a
 * caller's callback. Each public request method wraps the callback in an EventRegister and starts
 * a worker thread. That thread takes the single permit of a static semaphore, so only one exchange
 * runs at a time; after a successful send the permit passes to a receiver thread, which releases
 * it once the reply or error is reported. Incoming bytes are appended to a per-transport circular
 * queue, and verifyRxPacket extracts one complete frame into the queue's body buffer. A UDP
 * reply's sender address becomes the static TCP server address that later TCP requests connect to.
 * allocPktQueue must run before any request, because the queues have no arrays until then.
 */
package kr.e777.UB500DVR.network;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.concurrent.Semaphore;

import kr.e777.UB500DVR.Contants;

public class APIUtil {

	private static String TAG = "API";

	/**
	 * Static, so all instances share it; each UDP reply's sender address overwrites it, and both
	 * TCP paths connect to whatever it holds at that moment.
	 */
	public static String m_TcpSvrAddr = "192.168.100.1";

	/**
	 * Created on the first UDP request and kept open for later ones; the same socket sends the
	 * broadcast and receives the reply.
	 */
	private DatagramSocket udpSendSocket = null;

	/**
	 * Requests go to m_UDP_PORT_SEND on the broadcast address, while the socket itself is bound
	 * locally to m_UDP_PORT_RECEIVE.
	 */
	private int m_UDP_PORT_SEND = 18889;
	private int m_UDP_PORT_RECEIVE = 18888;
	/**
	 * Applied as the socket read timeout, so the UDP receiver reports an error after 5 s without a
	 * datagram.
	 */
	private static final int m_UDP_TIMEOUT_MS = 5000;
	
	//Circular Queue
	static final char m_PKT_HDR_LEN = 6;
	/**
	 * The frame overhead m_PKT_HDR_LEN counts STX, four length bytes and ETX; received bytes are
	 * compared against these markers by their low 8 bits.
	 */
	static final char m_PKT_STX = 15;
	static final char m_PKT_ETX = 240;
	static final int m_UDP_BUF_SIZE = 1024;
	/**
	 * 0x40000 is 262144 bytes, used for the TCP queue, body and read buffer; a frame whose length
	 * exceeds the queue size minus m_PKT_HDR_LEN is rejected.
	 */
	static final int m_TCP_BUF_SIZE = 0x40000;
	
	/**
	 * Static with one permit, so requests from every instance are serialised; the permit is not
	 * fair, so waiting requests need not run in call order.
	 */
	static private Semaphore smp = new Semaphore(1);
	private static boolean isCanceled = false;
	private InetAddress ip;
	String mGetIp;
	
	/**
	 * in_ptr is where the next received byte is written and out_ptr where parsing resumes; equal
	 * pointers mean nothing is unread. body holds the last complete frame's body followed by a
	 * zero byte.
	 */
	private static class QBuf {
		int q_size;
		int in_ptr;
		int out_ptr;
		
		byte[] queue;
		byte[] tx_buf;
		byte[] body;
	}
	
	/**
	 * Must be called before any request; calling it again replaces the arrays and discards all
	 * queued bytes.
	 */
	public void allocPktQueue()
	{
		mQTcp.q_size = m_TCP_BUF_SIZE;
		mQTcp.tx_buf = new byte[m_TCP_BUF_SIZE];
		mQTcp.body = new byte[m_TCP_BUF_SIZE];
		mQTcp.queue = new byte[m_TCP_BUF_SIZE];
		mQTcp.out_ptr = mQTcp.in_ptr = 0;
		
		
		mQUdp.q_size = m_UDP_BUF_SIZE;
		mQUdp.tx_buf = new byte[m_UDP_BUF_SIZE];
		mQUdp.body = new byte[m_UDP_BUF_SIZE];
		mQUdp.queue = new byte[m_UDP_BUF_SIZE];
		mQUdp.out_ptr = mQUdp.in_ptr = 0;
	}
	
	private QBuf mQTcp = new QBuf();
	private QBuf mQUdp = new QBuf();

	private Socket mSocket = null;
	private Socket mBinSocket = null;
	
	
	private InputStream mReader = null;
	private OutputStream mWriter = null;
	private OutputStream mBinWriter = null;

	private boolean mTcpRcvReady = false;
	
		
	/**
	 * Wraps a pointer that stepped past the end, e.g. GET_PTR(1024, 1024) = 0.
	 */
	private int GET_PTR(int ptr, int q_size)
	{
		return (ptr % q_size);
	}
	
	/**
	 * Assembles four bytes little-endian: {0x05, 0x01, 0, 0} gives 0x0105 = 261. The elements hold
	 * sign-extended bytes, so each mask keeps only 8 bits; a fourth byte of 0x80 or more yields a
	 * negative result.
	 */
	private int CONV_BYTE_TO_INT(short[] xbyte_array)
	{
		int cmd_size = 0;

		cmd_size = xbyte_array[0] & 0x000000FF;
		cmd_size |= ((xbyte_array[1] << 8) & 0x0000FF00);
		cmd_size |= ((xbyte_array[2] << 16) & 0x00FF0000);
		cmd_size |= ((xbyte_array[3] << 24) & 0xFF000000);

		return cmd_size;
	}

	/**
	 * Appends bytes at in_ptr, wrapping with GET_PTR, and stores the advanced in_ptr back only
	 * after the loop; out_ptr is left for verifyRxPacket to move.
	 */
	void copyLinToCirQ(QBuf xbuf, byte[] pBuf, int length)
	{
		int cnt = 0;
		int in_ptr;

		in_ptr = xbuf.in_ptr;
		
		while (cnt < length)
		{
			xbuf.queue[in_ptr] = pBuf[cnt];
			in_ptr++;
			in_ptr = GET_PTR(in_ptr, xbuf.q_size);
			
			if (GET_TOTAL_EMPTY_CNT(in_ptr, xbuf.out_ptr, xbuf.q_size) == 0)
			{
				Log.d(TAG, "[ERROR]copyLinToCirQ, queue is full\n");
				break;
			}
			cnt++;
		}

		xbuf.in_ptr = in_ptr;
	}

	// Returns 1 and copies the body into xbuf.body when a complete STX/length/body/ETX packet is queued.
	private int verifyRxPacket(QBuf xbuf)
	{
		int buffLen = 0;
		int cmd_size = 0;
		int out_ptr, in_ptr, total_data_len;
		int fifo_data_len = 0;
		short xbyte, xbyte_array[] = new short[4];
		int idx = 0, i=0;

		// Works on local copies of the pointers and writes out_ptr back on every return path;
		// in_ptr is never changed here.
		in_ptr = xbuf.in_ptr;
		out_ptr = xbuf.out_ptr;

	
		total_data_len = GET_TOTAL_DATA_CNT(in_ptr, out_ptr, xbuf.q_size);

		// Skips bytes until one whose low 8 bits equal STX; queue entries are signed bytes, hence
		// the mask.
		while (total_data_len > i)
		{
			xbyte = xbuf.queue[out_ptr];
			if ((xbyte & 0x00FF) == m_PKT_STX)
				break;
			out_ptr++;
			out_ptr = GET_PTR(out_ptr, xbuf.q_size);


			i++;
		}

		// No STX anywhere in the unread data, so every scanned byte is dropped and the queue is
		// left empty.
		if (total_data_len <= i)
		{
			xbuf.out_ptr = out_ptr;
			return buffLen;
		}

		// Counted from the STX; if the header has not fully arrived, out_ptr stays on the STX so
		// the next call retries with more bytes.
		fifo_data_len = GET_TOTAL_DATA_CNT(in_ptr, out_ptr, xbuf.q_size);
		if (fifo_data_len < m_PKT_HDR_LEN)
		{
			xbuf.out_ptr = out_ptr;
			return buffLen;
		}

		// The four bytes following STX carry the body length.
		for (int kk = 0; kk < (m_PKT_HDR_LEN - 2); kk++)
		{
			xbyte_array[idx++] = xbuf.queue[GET_PTR(out_ptr + 1 + kk, xbuf.q_size)];
		}

		cmd_size = CONV_BYTE_TO_INT(xbyte_array);

		// A length that cannot fit in the queue marks a false STX, so only that byte is skipped
		// and the next call searches from the byte after it.
		if (cmd_size < 0 || cmd_size > (xbuf.q_size - m_PKT_HDR_LEN))
		{
			xbuf.out_ptr = GET_PTR((out_ptr + 1), xbuf.q_size);
			return buffLen;
		}

		// The body or ETX is still arriving; out_ptr stays on the STX until it does.
		if (fifo_data_len < (m_PKT_HDR_LEN + cmd_size))
		{
			xbuf.out_ptr = out_ptr;
			return buffLen;
		}

		// Trace for body "abc": STX at p, length 3 at p+1..p+4, body at p+5..p+7, and ETX expected
		// at p+1+4+3 = p+8. Any other byte there skips the STX as above.
		if ((xbuf.queue[GET_PTR((out_ptr + 1 + (m_PKT_HDR_LEN - 2) + cmd_size), xbuf.q_size)] & 0x00FF) != m_PKT_ETX)
		{
			xbuf.out_ptr = GET_PTR((out_ptr + 1), xbuf.q_size);
			return buffLen;
		}

		// Copies cmd_size bytes starting right after the length field, wrapping at the queue end.
		int kk = 0;
		for (kk = 0; kk < cmd_size; kk++)
		{
			xbuf.body[kk] = xbuf.queue[GET_PTR((out_ptr + (m_PKT_HDR_LEN - 1) + kk), xbuf.q_size)];
		}

		// The zero terminator lets getByteStrLength find the body length; body has q_size bytes
		// and cmd_size is at most q_size - 6, so the index fits.
		xbuf.body[kk] = 0;

		// Moves past the ETX to p + 6 + cmd_size (p+9 in the trace), consuming exactly one frame;
		// a later frame already queued waits for the next call.
		xbuf.out_ptr = GET_PTR((out_ptr + (m_PKT_HDR_LEN - 1 + 1) + cmd_size), xbuf.q_size);

		
		

		buffLen = 1;

		return buffLen;
	}
	
	/**
	 * Counts unread bytes, e.g. q_size 1024, in_ptr 10 and out_ptr 1000 give 10 + 24 = 34; equal
	 * pointers give 0.
	 */
	private int GET_TOTAL_DATA_CNT(int in_ptr, int out_ptr, int q_size)
	{
		return (in_ptr >= out_ptr) ? (in_ptr - out_ptr) : in_ptr + (q_size - out_ptr);
	}

	/**
	 * Example: in_ptr 100, out_ptr 40 and q_size 1024 give 1024 - 100 + 40 = 964; equal pointers
	 * give q_size - in_ptr.
	 */
	private int GET_TOTAL_EMPTY_CNT(int in_ptr, int out_ptr, int q_size)
	{
		int cur_empty_cnt;

		if (in_ptr == out_ptr)
		{
			cur_empty_cnt = q_size - in_ptr;
		}
		else
		{
			cur_empty_cnt = (in_ptr > out_ptr) ? (q_size - in_ptr + out_ptr) : (out_ptr - in_ptr);
		}

		return cur_empty_cnt;
	}

	/**
	 * Queues one received chunk and tries to parse one frame, returning 1 once a body is in
	 * xbuf.body and 0 otherwise, so the caller reads more.
	 */
	private int getDataStream(QBuf xbuf, byte[] packet, int length)
	{
		int buffLen = 0;

		
		copyLinToCirQ(xbuf, packet, length);
		buffLen = verifyRxPacket(xbuf);
		

		return buffLen;
	}
	
	// Packet layout: STX, 4-byte little-endian length, body, ETX
	private void makePacket(byte[] pkt, String msg, int length)
	{
		// pkt must be exactly length + m_PKT_HDR_LEN bytes, and length must equal
		// msg.getBytes().length, since the body is copied from a fresh getBytes() call; "ABC"
		// gives {15, 3, 0, 0, 0, 'A', 'B', 'C', (byte)240}.
		pkt[0] = m_PKT_STX;//STX
		pkt[1] = ((byte)(length & 0x000000ff));
		pkt[2] = ((byte)((length & 0x0000ff00)>> 8));
		pkt[3] = ((byte)((length & 0x00ff0000)>> 16));
		pkt[4] = ((byte)((length & 0xff000000) >> 24));
		System.arraycopy(msg.getBytes(), 0, pkt, 5, length);
		pkt[5+length] = (byte)m_PKT_ETX;//ETX		
	}

	// Same as makePacket, with a 4-byte checksum of the body before ETX
	private void makeBinPacket(byte[] pkt, byte[] msg, int length)
	{
		int i;
		int jj = 0;

		// pkt needs length + m_PKT_HDR_LEN + 4 bytes; jj tracks the write position through header,
		// body, checksum and ETX.
		pkt[jj++] = m_PKT_STX;//STX
		pkt[jj++] = ((byte)(length & 0x000000ff));
		pkt[jj++] = ((byte)((length & 0x0000ff00)>> 8));
		pkt[jj++] = ((byte)((length & 0x00ff0000)>> 16));
		pkt[jj++] = ((byte)((length & 0xff000000) >> 24));

		// Sums the bytes as signed Java values, so {0x01, 0xFF} sums to 1 + (-1) = 0; the 32-bit
		// sum is written low byte first.
		int check_sum = 0; 

		for(i=0;i<length;i++)
		{
			pkt[jj++] = msg[i];
			check_sum += msg[i];
		}
		pkt[jj++] = (byte)((check_sum & 0x000000ff));
		pkt[jj++] = (byte)((check_sum & 0x0000ff00)>> 8);
		pkt[jj++] = (byte)((check_sum & 0x00ff0000)>> 16);
		pkt[jj++] = (byte)((check_sum & 0xff000000) >> 24);

		pkt[jj++] = (byte)m_PKT_ETX;//ETX		
	}

	/**
	 * Returns the broadcast address of the first non-loopback interface that has one, or null if
	 * none does; substring(1) drops the leading '/' that InetAddress.toString() puts before the
	 * address text.
	 */
	public static String getBroadcast() throws SocketException {
	    System.setProperty("java.net.preferIPv4Stack", "true");
	    Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
	    while (niEnum.hasMoreElements()) {
	        NetworkInterface ni = niEnum.nextElement();
	        if(!ni.isLoopback()){
	            for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {                
	                if(interfaceAddress.getBroadcast() != null){
	                    return interfaceAddress.getBroadcast().toString().substring(1);
	                }                
	            }
	        }
	    }
	    return null;
	}
	
	/**
	 * Returns the index of the first zero byte, or buffer.length if there is none; a body
	 * containing a zero byte is cut short there.
	 */
	private int getByteStrLength(byte[] buffer)
	{
		int i = 0;
		for (i = 0; i < buffer.length; i++) {
			if (buffer[i] == '\0')
				break;
		}
		return i;
	}

	/**
	 * Runs on its own thread after the send and owns the semaphore permit from then on, releasing
	 * it in finally on every exit, including the error return.
	 */
	private void getUDPPacket(final EventRegister evt_reg){

		new Thread(new Runnable() {
			public void run() {
				int cruLen = 0;

				int udpRcvBuffSize = m_UDP_BUF_SIZE;
				byte[] udpRcvBuffer = new byte[udpRcvBuffSize];
				
				String serverData;
				
				DatagramPacket udpRcvPacket = new DatagramPacket(udpRcvBuffer, udpRcvBuffSize);
				
				try {
				do {
					
					try {
						// Every datagram received, even one that does not yet complete a frame,
						// replaces m_TcpSvrAddr with its sender.
						udpSendSocket.receive(udpRcvPacket);
						ip = udpRcvPacket.getAddress();
						mGetIp = ip.getHostAddress();
						m_TcpSvrAddr = mGetIp;
						
						Log.d(TAG, "GETIP:"+mGetIp);
						Log.d(TAG, "ip:"+ip);
					} catch (IOException e) {
						// No answer within m_UDP_TIMEOUT_MS, or the socket failed: the request ends here.
						e.printStackTrace();
						evt_reg.doWork("ERROR", Contants.COM_ERROR);
						return;
					}
					// Datagrams are fed into mQUdp until one completes a frame; a partial frame
					// stays queued across datagrams.
					cruLen = getDataStream(mQUdp, udpRcvPacket.getData(), udpRcvPacket.getLength());
				} while (cruLen <= 0);
				
				int bodyLen = 0;

				bodyLen = getByteStrLength(mQUdp.body);

				serverData = new String(mQUdp.body, 0, bodyLen);
				
				Log.d(TAG, serverData);
				
				// The callback runs on this worker thread, not on the caller's thread.
				evt_reg.doWork(serverData, Contants.COM_OK);
				} finally {
					// The request's permit, held until its reply has been handled.
					smp.release();
				}
			}
		}).start();
	}
	
	/**
	 * Acquires the permit on a new thread, so the calling thread never blocks waiting for another
	 * exchange.
	 */
	private void tranceiveUDPPacket(final String msg, final EventRegister evt_reg)
	{
		Log.d(TAG, "+tranceiveUDPPacket:"+msg);
		
		new Thread(new Runnable() {
			public void run() {
				
				boolean replyPending = false;
				try {
					smp.acquire();
					
					String strIP = null;
					try {
						// If no broadcast address is found, strIP is null, and
						// InetAddress.getByName(null) resolves to the loopback address.
						strIP = getBroadcast();
					} catch (SocketException e) {
						e.printStackTrace();
					}
					Log.d(TAG, "getBroadcast:"+strIP);
					
			      	InetAddress serverAddr = null;
			      	try {
						serverAddr = InetAddress.getByName(strIP);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
			      	
			      	try {
			      		// Created once and reused; it is built unbound (null) so SO_REUSEADDR can
			      		// be set before bind.
			      		if (udpSendSocket == null) {
			      			udpSendSocket = new DatagramSocket(null);
							
			      			udpSendSocket.setReuseAddress(true);
			      			udpSendSocket.bind(new InetSocketAddress(m_UDP_PORT_RECEIVE));
			      			udpSendSocket.setSoTimeout(m_UDP_TIMEOUT_MS);
			      		}
					} catch (SocketException e1) {
						e1.printStackTrace();
						// An unbound socket is not kept: the next request binds anew.
						if (udpSendSocket != null) udpSendSocket.close();
						udpSendSocket = null;
						evt_reg.doWork("ERROR", Contants.COM_ERROR);
						return;
					}

			      	// Six framing bytes plus the encoded body length.
			      	int dataLength = m_PKT_HDR_LEN + msg.getBytes().length;
			      	byte[] udpSendPkt = new byte[dataLength];
			      		    	  
			      	makePacket(udpSendPkt, msg, msg.getBytes().length);
			      	
			      	DatagramPacket udpSendPacket = new DatagramPacket(udpSendPkt, udpSendPkt.length,
			      			serverAddr, m_UDP_PORT_SEND);
			      	
			      	try {
			      		Log.d(TAG, "udpSendSocket.send");
						udpSendSocket.send(udpSendPacket);
						
						getUDPPacket(evt_reg);
						replyPending = true;
					} catch (IOException e) {
						e.printStackTrace();
					}

				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}finally{
					// Once the receiver runs, it releases the permit when the reply is handled.
					if (!replyPending) smp.release();
				}
			}
		}).start();
	}
	
	/**
	 * Clearing mTcpRcvReady stops a running getTCPPacket loop before its next read; each stream
	 * and the socket are nulled so the next TCP request reconnects.
	 */
	private void closeTCPSocket() {
		Log.d(TAG, "closeSocket");
		
		mTcpRcvReady = false;
		// One reply a connection: bytes it left unread are no part of the next reply.
		mQTcp.out_ptr = mQTcp.in_ptr;
		
		try {
			if (mWriter != null) {
				mWriter.close();
				mWriter = null;
			}
			
			if (mReader != null) {
				mReader.close();
				mReader = null;
			}
			
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Reads the open connection in chunks of up to m_TCP_BUF_SIZE and feeds them to mQTcp until
	 * one frame is complete, then closes the connection before calling back, so each TCP request
	 * uses a new connection.
	 */
	private void getTCPPacket(final EventRegister evt_reg){

		new Thread(new Runnable() {
			public void run() {
				int cruLen = 0;
		        		        
		        	try {
		        		byte[] tcpRcvBuffer = new byte[m_TCP_BUF_SIZE];
		        		String serverData = null;
		        		
		        		while (true) {
		        			
		        			// If the connection was already closed, the loop exits without a
		        			// callback; finally still releases the permit.
		        			if (!mTcpRcvReady) {
		        				break;
		        			}
							// Blocks until data arrives; a return of -1 means the peer closed the
							// connection mid-reply and is reported as an error.
							cruLen = mReader.read(tcpRcvBuffer);
							if (cruLen < 0) {
								throw new IOException("connection closed before a whole reply");
							}
							if (cruLen > 0) {
		    					cruLen = getDataStream(mQTcp, tcpRcvBuffer, cruLen);
		    					
			    				if (cruLen > 0){
	        		        		int bodyLen = 0;
	        		        		
	        		        		bodyLen = getByteStrLength(mQTcp.body);
	        		        		
	        		        		serverData = new String(mQTcp.body, 0, bodyLen);
	        		        		
	        		        		Log.d(TAG, serverData);
	        		        		
	        		            	closeTCPSocket();
	        		            
	        		        		evt_reg.doWork(serverData, Contants.COM_OK);
	        		            	
	        		            	return;
			    				}
		    				}
		        		} 		        	

					} catch (IOException e) {
						closeTCPSocket();
						evt_reg.doWork("ERROR", Contants.COM_ERROR);
						e.printStackTrace();
					}finally{
						Log.d(TAG, "exit receive thread");
						// The request's permit, held until its reply has been handled.
						smp.release();
					}
	        	

			}
		}).start();
	}	
	
	/**
	 * Connects to m_TcpSvrAddr on port 8888 only when no socket is open, which is the case after
	 * getTCPPacket has closed the previous connection.
	 */
	private void tranceiveTCPPacket(final String msg, final EventRegister evt_reg)
	{
		Log.d(TAG, "+tranceiveTCPPacket:"+msg);
		
		new Thread(new Runnable() {
			public void run() {
					
		        boolean replyPending = false;
		        try {
					smp.acquire();
				
		      	  try {
		      		  // With no address, mWriter stays null, nothing is sent, and finally releases
		      		  // the permit without a callback.
		      		  if (m_TcpSvrAddr == null) {
		      			  Log.d(TAG, "Error:TCP ConnectIP.IP == null");
		      		  }
		      		  else if (mSocket == null) {
		      			  
						mSocket = new Socket(m_TcpSvrAddr, 8888);
						
						if (mSocket == null) {
							evt_reg.doWork("ERROR", Contants.COM_ERROR);
							return;
						}
						else {
							mReader = mSocket.getInputStream();
		        			mWriter = mSocket.getOutputStream();
		        			mTcpRcvReady = true;
						}
		      		  }
		      			
		      	      	int dataLength = m_PKT_HDR_LEN + msg.getBytes().length;
		      	      	byte[] tcpSentPkt = new byte[dataLength];
		      	      		    	  
		      	      	makePacket(tcpSentPkt, msg, msg.getBytes().length);
		      			
		      			if (mWriter != null && mReader != null) {
		      				mWriter.write(tcpSentPkt, 0, dataLength);
			            	mWriter.flush();
			            	
			            	
			            	getTCPPacket(evt_reg);
			            	replyPending = true;
		      			}
		      	  } catch (IOException e) {
		      		// A failed connect or write closes whatever was opened and reports an error;
		      		// since no reader started, the permit is released in finally.
		      		closeTCPSocket();
		      		evt_reg.doWork("ERROR", Contants.COM_ERROR);
		      		  e.printStackTrace();
		      	  }	
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}finally{
					// Once the reader runs, it releases the permit when the reply is handled.
					if (!replyPending) smp.release();
				}
			}
		}).start();
	}

	/**
	 * Unlike the text path, the binary connection to port 18890 stays open across calls until
	 * closeTCPBinSocket, and no reply is read, so this thread both takes and releases the permit.
	 */
	public void transmitTCPBinPacket(final byte[] buffer, final int buff_size, final EventRegister evt_reg)
	{
		Log.d(TAG, "+transmitTCPPacket:"+buff_size);
		
		new Thread(new Runnable() {
			public void run() {
					
		        try {
					smp.acquire();
				
		      	  try {
		      		  if (m_TcpSvrAddr == null) {
		      			  Log.d(TAG, "Error:TCP ConnectIP.IP == null");
		      		  }
		      		  else if (mBinSocket == null) {
		      			  
		      			//TCP_BIN_SVR_PORT 18890
						mBinSocket = new Socket(m_TcpSvrAddr, 18890);
						
						if (mBinSocket == null) {
							evt_reg.doWork("ERROR", Contants.COM_ERROR);
							return;
						}
						else {
		        			mBinWriter = mBinSocket.getOutputStream();
						}
		      		  }
		      		  

		      		  // buff_size body bytes plus 6 framing bytes plus the 4-byte checksum; buffer
		      		  // must hold at least buff_size bytes.
		      		  final int binHeaderlength =  buff_size + m_PKT_HDR_LEN + 4 ;
		      		  byte[] tcpSentPkt = new byte[binHeaderlength];
		      		  
		      	      	makeBinPacket(tcpSentPkt, buffer, buff_size);
		      			
		      			if (mBinWriter != null) {
		      				mBinWriter.write(tcpSentPkt, 0, binHeaderlength);
			            	mBinWriter.flush();
		      			}
		      			evt_reg.doWork("OK", Contants.COM_OK);
		      	  } catch (IOException e) {
		      		  
		      		evt_reg.doWork("ERROR", Contants.COM_ERROR);
		      		  e.printStackTrace();
		      	  }	
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}finally{
					smp.release();
				}
			}
		}).start();
	}


	/**
	 * Both fields are nulled, so the next transmitTCPBinPacket opens a new binary connection.
	 */
	public void closeTCPBinSocket()
	{
		try {
			if (mBinWriter != null) {
				mBinWriter.close();
				mBinWriter = null;
			}


			if (mBinSocket != null) {
				mBinSocket.close();
				mBinSocket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds one request's callback; register must come before doWork, which forwards on whichever
	 * thread calls it, here the worker threads.
	 */
	public class EventRegister 
	{
		private CallBackEvent cbEvent;
		public void register(CallBackEvent cbEvent_)
		{
		    cbEvent = cbEvent_;
		}
		
		public void doWork(String return_msg_, int return_id_)
		{
		    cbEvent.cbMethod(return_msg_, return_id_);
		}

	}
	
	/**
	 * synchronized covers only wrapping the callback and starting the worker; the exchanges
	 * themselves are serialised by the semaphore.
	 */
	public synchronized void getUDPRequest(String text, CallBackEvent cbEvent)
	{
		EventRegister evt_reg = new EventRegister();
		evt_reg.register(cbEvent);
		tranceiveUDPPacket(text, evt_reg);
	}
	
	public synchronized void getTCPRequest(String text, CallBackEvent cbEvent)
	{
		EventRegister evt_reg = new EventRegister();
		evt_reg.register(cbEvent);
		tranceiveTCPPacket(text, evt_reg);
	}

	public synchronized void getTCPBinRequest(byte[] buffer, int buff_size, CallBackEvent cbEvent)
	{
		EventRegister evt_reg = new EventRegister();
		evt_reg.register(cbEvent);
		transmitTCPBinPacket(buffer, buff_size, evt_reg);
	}
	
	/**
	 * Receives the reply body with Contants.COM_OK, or "ERROR" with Contants.COM_ERROR; the binary
	 * path reports "OK" after sending.
	 */
	public interface CallBackEvent {
	   void cbMethod(String return_msg, int return_id);
	}

}
