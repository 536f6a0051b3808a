// Stand-in for the IPWorks Webupload listener (a commercial component): the events an upload reports.
package ipworks;

public interface WebuploadEventListener {

	void connected(WebuploadConnectedEvent event);

	void connectionStatus(WebuploadConnectionStatusEvent event);

	void disconnected(WebuploadDisconnectedEvent event);

	void endTransfer(WebuploadEndTransferEvent event);

	void error(WebuploadErrorEvent event);

	void header(WebuploadHeaderEvent event);

	void redirect(WebuploadRedirectEvent event);

	void setCookie(WebuploadSetCookieEvent event);

	void startTransfer(WebuploadStartTransferEvent event);

	void status(WebuploadStatusEvent event);

	void transfer(WebuploadTransferEvent event);

	void uploadProgress(WebuploadUploadProgressEvent event);
}
