/*
 * Factory that wraps a primitive encapsulated value in a JSONEncapsulator backed by a new empty
 * JSONObject on each call.
 */
package com.zenrenex.tiles.sync;

import com.zenrenex.net.JSONEncapsulator;
import com.zenrenex.serialise.ArgEncapsulator;
import com.zenrenex.serialise.EncapsulatorFactory;
import com.zenrenex.serialise.PrimEncapsulated;

import org.json.JSONObject;

public class JsonFactory implements EncapsulatorFactory<String, String, JSONObject> {

	@Override
	public ArgEncapsulator<String, String, JSONObject> encapsulator(
			PrimEncapsulated<String> pPE) {
		return new JSONEncapsulator<>(pPE, new JSONObject());
	}
	
}
