/*
 * Frames and unframes messages over a Bluetooth serial link and turns incoming frames into
 * taximeter, emergency-button and card-swipe callbacks. Each frame is STX, payload, a one-byte
 * checksum and ETX, and any control byte after the first frame byte is sent as DLE followed by the
 * byte plus 0x40. onRx is a byte-at-a-time state machine that shares gotSTX, gotDLE and bao
 * between calls; on ETX it checks the checksum, replies ACK or NAK, and hands good payloads to
 * processPayload. Outgoing frames and replies are dropped until setBluetoothForSending supplies a
 * link.
 */
package com.seldalio.corsabluetooth;

import android.util.Log;

import java.io.ByteArrayOutputStream;

public class CorsaBox implements IBluetoothBox {
	/**
	 * Control bytes that must not appear raw inside a frame; for example ETX 0x03 is sent as 0x10
	 * 0x43.
	 */
	private static final byte STX = 0x02, ETX = 0x03, NAK = 0x15, ACK = 0x06, DLE = 0x10, XON = 0x11, XOF = 0x12;
	/**
	 * Payload bytes beyond this count are not copied into an outgoing frame.
	 */
	private static final int TX_BUFF_SIZE = 1024;

	private final IRegisterTaxiMeter taximeterCallback;
	private final IRegisterEmergencyButton emergencyButtonCallback;
	private final IRegisterCardSwipe cardSwipeCallback;
	private final ICardSwipeParser cardSwipeParser;
	private final IPrinter printer;
	/**
	 * Receive state kept between onRx calls: gotSTX is true from STX until ETX, and gotDLE means
	 * the next byte is escaped.
	 */
	private boolean gotSTX = false, gotDLE = false;
	ByteArrayOutputStream bao = new ByteArrayOutputStream();
	private byte[] tempRxBuffer;
	private Bluetooth bluetooth = null;

    /**
     * Delegates to the parser and passes this box so the parser can send through it; does nothing
     * without a parser.
     */
    public void enterCardSwipeMode(){
        if(cardSwipeParser != null){
            Log.d("****CorsaBox", "enterCardSwipeMode");
            cardSwipeParser.enterCardSwipeMode(this);
        }
    }
    public void exitCardSwipeMode(){
        if(cardSwipeParser != null){
            Log.d("****CorsaBox", "exitCardSwipeMode");
            cardSwipeParser.exitCardSwipeMode(this);
        }
    }

	public CorsaBox(IRegisterTaxiMeter taximeterCallback, IRegisterEmergencyButton emergencyButtonCallback, IRegisterCardSwipe cardSwipeCallback, ICardSwipeParser cardSwipeParser, IPrinter printer)
	{ Log.d("***CorsaBox", "constructorcalled");
		this.taximeterCallback = taximeterCallback;
		this.emergencyButtonCallback = emergencyButtonCallback;
		this.cardSwipeCallback = cardSwipeCallback;
		this.cardSwipeParser = cardSwipeParser;
		this.printer = printer;
	}

    /**
     * The single byte 0xA0 is also the type byte that processPayload treats as a status report.
     */
    private static final int[] pollStatus = { 0xA0 };
	@Override
	public void onConnect(){
        ThreadEx.delay(50);
        LOG.NORMAL(this).format("Send poll for Status");
        Log.d("*******CorsaBox", "Send poll for Status");
        pollForStatus();
        Log.d("*******CorsaBox","onConnect");
	}

	public void pollForStatus(){ sendMessage(pollStatus, 0); }

	/**
	 * Does nothing without a printer; stringToPrint must not be null because its length is logged
	 * first.
	 */
	public void print(String stringToPrint){
		if(printer != null){
			LOG.NORMAL(this).format("Printing text string, length %d", stringToPrint.length());
			printer.print(stringToPrint, this);
		}
	}

	@Override
	public void onRx(int rxChar){
		// An escaped byte bypasses the switch, so a control value is stored as data; for example
		// DLE then 0x43 stores 0x03.
		if(gotDLE){
            Log.d("*******CorsaBox","onRx");
			bao.write(rxChar - 0x40); // unescape the byte following DLE
			gotDLE = false;
			return;
		}
		switch(rxChar){
			case(STX):
				// A new STX discards any partial frame, including stray bytes gathered before it.
				bao = new ByteArrayOutputStream();
				gotSTX = true;
				break;
			case(ETX):
				// An ETX with no preceding STX sends no reply and only clears the buffer.
				if(gotSTX){
					tempRxBuffer = bao.toByteArray();

					byte[] ackMessage = new byte[1];
					int chksum = getChksum(tempRxBuffer);

					// The checksum byte makes the frame sum to 0 mod 256, and length > 1 requires
					// at least one byte besides it; for example A0 01 5F gives 0x100 & 0xFF = 0.
					if(chksum == 0 && tempRxBuffer.length > 1){
						ackMessage[0] = ACK;
						// Drops the trailing checksum byte so the payload starts with its type
						// byte.
						byte[] chksum_stripped = new byte[tempRxBuffer.length-1];
						System.arraycopy(tempRxBuffer, 0, chksum_stripped, 0, tempRxBuffer.length-1);
						processPayload(chksum_stripped);

						//return ack
					} else {
						ackMessage[0] = NAK;
						//ack failure
					}

					// The reply is sent after processPayload returns, so a callback that throws
					// stops the reply.
					if(bluetooth != null){
						bluetooth.sendMessage(ackMessage, 0);
					}
				}

				bao = new ByteArrayOutputStream();
				gotSTX = false;
				break;
			// Incoming ACK and NAK bytes are ignored and never stored.
			case(NAK):
				break;
			case(ACK):
				break;
			case(DLE):
				gotDLE = true;
				break;
			default:
				// Bytes outside a frame are also stored, but the next STX discards them.
				bao.write((byte)(rxChar & 0xFF));
				break;
		}
	}

	/**
	 * Creates a Bluetooth message by escaping the payload and adding on the checksum
	 * @param payload
	 * @param flags
	 */
	
	@Override
    public synchronized void sendMessage(int[] payload, int flags) {
        // allow room for the checksum
        int[] txBuff = new int[TX_BUFF_SIZE+1];
        // Plain integer sum of the payload values; only its low 8 bits matter once it is negated
        // below.
        int chkSum = 0;
        
        int destIndex = 0;
        for (int srcIndex = 0; srcIndex < payload.length && destIndex < TX_BUFF_SIZE; srcIndex++) {
            chkSum += payload[srcIndex];
            txBuff[destIndex++] = payload[srcIndex];
        }
		// Two's-complement checksum; for payload {0xA0}, -0xA0 & 0xFF = 0x60, and 0xA0 + 0x60 =
		// 0x100.
		txBuff[destIndex++] = (-chkSum) & 0xFF;

		// Worst case: every byte escaped to two bytes, plus STX and ETX.
		byte[] escapedBuff = new byte[2*TX_BUFF_SIZE+4];
		int finalLength = 0;
		escapedBuff[finalLength++] = STX;
		// The first byte is written without escaping; for an empty payload it is the checksum 0.
		escapedBuff[finalLength++] = (byte) (txBuff[0] & 0xFF);
		for(int ii = 1; ii < destIndex; ++ii){
			int c = txBuff[ii];
			switch(c){
			case STX:
			case ETX:
			case ACK:
			case NAK:
			case DLE:
			case XON:
			case XOF:
				escapedBuff[finalLength++] = DLE;
				// Falls through so the shifted value is written after the DLE.
				c += 0x40;
				// fall through to write the escaped byte
			default:
				escapedBuff[finalLength++] = (byte)(c & 0xFF);
				break;
			}
		}
		escapedBuff[finalLength++] = ETX;
		
		if(bluetooth != null){
			byte[] outputMessage = new byte[finalLength];
			System.arraycopy(escapedBuff, 0, outputMessage, 0, finalLength);
			bluetooth.sendMessage(outputMessage, flags);
		}
	}

	@Override
    	public void setBluetoothForSending(Bluetooth bluetooth) {
		this.bluetooth = bluetooth;
	}

	/**
	 * Signed bytes give the same low 8 bits as an unsigned sum; for example -96 + 1 + 95 = 0.
	 */
	private int getChksum(byte[] message){
		int chksum = 0;
		for(int ii = 0; ii < message.length; ii++){
			chksum += message[ii];
		}

		return chksum&0xFF;
	}

	private synchronized void processPayload(byte[] message){
		boolean isPaid = false;
        // In a 0xA0 status report, bit 1 of the second byte is the emergency button and bit 0 is
        // the paid state.
        if (message[0] == (byte)0xA0){
			if(message.length != 2) {
            	LOG.DANGER(this).format("Status report length is %d (should be 2)", message.length);
				return;
			}

			LOG.NORMAL(this).format("Status report %02X %02X", message[0] & 0xFF, message[1] & 0xFF);

			if(emergencyButtonCallback != null){
				boolean state = Configuration.getExternalHw().isEmergencyHwBtnPushToMake();
            	// Inverted by configuration: if push-to-make is true, a set bit 1 reports true; if
            	// it is false, it reports false.
            	emergencyButtonCallback.state((message[1] & 2) == 2 ? state : !state);
			}

			// Errors from configuration or the taximeter callback are logged here instead of
			// reaching onRx.
			try {
				boolean isRevTimeter = Configuration.getExternalHw().isRevTaximeter();
				// With a reversed taximeter, a set bit 0 means paid; otherwise a clear bit 0 means
				// paid.
				isPaid = (message[1] & 1) == 1 ? isRevTimeter : !isRevTimeter;
				Log.d("ProcessPlayloadCofg***", "" + isRevTimeter);
				Log.d("ProcessPlayload***", "" + isPaid);
				if(taximeterCallback != null){
					taximeterCallback.state(isPaid);
				}
			}
			catch (Exception e){
				Log.e("Exception***", e.toString());
			}
		} else if (message[0] == 4) {
            LOG.NORMAL(this).format("Message received on Printer port, length %d", message.length);
            if(cardSwipeParser != null && cardSwipeCallback != null){
                cardSwipeParser.parseCardSwipe(message, cardSwipeCallback);
            }
        }
	}
}
