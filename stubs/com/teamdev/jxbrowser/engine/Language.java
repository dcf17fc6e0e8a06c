// Stand-in for com.teamdev.jxbrowser.engine.Language of a commercial embedded browser engine, which
// no registry serves.
package com.teamdev.jxbrowser.engine;

public enum Language
{
    ENGLISH_US
}
