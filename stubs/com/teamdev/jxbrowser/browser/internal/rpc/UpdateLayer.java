// Stand-in for com.teamdev.jxbrowser.browser.internal.rpc.UpdateLayer of a commercial embedded
// browser engine, which no registry serves: the engine has a new native layer for the page.
package com.teamdev.jxbrowser.browser.internal.rpc;

public final class UpdateLayer
{
    private UpdateLayer()
    {
    }

    public static final class Request
    {
        private final long _contextId;
        private final double _scaleFactor;

        public Request(long contextId, double scaleFactor)
        {
            _contextId = contextId;
            _scaleFactor = scaleFactor;
        }

        public long getContextId()
        {
            return _contextId;
        }

        public double getScaleFactor()
        {
            return _scaleFactor;
        }
    }

    public static final class Response
    {
        private Response()
        {
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static final class Builder
        {
            private Builder()
            {
            }

            public Response build()
            {
                return new Response();
            }
        }
    }
}
