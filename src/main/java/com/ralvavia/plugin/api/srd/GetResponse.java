package com.ralvavia.plugin.api.srd;

/**
 * The page text read from a URL.
 */
public final class GetResponse {

	private final String _content;

	GetResponse(final String content) {
		_content = content;
	}

	public String getContent() {
		return _content;
	}
}
