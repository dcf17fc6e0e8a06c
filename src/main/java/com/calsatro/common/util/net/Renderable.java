/*
 * Exposes a message's subject, body text and attachments, fetched by index up to
 * getAttachmentCount.
 */
package com.calsatro.common.util.net;

public interface Renderable
{
	int getAttachmentCount();
	
	Attachment getAttachment(int i);
	
	String getBodyText();
	
	String getSubject();
}
