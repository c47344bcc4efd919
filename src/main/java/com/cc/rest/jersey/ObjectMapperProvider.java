/*
 * Creates the shared ObjectMapper on the first init call; later calls keep that instance.
 */
package com.cc.rest.jersey;

import org.codehaus.jackson.map.ObjectMapper;

public class ObjectMapperProvider {
	public static ObjectMapper objectMapper;

	public static void init() {
		if (objectMapper == null) {
			objectMapper = new ObjectMapper();
		}
	}
}
