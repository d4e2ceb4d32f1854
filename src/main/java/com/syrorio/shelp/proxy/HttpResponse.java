/*
 * Three constructors cover byte, text and streamed bodies. Text is encoded as UTF-8. A printer
 * response keeps an empty data array, so data is not null on that path. contentDisposition starts
 * null.
 */
package com.syrorio.shelp.proxy;

/**
 * An answer to a web request: a body (bytes, or a printer that writes it), its mime type and,
 * for downloads, the Content-Disposition header value.
 */
public class HttpResponse {
	public byte[] data;
	public String mime;
	public String contentDisposition;
	public HttpResponsePrinter printer;

	public HttpResponse(byte[] data, String mime) {
		this.data = data;
		this.mime = mime;
	}

	public HttpResponse(String text, String mime) {
		this(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), mime);
	}

	public HttpResponse(HttpResponsePrinter printer, String mime) {
		this(new byte[0], mime);
		this.printer = printer;
	}
}
