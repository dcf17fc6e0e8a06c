// Stand-in for com.teamdev.jxbrowser.browser.internal.rpc.UpdateSurface of a commercial embedded
// browser engine, which no registry serves: the engine has a new native surface for the page.
package com.teamdev.jxbrowser.browser.internal.rpc;

public final class UpdateSurface
{
    private UpdateSurface()
    {
    }

    public static final class Request
    {
        private final long _surfaceId;
        private final double _scaleFactor;

        public Request(long surfaceId, double scaleFactor)
        {
            _surfaceId = surfaceId;
            _scaleFactor = scaleFactor;
        }

        public long getSurfaceId()
        {
            return _surfaceId;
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
