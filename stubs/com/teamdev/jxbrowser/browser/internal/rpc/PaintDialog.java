// Stand-in for com.teamdev.jxbrowser.browser.internal.rpc.PaintDialog of a commercial embedded
// browser engine, which no registry serves: the engine asks a web dialog's view to paint.
package com.teamdev.jxbrowser.browser.internal.rpc;

public final class PaintDialog
{
    private PaintDialog()
    {
    }

    public static final class Request
    {
        private final PaintRequest _paintRequest;

        public Request(PaintRequest paintRequest)
        {
            _paintRequest = paintRequest;
        }

        public PaintRequest getPaintRequest()
        {
            return _paintRequest;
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
