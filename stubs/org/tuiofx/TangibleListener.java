// Stand-in for TUIOFX's org.tuiofx.TangibleListener, which no registry serves (plain stand-in).
package org.tuiofx;

public interface TangibleListener
{
}
