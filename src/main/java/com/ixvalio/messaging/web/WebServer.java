package com.ixvalio.messaging.web;

/**
 * The optional embedded web server, started with the server adapters when remoting is enabled.
 */
public interface WebServer {

	void start();

	void stop();
}
