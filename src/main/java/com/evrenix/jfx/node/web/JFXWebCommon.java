/*
 * Post-processes pages loaded into a JavaFX WebView. redirectHyperlinksToOS hooks the engine's
 * load worker so that after each successful load attackIFrame walks the document, and recursively
 * each readable iframe document. In each one it removes the tags listed for blasting, then
 * attaches click handlers that pass anchor hrefs to the redirect function. blast and readFromURL
 * also serve as standalone helpers.
 */
package com.evrenix.jfx.node.web;

import com.ralvavia.plugin.api.srd.SRDPluginUtil;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;
import org.w3c.dom.html.HTMLIFrameElement;

public class JFXWebCommon
{
  private static final Logger lg         = Logger.getLogger(JFXWebCommon.class);

  public static WebView redirectHyperlinksToOS (WebView wv)
  {
    return redirectHyperlinksToOS(wv, new WebEngineOverride(HyperlinkRedirect.REDIRECT_TO_OS_BROWSER));
  }

  public static WebView redirectHyperlinksToOS (WebView wv, WebEngineOverride override)
  {
    // Fires on every load that reaches SUCCEEDED, so each newly loaded page is processed again.
    final ChangeListener<Worker.State> listener = (obs, old, neo) -> {
      if (neo == Worker.State.SUCCEEDED)
      {
        lg.debug("Applying redirects");
        WebEngine engine = wv.getEngine();
        org.w3c.dom.Document document = engine.getDocument();
        attackIFrame(engine, document, override);
      }
    };
    wv.getEngine().getLoadWorker().stateProperty().addListener(listener);
    return wv;
  }

  private static void attackA(final WebEngine engine, final org.w3c.dom.Document document, final HyperlinkRedirect urlTransform)
  {
    final NodeList nodeList = document.getElementsByTagName("a");
    for (int i=0; i<nodeList.getLength(); i++)
    {
        Node node = nodeList.item(i);
        EventTarget eventTarget = (EventTarget) node;

        // A click hands the link's href to the redirect, which may stop the engine's own navigation
        // and load another URL instead. Hrefs ending in "#" are left alone.
        eventTarget.addEventListener("click", new EventListener() {
            @Override
            public void handleEvent(Event evt) {
              EventTarget target = evt.getCurrentTarget();
              HTMLAnchorElement anchorElement = (HTMLAnchorElement)target;
              String href = anchorElement.getHref();

              if (href == null) return;
              if (href.endsWith("#"))
              {
                lg.debug("Ignoring #");
                return;
              }
              lg.debug("URL before transform:" + href);
              // An empty outer Optional leaves the browser's own navigation alone; a present one
              // cancels it, and the engine then loads the inner URL if there is one, or stays on
              // the page if the inner Optional is empty.
              Optional<Optional<String>> transformed = urlTransform.apply(href);
              if (transformed.isPresent())
              {
                evt.preventDefault();
                transformed.get().ifPresent(engine::load);
              }
            }
        }, false);
    }
  }

  private static void attackIFrame (final WebEngine engine, final org.w3c.dom.Document document, final WebEngineOverride override)
  {
    // Removal comes before anchors are collected, so links inside removed elements get no
    // handlers.
    for (TagToBlast ttb   : override.getTagsToBlast())
    {
      blast(document, ttb.getTag(), ttb.getClazz());
    }

    final NodeList nodeList = document.getElementsByTagName("iframe");
    override.getRedirect().ifPresent(urlTransform ->
    {
      // Handlers in frame documents load into the top engine, since the same engine is passed down
      // the recursion.
      attackA(engine, document, urlTransform);
    });

    lg.trace("Found " + nodeList.getLength() + " IFRAMEs");

    for (int i=0; i<nodeList.getLength(); i++)
    {
        HTMLIFrameElement node = (HTMLIFrameElement)nodeList.item(i);
        org.w3c.dom.Document frameDocument = node.getContentDocument();
        if (frameDocument == null) continue;

        if (lg.isTraceEnabled())
        {
          // HTML is extracted only when trace is enabled, and a failure to extract is logged
          // without stopping the walk.
          try
          {
            String str = SRDPluginUtil.extractHTML(frameDocument);
            lg.trace("Examining node: "+ str);
          }
          catch (UserVisibleException e)
          {
            lg.error("Failed to extract HTML", e);
          }
        }
        attackIFrame(engine, frameDocument, override);
    }
  }

  public static void blast (final org.w3c.dom.Document doc, final String tag, final String clazz)
  {
    final NodeList nodeList = doc.getElementsByTagName(tag);

    // walk backwards, the node list is live and shrinks as nodes are removed
    for (int i=nodeList.getLength() - 1; i>=0; i--)
    {
      Node node = nodeList.item(i);
      NamedNodeMap attr = node.getAttributes();
      int j = attr.getLength();
      while (j-- > 0)
      {
        // Any attribute value counts, not just class: with clazz "banner", both <div
        // class="banner"> and <div id="banner"> are removed, while <div class="banner top"> stays.
        if (attr.item(j).getNodeValue().equals(clazz))
        {
          node.getParentNode().removeChild(node);
          // Stops after removing the node so it is not removed again for a second matching
          // attribute.
          break;
        }
      }
    }
  }

  public static String readFromURL (final URL url) throws IOException
  {
    // Decodes with the platform default charset, since no charset is given.
    BufferedReader in = new BufferedReader(
    new InputStreamReader(url.openStream()));
    String inputLine;
    StringBuilder result = new StringBuilder();

    try
    {
      // Line breaks are dropped: a body of "a\nb" comes back as "ab".
      while ((inputLine = in.readLine()) != null)
      {
        result.append(inputLine);
      }
    }
    finally
    {
      in.close();
    }
    return result.toString();
  }
}
