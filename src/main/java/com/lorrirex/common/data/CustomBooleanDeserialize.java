/*
 * Jackson deserializer that reads the current token's text and yields true only for "1" or "true"
 * in any letter case.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * "1"或true转为true，其它为false
 *
 */
public class CustomBooleanDeserialize extends JsonDeserializer<Boolean> {

	@Override
	public Boolean deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		String text = parser.getText();
		// For example, "TRUE" gives true, while "yes", "0", "2" or null text give false.
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}
}
