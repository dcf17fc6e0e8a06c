// Stand-in for com.teamdev.jxbrowser.engine.ProprietaryFeature of a commercial embedded browser
// engine, which no registry serves. Recorded only: the stand-in plays what WebView plays.
package com.teamdev.jxbrowser.engine;

public enum ProprietaryFeature
{
    AAC,
    H_264,
    WIDEVINE
}
