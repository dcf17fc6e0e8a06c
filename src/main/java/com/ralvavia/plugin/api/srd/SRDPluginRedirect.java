/*
 * Parses the page with Jsoup, takes the first link under the element with id "ires", and cuts the
 * absolute URL out of its href; postRedirect adds nothing above the web view.
 */
package com.ralvavia.plugin.api.srd;

import com.evrenix.jfx.thread.BlockerRegion;

import javafx.scene.Node;
import javafx.scene.web.WebView;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Extracts the real href from a google.com search result and returns it as the redirect target.
 */
public class SRDPluginRedirect implements SRDBrowserTabWrap.HTMLRedirect {
	private static final Logger lg = Logger.getLogger(SRDPluginRedirect.class);
	
	@Override
	public String redirect(final String html) {
		final Document doc = Jsoup.parse(html);
		final Elements start = doc.select("#ires");
		if (null != start && ! start.isEmpty()) {
			final Elements links = start.first().getElementsByTag("a");
			if (! links.isEmpty()) {
				String url = links.first().attr("href");
				int at = url.indexOf("http://");
				final int atSecure = url.indexOf("https://");
				if (-1 != atSecure && (-1 == at || atSecure < at)) {
					at = atSecure;
				}
				if (-1 != at) {
					url = url.substring(at);
					at = url.indexOf('&');
					if (-1 != at) {
						url = url.substring(0, at);
						url = resolveRedirectedURL(url);
						lg.debug("URL: "+url);
						return url;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Hook for subclasses. By default the URL is returned unchanged.
	 */
	protected String resolveRedirectedURL(final String url) {
		return url;
	}

	@Override
	public Node postRedirect(final WebView webView, final BlockerRegion blocker) {
		return null;
	}
}
