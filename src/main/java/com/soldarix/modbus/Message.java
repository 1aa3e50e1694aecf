package com.soldarix.modbus;

/**
 * Classe responsável por representar uma mensagem que será enviada.
 */
public class Message {
	private final int id;
	private final String cmd;
	/**
	 * Command text is stored as given. Log.setPingAddress reads it.
	 */
	public Message(int id,String cmd) {
		this.id = id;
		this.cmd = cmd;
	}

	public final int getID(){
		return this.id;
	}

	public String getMessage(){
		return this.cmd;
	}
}
