/*
 * Flattens a mail message into a subject, an HTML body and a list of attachments for rendering.
 * The constructor walks the MIME tree depth-first through extractPart. Each multipart is recursed
 * into, every text/html part is joined into the body with a horizontal rule between them, and
 * text/plain parts are dropped. Every other leaf becomes an Attachment, and its bytes are read
 * only when populateAttachments is true.
 */
package com.calsatro.common.util.net;

import com.calsatro.common.ObjectLibrary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import org.apache.commons.lang.mutable.MutableInt;

public class RenderableMessage implements Renderable {

	private String _subject;
	private String _bodyText;
	private ArrayList<Attachment> _attachments;
	/**
	 * Next attachment id, kept on the instance so recursive calls number attachments in visiting
	 * order; an image then a PDF get 0 and 1.
	 */
	private MutableInt _idCount = new MutableInt(0);
	
	public RenderableMessage(Message m, boolean populateAttachments) throws MessagingException, IOException {
		
		_subject = m.getSubject();
		// Must exist before extractPart runs, because that call appends to it.
		_attachments = new ArrayList<Attachment>();
		
		extractPart(m, populateAttachments);
	}

	private void extractPart(Part part, boolean populateAttachments) throws MessagingException, IOException {
		
		Object content = part.getContent();
		
		if (content instanceof Multipart) {
			Multipart mp = (Multipart) content;
			int n = mp.getCount();
			for (int i = 0; i < n; ++i) {
				extractPart(mp.getBodyPart(i), populateAttachments);
			}
			
			return;
		}
		
		String contentType = part.getContentType();
		
		if (part.isMimeType("text/html")) {
			
			if (_bodyText == null) {
				_bodyText = (String) content;
			} else {
				_bodyText +="<HR/>"+(String)part.getContent();
			}
		} else if (part.isMimeType("text/plain")) {
			// Plain text will not be handled
		} else {
			
			int id = _idCount.intValue();
			_idCount.increment();
			Attachment attachment = new Attachment(id); 
			attachment.setContentType(contentType);
			attachment.setFilename(part.getFileName());

			if (populateAttachments) {
				InputStream in = part.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectLibrary.pipeStreams(in, bos, 8192, true);
				attachment.setContent(bos.toByteArray());
			}
			_attachments.add(attachment);
		}
	}
	
	@Override
	public String getSubject() {
		return _subject;
	}

	@Override
	public String getBodyText() {
		return _bodyText;
	}
	
	@Override
	public int getAttachmentCount() {
		if (_attachments == null) {
			return 0;
		}
		
		return _attachments.size();
	}
	
	@Override
	public Attachment getAttachment(int i) {
		// An index outside 0 to getAttachmentCount() minus one throws IndexOutOfBoundsException.
		return _attachments.get(i);
	}
}
