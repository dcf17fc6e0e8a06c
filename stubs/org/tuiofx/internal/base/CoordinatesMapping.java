// Stand-in for TUIOFX's org.tuiofx.internal.base.CoordinatesMapping, which no registry serves
// (plain stand-in).
package org.tuiofx.internal.base;

public class CoordinatesMapping
{
}
