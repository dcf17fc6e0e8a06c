// Stand-in for jsoup's example class org.jsoup.examples.HtmlToPlainText, which no registry serves
// (it is not packaged in the jsoup jars). Own code on top of the jsoup API.
package org.jsoup.examples;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Turns an element into plain text: runs of white space become one space, block elements and
 * {@code <br>} start a new line, list items start with "* ".
 */
public class HtmlToPlainText
{
    public String getPlainText(Element element)
    {
        final TextCollector collector = new TextCollector();
        NodeTraversor.traverse(collector, element);
        return collector.toString();
    }

    private static final class TextCollector implements NodeVisitor
    {
        private final StringBuilder _text = new StringBuilder();

        @Override
        public void head(Node node, int depth)
        {
            if (node instanceof TextNode)
            {
                appendWords(((TextNode) node).text());
            }
            else if (node instanceof Element)
            {
                final Element el = (Element) node;
                if (el.normalName().equals("li"))
                {
                    newLine();
                    _text.append("* ");
                }
                else if (el.normalName().equals("br"))
                {
                    _text.append('\n');
                }
                else if (el.isBlock())
                {
                    newLine();
                }
            }
        }

        @Override
        public void tail(Node node, int depth)
        {
            if (node instanceof Element && ((Element) node).isBlock())
            {
                newLine();
            }
        }

        private void appendWords(String words)
        {
            if (StringUtil.isBlank(words))
            {
                if (_text.length() > 0 && !endsWithSpace())
                {
                    _text.append(' ');
                }
                return;
            }
            final String collapsed = words.replaceAll("\\s+", " ");
            if (collapsed.startsWith(" ") && (_text.length() == 0 || endsWithSpace()))
            {
                _text.append(collapsed.substring(1));
            }
            else
            {
                _text.append(collapsed);
            }
        }

        private boolean endsWithSpace()
        {
            final char last = _text.charAt(_text.length() - 1);
            return last == ' ' || last == '\n';
        }

        private void newLine()
        {
            // Trailing spaces of the line are dropped; no blank line is stacked on another.
            while (_text.length() > 0 && _text.charAt(_text.length() - 1) == ' ')
            {
                _text.setLength(_text.length() - 1);
            }
            if (_text.length() > 0 && _text.charAt(_text.length() - 1) != '\n')
            {
                _text.append('\n');
            }
        }

        @Override
        public String toString()
        {
            return _text.toString().trim();
        }
    }
}
