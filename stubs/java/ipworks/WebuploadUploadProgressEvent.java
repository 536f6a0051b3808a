// Stand-in for the IPWorks Webupload UploadProgress event (a commercial component; nothing raises it here).
package ipworks;

public class WebuploadUploadProgressEvent {

	public int percentDone;

}
