package com.calsatro.d20server.communications.messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A continuation that carries files (e.g. a report) for the admin to keep.
 */
public class CmdContinuationPayload extends CmdContinuation {
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, byte[]> _payloads;

	public CmdContinuationPayload(String prompt, LinkedHashMap<String, byte[]> payloads) {
		super(prompt);
		_payloads = payloads;
	}

	/**
	 * Writes each payload to a file of its name in the temp folder and returns the files.
	 */
	public List<File> resolveResponsePayloads() throws IOException {
		List<File> files = new ArrayList<>(_payloads.size());
		File dir = new File(System.getProperty("java.io.tmpdir"));
		for (Map.Entry<String, byte[]> payload : _payloads.entrySet()) {
			File file = new File(dir, new File(payload.getKey()).getName());
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(payload.getValue());
			}
			files.add(file);
		}
		return files;
	}
}
