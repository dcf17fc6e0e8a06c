// Stand-in for WOX (Web Objects in XML), which no registry serves: the writer side.
package wox.serial;

import org.jdom.Element;

public interface ObjectWriter
{
	Element write(Object o);
}
