/*
 * Pairs a text meant for a user with a ServerStatus. Both are optional and set independently, and
 * clone casts the superclass copy.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ServerStatus;

/**
 * A text message from the server to a user, with the server status.
 */
public class ServerInfo extends AbstractMessage {

	public static final short CODEC_TYPE = 93;

	private String message;
	private ServerStatus serverStatus;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		message = value;
	}

	public ServerStatus getServerStatus() {
		return serverStatus;
	}

	public void setServerStatus(ServerStatus value) {
		serverStatus = value;
	}

	@Override
	public ServerInfo clone() {
		return (ServerInfo) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ServerInfo{");
		if (message != null) {
			sb.append("message=").append(message).append(", ");
		}
		if (serverStatus != null) {
			sb.append("serverStatus=").append(serverStatus).append(", ");
		}
		// Only "message=…, " or "serverStatus=…, " can end the buffer with a space. So both set
		// gives "ServerInfo{message=Hi, serverStatus=S}", and neither set gives "ServerInfo{}".
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
