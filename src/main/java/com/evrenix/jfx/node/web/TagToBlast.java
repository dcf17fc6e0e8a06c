package com.evrenix.jfx.node.web;

/**
 * Elements with this tag carrying an attribute whose value equals clazz are removed from a page.
 */
public final class TagToBlast
{
    private final String _tag;
    private final String _clazz;

    public TagToBlast(String tag, String clazz)
    {
        _tag = tag;
        _clazz = clazz;
    }

    public String getTag()
    {
        return _tag;
    }

    public String getClazz()
    {
        return _clazz;
    }
}
