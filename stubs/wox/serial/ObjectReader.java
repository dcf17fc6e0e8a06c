// Stand-in for WOX (Web Objects in XML), which no registry serves: the reader side.
package wox.serial;

import org.jdom.Element;

public interface ObjectReader
{
	Object read(Element xob);
}
