// Stand-in for com.teamdev.jxbrowser.browser.callback.InjectJsCallback of a commercial embedded
// browser engine, which no registry serves. Called on the JavaFX thread each time a page's
// document is created, to hand Java objects to its window. WebView offers no earlier moment than
// that, so a page's scripts find the objects from its load event on, not while the page is still
// being parsed.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.frame.Frame;

@FunctionalInterface
public interface InjectJsCallback extends BrowserCallback
{
    Response on(Params params);

    final class Params
    {
        private final Frame _frame;

        public Params(Frame frame)
        {
            _frame = frame;
        }

        public Frame frame()
        {
            return _frame;
        }
    }

    final class Response
    {
        private static final Response PROCEED = new Response();

        private Response()
        {
        }

        /**
         * Lets the page load on.
         */
        public static Response proceed()
        {
            return PROCEED;
        }
    }
}
