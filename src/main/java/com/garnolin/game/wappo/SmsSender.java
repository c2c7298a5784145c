/*
 * Sends one text SMS on a background thread: send builds the address from the given number plus
 * port 16006, stores the text and starts a thread on run. run opens a connection on the configured
 * port, sends the message, shows a success or failure alert on the given display and then closes
 * the connection.
 */
package com.garnolin.game.wappo;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender implements Runnable {
	MessageConnection connection = null;
	String port;
	String address;
	String text;
	Display display = null;


	public SmsSender(String port, Display display) {
		this.port = port;
		this.display = display;
	}

	public void run() {

		System.out.println("thread started\n");

		try 
		{

			connection	= (MessageConnection) Connector.open("sms://:" + port);

			//create the message that will be sent

			TextMessage msg = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setAddress(address);
			msg.setPayloadText(text);
			connection.send(msg);
			Alert al = new Alert(TextResources.getText((short) 18),TextResources.getText((short) 63),null,AlertType.INFO);
			display.setCurrent(al);
			System.out.println("time"+msg.getAddress());

		} 
		catch (Exception e) 
		{
			System.out.println("eroor in sendin "+e);
			Alert al = new Alert(TextResources.getText((short) 18),TextResources.getText((short) 103),null,AlertType.INFO);
			display.setCurrent(al);	
		}

		// Closed whether sending succeeded or not; close errors are only printed.
		if(connection != null)
		{

			System.out.println("conection closed");
			try
			{
				connection.close();
			}
			catch(Exception e)
			{
				System.out.println("eror in closin"+e);
			}
		}

	}


	public void send(String s, String text) 
	{
		// The thread reads these fields when run starts, so they must be set before it begins.
		address = s +":" +"16006";
		this.text = text;
		new Thread(this).start();
	}

}
